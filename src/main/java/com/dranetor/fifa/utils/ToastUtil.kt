/*
 * Shows a short toast on the application context held by App.instance.
 */
package com.dranetor.fifa.utils

import android.widget.Toast
import com.dranetor.fifa.App

object ToastUtil {
    fun toast(msg: String) {
        Toast.makeText(App.instance, msg, Toast.LENGTH_SHORT).show()
    }
}
