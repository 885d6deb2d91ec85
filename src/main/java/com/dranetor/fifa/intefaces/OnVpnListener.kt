/*
 * Told whether the sign-in that comes before starting the VPN succeeded.
 */
package com.dranetor.fifa.intefaces

interface OnVpnListener {
    fun onSuccess()
    fun onFail()
}
