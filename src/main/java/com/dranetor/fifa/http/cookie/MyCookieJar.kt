/*
 * Stores each host's cookies as a set of cookie strings in the cookies SharedPreferences file and
 * parses them again on every call.
 */
package com.dranetor.fifa.http.cookie

import android.content.Context
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/** Keeps the server's cookies, per host, across calls and restarts. */
class MyCookieJar(context: Context) : CookieJar {
    private val prefs = context.getSharedPreferences("cookies", Context.MODE_PRIVATE)

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // A new cookie replaces any stored cookie of the same name, whatever its path; expired
        // cookies are dropped while reading, so they are gone after the next save.
        val kept = stored(url).filter { old -> cookies.none { it.name() == old.name() } } + cookies
        prefs.edit().putStringSet(url.host(), kept.map { it.toString() }.toSet()).apply()
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> = stored(url).filter { it.matches(url) }

    /** The host's unexpired cookies, whatever their path. */
    private fun stored(url: HttpUrl) = prefs.getStringSet(url.host(), null).orEmpty()
        .mapNotNull { Cookie.parse(url, it) }.filter { it.expiresAt() > System.currentTimeMillis() }
}
