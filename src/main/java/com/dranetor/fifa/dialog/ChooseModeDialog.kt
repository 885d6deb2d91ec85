/*
 * Builds one clickable row per Mode each time the popup is shown, colouring and ticking the stored
 * mode. A tap stores the mode first, so that initMode and getProfileByServer on MainActivity see
 * the new value, and then closes the popup.
 */
package com.dranetor.fifa.dialog

import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView
import com.dranetor.fifa.MainActivity
import com.dranetor.fifa.Mode
import com.dranetor.fifa.R
import com.lxj.xpopup.core.BasePopupView

/** Lists the modes, the current one marked; choosing one switches to it and downloads its lines. */
class ChooseModeDialog(private val activity: MainActivity) : BasePopupView(activity) {
    override fun getImplLayoutId() = R.layout.dialog_choose_mode

    override fun show(): BasePopupView {
        super.show()
        val list = findViewById<LinearLayout>(R.id.llModes)
        // Without this clear, every show would append another full set of rows.
        list.removeAllViews()
        Mode.values().forEach { mode ->
            val row = TextView(context)
            val current = mode == Mode.curMode
            row.text = if (current) mode.str + " ✓" else mode.str
            row.setTextColor(if (current) activity.getColor(R.color.colorPrimary) else Color.DKGRAY)
            // These paddings are raw pixels, not dp.
            row.setPadding(48, 36, 48, 36)
            row.setOnClickListener {
                Mode.curMode = mode
                activity.initMode()
                activity.getProfileByServer(mode, null)
                dismiss()
            }
            list.addView(row)
        }
        return this
    }
}
