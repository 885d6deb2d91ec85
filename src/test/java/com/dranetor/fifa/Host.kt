package com.dranetor.fifa

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.widget.TextView
import com.dranetor.fifa.http.Url
import com.kyle.shadowsocks.core.Core
import com.kyle.shadowsocks.core.VpnManager
import com.lxj.xpopup.core.BasePopupView
import com.wp.commonlib.log.EnvLogManager
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import org.junit.Assert.fail
import io.reactivex.plugins.RxJavaPlugins
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The port is freed when the socket closes, so another process may take it before the backend
 * binds it.
 */
fun freePort() = ServerSocket(0).use { it.localPort }

/** The backend stand-in (stubs/backend/server.py) with Url.BASE_URL pointed at it; data may replace data.json's text. */
class Backend(val port: Int = freePort(), data: String? = null) : AutoCloseable {
    private val process: Process

    init {
        val args = mutableListOf("python3", "stubs/backend/server.py", port.toString())
        // A data file is passed as the server's second argument only when data is given; otherwise
        // the server reads its own data.json.
        if (data != null) args += File.createTempFile("data", ".json").apply { writeText(data); deleteOnExit() }.path
        process = ProcessBuilder(args).start()
        // Waits for the server's first output line before the app is pointed at it.
        process.inputStream.bufferedReader().readLine()
        device(port)
    }

    fun get(path: String) = java.net.URL("http://127.0.0.1:$port/$path").readText()

    override fun close() {
        process.destroy()
        // Waits for the exit so the process is gone before the next test starts.
        process.waitFor()
    }
}

/** A device with an ANDROID_ID and the VPN core in its first state, its app pointed at the port. */
fun device(port: Int) {
    Url.BASE_URL = "http://127.0.0.1:$port/"
    Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    // Drops a listener and stops a service left by an earlier test, so every test starts with the
    // VPN core stopped.
    VpnManager.getInstance().setOnStatusChangeListener(null)
    if (VpnManager.getInstance().state.canStop) Core.stopService()
}

/**
 * Controllers of the started activities, kept across a test until destroyAll empties the list.
 */
private val started = ArrayList<ActivityController<MainActivity>>()

/** Starts MainActivity; destroyAll, after each test, destroys it with its timers. */
fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }.get()

fun destroyAll() {
    // Activities a test already destroyed are skipped so none is destroyed twice.
    started.filter { !it.get().isDestroyed }.forEach { it.destroy() }
    started.clear()
    // Removes scheduler handlers a test set, such as a TestScheduler for IO work.
    RxJavaPlugins.reset()
}

/** Runs the main looper until the condition holds, failing after ten seconds. */
fun await(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        // Each pass moves the paused main looper on by 50 ms; the 20 ms sleep lets background
        // threads get on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        // The failure message carries the app's run log and latest toast, to show where it
        // stopped.
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what; run log: " + EnvLogManager.getLogs() + "; toast: " + ShadowToast.getTextOfLatestToast())
        Thread.sleep(20)
    }
}

/** The popups shown over the activity. */
fun popups(activity: Activity) = (activity.window.decorView as ViewGroup).let { decor ->
    (0 until decor.childCount).map { decor.getChildAt(it) }.filterIsInstance<BasePopupView>().filter { it.isShow }
}

/** The shown popup whose message starts with text. */
fun popup(activity: Activity, text: String) =
    popups(activity).firstOrNull { it.findViewById<TextView>(R.id.tvMsg)?.text?.startsWith(text) == true }

/** The shown dialog whose message starts with text. */
fun dialog(text: String): Dialog? = ShadowDialog.getShownDialogs().lastOrNull {
    // The newest matching dialog wins, as dialogs shown earlier stay in the list.
    it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text?.startsWith(text) == true
}
