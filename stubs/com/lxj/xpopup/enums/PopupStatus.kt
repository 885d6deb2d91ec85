// Stand-in for the XPopup library (not served by any registry here): the popup's life-cycle states.
package com.lxj.xpopup.enums

enum class PopupStatus { Show, Showing, Dismiss, Dismissing }
