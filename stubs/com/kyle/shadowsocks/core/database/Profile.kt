// Stand-in for the shadowsocks VPN core (a device service, not rebuilt here): one line.
package com.kyle.shadowsocks.core.database

class Profile(
    var id: Long = 0,
    var name: String? = null,
    var host: String = "",
    var remotePort: Int = 0,
    var password: String = "",
    var method: String = ""
)
