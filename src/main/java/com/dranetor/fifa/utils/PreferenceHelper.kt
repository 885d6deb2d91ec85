/*
 * Reads and writes strings in the fifa SharedPreferences file; App.onCreate must have set
 * App.instance before any call.
 */
package com.dranetor.fifa.utils

import android.content.Context
import com.dranetor.fifa.App

/** The app's SharedPreferences. */
object PreferenceHelper {
    /**
     * A getter, so the file is looked up on each use and not when the object is created.
     */
    private val prefs get() = App.instance.getSharedPreferences("fifa", Context.MODE_PRIVATE)

    fun readString(key: String): String? = prefs.getString(key, null)

    /** A null value removes the key. */
    fun write(key: String, value: String?) {
        val editor = prefs.edit()
        if (value == null) editor.remove(key) else editor.putString(key, value)
        editor.apply()
    }
}
