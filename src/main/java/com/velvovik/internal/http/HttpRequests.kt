package com.velvovik.internal.http

import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request

internal object HttpRequests {
    val client: OkHttpClient by lazy { OkHttpClient() }

    /** The headers every request of the library sends: the platform's user agent, and no cache. */
    fun withDefaults(builder: Request.Builder): Request.Builder =
        builder.header("User-Agent", System.getProperty("http.agent") ?: "Android")
            .cacheControl(CacheControl.FORCE_NETWORK)
}
