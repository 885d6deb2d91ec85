package com.dranetor.fifa.http.entity

import com.kyle.shadowsocks.core.database.Profile

/** One line as the server sends it. */
class JsonResp(val name: String?, val server: String?, val server_port: Int, val password: String?, val method: String?) {
    /** The line as a profile to store, or null when it names no server. */
    fun toProfile(): Profile? =
        if (server.isNullOrBlank() || server_port <= 0) null
        else Profile(0, name, server, server_port, password ?: "", method ?: "")
}
