package com.dranetor.fifa

import android.os.Looper
import android.provider.Settings
import com.dranetor.fifa.http.Url
import com.kyle.shadowsocks.core.Core
import com.kyle.shadowsocks.core.VpnManager
import java.net.ServerSocket
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The backend stand-in (stubs/backend/server.py) on a free port, with Url.BASE_URL pointed at it,
 * for a device with an ANDROID_ID and the VPN core in its first state.
 */
class Backend : AutoCloseable {
    val port = ServerSocket(0).use { it.localPort }
    private val process = ProcessBuilder("python3", "stubs/backend/server.py", port.toString()).start()

    init {
        process.inputStream.bufferedReader().readLine()
        Url.BASE_URL = "http://127.0.0.1:$port/"
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
        VpnManager.getInstance().setOnStatusChangeListener(null)
        if (VpnManager.getInstance().state.canStop) Core.stopService()
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}

/** Runs the main looper until the condition holds, failing after ten seconds. */
fun await(what: String = "condition", condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}
