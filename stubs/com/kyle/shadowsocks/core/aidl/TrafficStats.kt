// Stand-in for the shadowsocks VPN core (a device service, not rebuilt here): a line's traffic.
package com.kyle.shadowsocks.core.aidl

data class TrafficStats(val txTotal: Long = 0, val rxTotal: Long = 0)
