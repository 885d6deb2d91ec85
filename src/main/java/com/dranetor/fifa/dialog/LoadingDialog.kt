/*
 * A XPopup custom view with only the dialog_loading layout; showLoading returns the shown popup,
 * and callers must keep that reference to dismiss it.
 */
package com.dranetor.fifa.dialog

import android.content.Context
import com.dranetor.fifa.R
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView

class LoadingDialog(context: Context) : BasePopupView(context) {
    override fun getImplLayoutId() = R.layout.dialog_loading

    companion object {
        /** Shows a loading popup until it is dismissed. */
        fun showLoading(context: Context): BasePopupView = XPopup.Builder(context).asCustom(LoadingDialog(context)).show()
    }
}
