package com.dranetor.fifa.utils

import okhttp3.HttpUrl

object UrlUtil {
    /** Adds each parameter to the url's query, replacing any of the same name; values are encoded. */
    fun addOrChangeParam(url: String, params: Map<String, String>): String {
        val builder = HttpUrl.get(url).newBuilder()
        params.forEach { (name, value) -> builder.setQueryParameter(name, value) }
        return builder.build().toString()
    }
}
