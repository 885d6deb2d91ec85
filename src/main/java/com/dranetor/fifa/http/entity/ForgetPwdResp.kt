/*
 * A server reply that carries only a message text.
 */
package com.dranetor.fifa.http.entity

class ForgetPwdResp(val msg: String)
