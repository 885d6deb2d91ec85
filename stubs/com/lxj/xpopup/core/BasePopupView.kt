// Stand-in for the XPopup library (not served by any registry here): a popup that shows its
// content, centred over a dimmed activity, and is dismissed by a tap outside it or by dismiss().
package com.lxj.xpopup.core

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import com.lxj.xpopup.enums.PopupStatus

abstract class BasePopupView(context: Context) : FrameLayout(context) {
    var popupStatus = PopupStatus.Dismiss
    val isShow: Boolean
        get() = popupStatus == PopupStatus.Show || popupStatus == PopupStatus.Showing
    private var created = false

    /** The layout of the popup's content. */
    protected abstract fun getImplLayoutId(): Int

    /** Called once, after the content is inflated. */
    protected open fun onCreate() {}

    open fun show(): BasePopupView {
        var c = context
        while (c !is Activity && c is ContextWrapper) c = c.baseContext
        if (isShow || c !is Activity || c.isFinishing) return this
        if (!created) {
            created = true
            setBackgroundColor(Color.parseColor("#80000000"))
            setOnClickListener { dismiss() }
            val content = LayoutInflater.from(context).inflate(getImplLayoutId(), this, false)
            content.isClickable = true
            (content.layoutParams as LayoutParams).gravity = Gravity.CENTER
            addView(content)
            onCreate()
        }
        // There is no animation here, so Showing passes at once. XPopup stays Showing until its
        // show animation ends.
        popupStatus = PopupStatus.Showing
        (c.window.decorView as ViewGroup).addView(this, LayoutParams(-1, -1))
        popupStatus = PopupStatus.Show
        return this
    }

    open fun dismiss() {
        if (!isShow) return
        popupStatus = PopupStatus.Dismissing
        (parent as? ViewGroup)?.removeView(this)
        popupStatus = PopupStatus.Dismiss
    }
}
