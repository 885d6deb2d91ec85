package com.dranetor.fifa.http.entity

/** Whether the log password matched. */
class CheckLogResp(val success: Boolean)
