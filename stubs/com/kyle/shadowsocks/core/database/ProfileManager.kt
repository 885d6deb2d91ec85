// Stand-in for the shadowsocks VPN core (a device service, not rebuilt here): the stored lines,
// kept across restarts in the app's preferences.
package com.kyle.shadowsocks.core.database

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.kyle.shadowsocks.core.preference.DataStore

object ProfileManager {
    private const val KEY = "profiles"
    private val gson = Gson()

    fun getAllProfiles(): List<Profile>? = DataStore.prefs.getString(KEY, null)
        ?.let { gson.fromJson<List<Profile>>(it, object : TypeToken<List<Profile>>() {}.type) }

    fun getProfile(id: Long): Profile? = getAllProfiles()?.firstOrNull { it.id == id }

    /** Stores the profile under a new id, never given before, and returns it. */
    fun createProfile(profile: Profile): Profile {
        profile.id = DataStore.prefs.getLong("lastId", 0) + 1
        DataStore.prefs.edit().putLong("lastId", profile.id).apply()
        save(getAllProfiles().orEmpty() + profile)
        return profile
    }

    fun clear() = save(emptyList())

    private fun save(profiles: List<Profile>) {
        DataStore.prefs.edit().putString(KEY, gson.toJson(profiles)).apply()
    }
}
