package com.velvovik.internal.content

import ads.AdError
import com.velvovik.mediation.core.MediationAdRequest

import java.util.concurrent.ConcurrentLinkedQueue

/** The requests loading in one slot of the main adapter, oldest first. */
internal class RequestQueue : ConcurrentLinkedQueue<MediationAdRequest>() {
    /** [request] leaves the slot: it loaded, failed with [error], or lost its callback (null). */
    fun complete(request: MediationAdRequest, error: AdError?) {
        remove(request)
    }
}
