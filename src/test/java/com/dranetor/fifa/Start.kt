/*
 * Starts MainActivity on the host as a one-off run and waits until sign-in, the record and a
 * chosen line have filled their texts. It then prints the main screen's texts and saves a drawn
 * screenshot.
 */
package com.dranetor.fifa

import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The README's start, not a test: MainActivity on this host against the running backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
class Start {
    @Test
    fun main() {
        // Only the ANDROID_ID is set, unlike device; Url.BASE_URL keeps whatever value the app
        // already has.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val text = { id: Int -> activity.findViewById<TextView>(id).text.toString() }
        await("sign-in, record and a chosen line") { listOf(R.id.tvDays, R.id.tvRecord, R.id.tvLineName).all { text(it).isNotEmpty() } }
        // Popups are dismissed so they do not cover the screenshot.
        popups(activity).forEach { it.dismiss() }
        mapOf("account" to R.id.tvAccount, "expires" to R.id.tvEndTime, "days left" to R.id.tvDays, "chosen line" to R.id.tvLineName,
            "delay" to R.id.tvDelay, "mode" to R.id.tvMode, "status" to R.id.tvStatus, "button" to R.id.tvStart, "record" to R.id.tvRecord)
            .forEach { (label, id) -> println("$label: ${text(id)}") }
        val screen = activity.window.decorView
        // The bitmap takes the laid-out decor size from the w360dp-h760dp qualifier, and native
        // graphics mode makes draw produce real pixels.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The target directory must already exist, since opening the file's stream does not create
        // it.
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/main-screen.png")
    }
}
