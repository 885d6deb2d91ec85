// Stand-in for the XPopup library (not served by any registry here): only the calls this project makes.
package com.lxj.xpopup

import android.content.Context
import com.lxj.xpopup.core.BasePopupView

class XPopup {
    class Builder(val context: Context) {
        fun asCustom(popupView: BasePopupView?): BasePopupView = popupView!!
    }
}
