// Stand-in for the shadowsocks VPN core (a device service, not rebuilt here): the service's states.
package com.kyle.shadowsocks.core.bg

object BaseService {
    enum class State(val canStop: Boolean = false) {
        Idle, Connecting(true), Connected(true), Stopping, Stopped
    }
}
