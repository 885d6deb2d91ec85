package com.dranetor.fifa.utils

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

object ErrorInfoManager {
    /** A short readable reason, on a line of its own, for callers to append; "" for none. */
    fun transfer(t: Throwable?): String = when (t) {
        // Each reason starts with a newline so it sits under the caller's text; other errors give
        // their message, e.g. "\ncode:500,msg:x".
        null -> ""
        is UnknownHostException -> "\n网络不可用，请检查网络"
        is ConnectException -> "\n无法连接服务器"
        is SocketTimeoutException -> "\n连接超时"
        else -> "\n" + (t.message ?: t.javaClass.simpleName)
    }
}
