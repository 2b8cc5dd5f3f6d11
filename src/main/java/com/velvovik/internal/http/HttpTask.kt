/*
 * Sends one HTTP request for an ad request and ignores the answer. run() enqueues the call on the
 * shared OkHttp client, so it finishes on OkHttp's threads; a network failure is logged as a
 * warning with the request's log tag and URL.
 */
package com.velvovik.internal.http

import android.util.Log

import com.velvovik.internal.Throwables
import com.velvovik.internal.content.AdRequestBase

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

/** Sends one request for [request] on OkHttp's own threads, so the caller's thread never waits. */
internal class HttpTask(
    private val builder: Request.Builder,
    private val request: AdRequestBase
) : Runnable, Callback {

    override fun run() {
        HttpRequests.client.newCall(builder.build()).enqueue(this)
    }

    /**
     * The body is never read; closing the response releases its connection.
     */
    override fun onResponse(call: Call, response: Response) = response.close()

    override fun onFailure(call: Call, e: IOException) {
        Log.println(
            Log.WARN, "Http", "${request.logTag}: ${call.request().url}" + Throwables.describe(e, StringBuilder(": "))
        )
    }
}
