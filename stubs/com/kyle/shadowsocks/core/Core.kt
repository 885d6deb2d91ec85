// Stand-in for the shadowsocks VPN core (a device service, not rebuilt here).
package com.kyle.shadowsocks.core

import android.app.Application
import com.kyle.shadowsocks.core.preference.DataStore

object Core {
    lateinit var app: Application

    fun init(app: Application) {
        this.app = app
    }

    fun switchProfile(id: Long) {
        DataStore.profileId = id
    }

    fun stopService() = VpnManager.getInstance().stop()

    fun reloadService() = VpnManager.getInstance().reload()
}
