package com.dranetor.fifa

import android.widget.TextView
import com.kyle.shadowsocks.core.database.ProfileManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun firstStartSignsInAndListsLines() {
        Backend().use {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        await("login") { activity.findViewById<TextView>(R.id.tvDays).text.toString() == "剩余0天" }
        await("lines") { ProfileManager.getAllProfiles()?.size == 3 }
        println(activity.findViewById<TextView>(R.id.tvAccount).text)
        controller.destroy()
        }
    }
}
