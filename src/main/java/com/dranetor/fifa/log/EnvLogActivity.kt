/*
 * Shows EnvLogManager's logs, one entry per line, in a selectable, scrolling TextView built in
 * code. The text is read once in onCreate, so later entries appear only when the activity is
 * created again.
 */
package com.dranetor.fifa.log

import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.wp.commonlib.log.EnvLogManager

/** The run log: the lines that EnvLogManager holds. */
class EnvLogActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "运行日志"
        val text = TextView(this)
        text.setPadding(32, 32, 32, 32)
        text.setTextIsSelectable(true)
        text.text = EnvLogManager.getLogs().joinToString("\n")
        setContentView(ScrollView(this).apply { addView(text) })
    }
}
