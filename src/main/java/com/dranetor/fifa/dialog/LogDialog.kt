/*
 * Collects every message in one buffer and shows it in a single popup built on first use.
 * changeContext closes and drops that popup, so the next showLog builds a new one on the new
 * context, while the text logged so far is kept.
 */
package com.dranetor.fifa.dialog

import android.content.Context
import android.widget.TextView
import com.dranetor.fifa.R
import com.lxj.xpopup.core.BasePopupView

/** A popup over context's activity with every line logged so far. */
class LogDialog(var context: Context) {
    private val log = StringBuilder()
    private var popup: BasePopupView? = null

    fun changeContext(context: Context) {
        popup?.dismiss()
        popup = null
        this.context = context
    }

    fun showLog(msg: String) {
        log.append(msg).append('\n')
        val popup = popup ?: object : BasePopupView(context) {
            override fun getImplLayoutId() = R.layout.dialog_log
        }.also { popup = it }
        popup.show()
        popup.findViewById<TextView>(R.id.tvLog)?.text = log
    }
}
