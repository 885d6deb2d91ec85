/*
 * The reply to a registration, which carries only a username.
 */
package com.dranetor.fifa.http.entity

class RegisterResp(val username: String)
