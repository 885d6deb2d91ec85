package com.dranetor.fifa

import android.app.Application
import com.kyle.shadowsocks.core.Core

/** Gives the helpers that need a context theirs: PreferenceHelper, ToastUtil and the VPN core. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Set before anything else, since PreferenceHelper and ToastUtil read it as their context.
        instance = this
        Core.init(this)
    }

    companion object {
        lateinit var instance: App
    }
}
