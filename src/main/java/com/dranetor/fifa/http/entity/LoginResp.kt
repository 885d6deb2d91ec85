package com.dranetor.fifa.http.entity

/** expire is "yyyy-MM-dd HH:mm:ss"; days are the whole days left. */
class LoginResp(val username: String, val expire: String, val days: Int)
