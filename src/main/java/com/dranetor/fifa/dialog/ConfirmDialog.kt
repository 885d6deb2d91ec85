/*
 * A XPopup custom view that fills dialog_confirm's message and buttons in onCreate. The confirm
 * button only calls the listener, which decides whether to dismiss the dialog. The companion
 * builds and shows the dialog in one call and returns the popup, so callers can close it.
 */
package com.dranetor.fifa.dialog

import android.content.Context
import android.widget.TextView
import com.dranetor.fifa.R
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView

/** A message with a confirm button, and a cancel button that closes it when cancelText is given. */
class ConfirmDialog(
    context: Context,
    private val msg: String,
    private val cancelText: String?,
    private val confirmText: String,
    private val listener: OnConfirmListener
) : BasePopupView(context) {
    interface OnConfirmListener {
        fun onConfirm(dialog: ConfirmDialog)
    }

    override fun getImplLayoutId() = R.layout.dialog_confirm

    override fun onCreate() {
        findViewById<TextView>(R.id.tvMsg).text = msg
        val cancel = findViewById<TextView>(R.id.tvCancel)
        // A null cancelText hides the cancel button, so only confirm is offered.
        if (cancelText == null) {
            cancel.visibility = GONE
        } else {
            cancel.text = cancelText
            cancel.setOnClickListener { dismiss() }
        }
        val confirm = findViewById<TextView>(R.id.tvConfirm)
        confirm.text = confirmText
        confirm.setOnClickListener { listener.onConfirm(this) }
    }

    companion object {
        /**
         * This is the single-button form, with no cancel button and the confirm button labelled
         * with the default text.
         */
        fun showConfirmDialog(activity: Context, msg: String, listener: OnConfirmListener) =
            showConfirmDialog(activity, msg, null, "确定", listener)

        fun showConfirmDialog(activity: Context, msg: String, cancelText: String?, confirmText: String, listener: OnConfirmListener): BasePopupView =
            XPopup.Builder(activity).asCustom(ConfirmDialog(activity, msg, cancelText, confirmText, listener)).show()
    }
}
