package com.velvovik.internal.content

import ads.AdError
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.mediation.api.AdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdRequest

/**
 * The callback that a load runs with, around the caller's own [callback]. A load through the main
 * adapter waits for it once; once the main adapter serves the load, its result completes the slot.
 */
internal class ContentLoadCallback(private val callback: AdLoadCallback) : AdLoadCallback {
    @Volatile
    var waitingMainAdapter = true

    override val logTag: String get() = callback.logTag

    /** [adapter] is ready: the load goes on through it. */
    fun onMainAdapterReady(adapter: MainAdAdapter) {
        waitingMainAdapter = false
    }

    override fun onLoaderCreated(request: MediationAdRequest, loader: MediationAdLoader?) =
        callback.onLoaderCreated(request, loader)

    override fun onAdLoaded(request: MediationAdRequest, ad: MediationAd) {
        complete(request, null)
        callback.onAdLoaded(request, ad)
    }

    override fun onAdFailed(request: MediationAdRequest, error: AdError) {
        complete(request, error)
        callback.onAdFailed(request, error)
    }

    private fun complete(request: MediationAdRequest, error: AdError?) {
        if (!waitingMainAdapter) (request as? ContentAdRequest)?.notifyMainAdapter(error)
    }
}
