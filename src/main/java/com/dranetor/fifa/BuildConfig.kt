package com.dranetor.fifa

/** What Gradle would write; the backend's base address is a setting: -Dfifa.api=URL. */
object BuildConfig {
    const val APPLICATION_ID = "com.dranetor.fifa"
    /**
     * Without the property, the backend is a local server on port 18080.
     */
    val API_URL: String = System.getProperty("fifa.api") ?: "http://127.0.0.1:18080/"
}
