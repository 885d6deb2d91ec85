/*
 * The server's answer on whether the account is signed in.
 */
package com.dranetor.fifa.http.entity

class CheckLoginResp(val isLogin: Boolean)
