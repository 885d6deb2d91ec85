/*
 * Checks for, and asks the user for, the exemption from Android's battery optimisation for this
 * package.
 */
package com.dranetor.fifa.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings

object BatteryUtil {
    /** Whether Android exempts the app from battery optimisation. */
    fun hasBatteryPermission(context: Context): Boolean =
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(context.packageName)

    /**
     * This action asks the user directly for the exemption, which lint flags; the package: URI
     * names this app.
     */
    @SuppressLint("BatteryLife")
    fun requestBatteryPermission(activity: Activity) {
        activity.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + activity.packageName)))
    }
}
