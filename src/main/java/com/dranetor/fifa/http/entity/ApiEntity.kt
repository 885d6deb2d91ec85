package com.dranetor.fifa.http.entity

/** The endpoint addresses; PAGE is where WebViewActivity's pages are served. */
class ApiEntity(
    val GET_CLIENT_IP: String = "",
    val ISLOGIN: String = "",
    val LOGIN: String = "",
    val FORGET: String = "",
    val LOGOUT: String = "",
    val SHADOWSOCKS_CHOOSE: String = "",
    val SHADOWSOCKS_GLOBAL: String = "",
    val REGIEST: String = "",
    val MAIN_DEFAULT_VALUE: String = "",
    val PUSH: String = "",
    val LOG: String = "",
    val ISFROMMAINLAND: String = "",
    val PAGE: String = ""
)
