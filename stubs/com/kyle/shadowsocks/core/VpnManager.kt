// Stand-in for the shadowsocks VPN core (a device service, not rebuilt here): no tunnel is built.
// After Android's VPN permission, "connecting" opens a TCP connection to the chosen line's server,
// and the line counts as connected when that server answers.
package com.kyle.shadowsocks.core

import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import com.kyle.shadowsocks.core.aidl.TrafficStats
import com.kyle.shadowsocks.core.bg.BaseService
import com.kyle.shadowsocks.core.database.ProfileManager
import com.kyle.shadowsocks.core.preference.DataStore
import java.net.InetSocketAddress
import java.net.Socket

class VpnManager private constructor() {
    interface OnStatusChangeListener {
        fun onStatusChanged(state: BaseService.State, msg: String)
        fun onTrafficUpdated(profileId: Long, stats: TrafficStats)
    }

    var state = BaseService.State.Idle
        private set
    private var listener: OnStatusChangeListener? = null
    private var attempt = 0

    fun setOnStatusChangeListener(listener: OnStatusChangeListener?) {
        this.listener = listener
    }

    /** Asks for Android's VPN permission first; connects once it is granted. */
    fun run(activity: Activity) {
        val intent = VpnService.prepare(activity)
        if (intent == null) connect() else activity.startActivityForResult(intent, REQUEST_CONNECT)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_CONNECT) return
        if (resultCode == Activity.RESULT_OK) connect() else setState(BaseService.State.Stopped, "VPN permission denied")
    }

    /** The core runs in this process, so there is no service to bind to or unbind from. */
    fun onStart() {}

    fun onStop() {}

    internal fun stop() {
        attempt++
        setState(BaseService.State.Stopping, "")
        setState(BaseService.State.Stopped, "")
    }

    internal fun reload() {
        if (state.canStop) connect()
    }

    private fun connect() {
        val profile = ProfileManager.getProfile(DataStore.profileId)
            ?: return setState(BaseService.State.Stopped, "no line chosen")
        val current = ++attempt
        setState(BaseService.State.Connecting, profile.name ?: "")
        Thread {
            val msg = try {
                Socket().use { it.connect(InetSocketAddress(profile.host, profile.remotePort), 5000) }
                null
            } catch (e: Exception) {
                e.toString()
            }
            Handler(Looper.getMainLooper()).post {
                if (current == attempt) {
                    if (msg == null) setState(BaseService.State.Connected, profile.name ?: "")
                    else setState(BaseService.State.Stopped, msg)
                }
            }
        }.start()
    }

    private fun setState(state: BaseService.State, msg: String) {
        this.state = state
        listener?.onStatusChanged(state, msg)
    }

    companion object {
        private const val REQUEST_CONNECT = 1
        private val manager by lazy { VpnManager() }

        fun getInstance() = manager
    }
}
