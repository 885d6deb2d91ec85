// Stand-in for the shadowsocks VPN core (a device service, not rebuilt here): its settings, kept
// across restarts.
package com.kyle.shadowsocks.core.preference

import android.content.Context
import com.kyle.shadowsocks.core.Core

object DataStore {
    val prefs get() = Core.app.getSharedPreferences("shadowsocks", Context.MODE_PRIVATE)

    var profileId: Long
        get() = prefs.getLong("profileId", 0)
        set(value) = prefs.edit().putLong("profileId", value).apply()
}
