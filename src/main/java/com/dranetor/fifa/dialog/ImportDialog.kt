/*
 * Parses the pasted text with MainActivity's shared Gson as a JsonResp and turns it into a profile
 * with toProfile. A usable line is stored and announced with ProfileChangeEvent, and the field is
 * cleared before the popup closes; anything else leaves the popup open with a toast.
 */
package com.dranetor.fifa.dialog

import android.widget.EditText
import android.widget.TextView
import com.dranetor.fifa.MainActivity
import com.dranetor.fifa.R
import com.dranetor.fifa.event.ProfileChangeEvent
import com.dranetor.fifa.http.entity.JsonResp
import com.dranetor.fifa.utils.ToastUtil
import com.google.gson.JsonParseException
import com.lxj.xpopup.core.BasePopupView
import com.kyle.shadowsocks.core.database.ProfileManager
import org.greenrobot.eventbus.EventBus

/** Adds one line pasted in the JSON form in which the server sends lines. */
class ImportDialog(activity: MainActivity) : BasePopupView(activity) {
    override fun getImplLayoutId() = R.layout.dialog_import

    override fun onCreate() {
        val input = findViewById<EditText>(R.id.etProfile)
        findViewById<TextView>(R.id.tvImport).setOnClickListener {
            // Malformed JSON throws JsonParseException, empty input gives null, and a line with no
            // server or a port of 0 or less makes toProfile return null; all three end in the same
            // toast.
            val profile = try {
                MainActivity.gson.fromJson(input.text.toString(), JsonResp::class.java)?.toProfile()
            } catch (e: JsonParseException) {
                null
            }
            if (profile == null) {
                ToastUtil.toast("请粘贴正确的线路")
            } else {
                ProfileManager.createProfile(profile)
                EventBus.getDefault().post(ProfileChangeEvent())
                input.text.clear()
                dismiss()
            }
        }
    }
}
