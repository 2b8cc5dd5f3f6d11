package com.velvovik.mediation.api

import ads.AdError
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdRequest

/** Told how one ad load goes: its loader (null when the adapter gave none), then its ad or error. */
interface AdLoadCallback {
    val logTag: String

    fun onLoaderCreated(request: MediationAdRequest, loader: MediationAdLoader?)

    fun onAdLoaded(request: MediationAdRequest, ad: MediationAd)

    fun onAdFailed(request: MediationAdRequest, error: AdError)
}

/** Told the bidding signals that a request collected, or why it could not. */
interface SignalsCallback {
    fun onSignalsReady(data: String)

    fun onSignalsFailed(error: AdError)
}

/** How an adapter answers a request for signals. */
interface SignalsListener {
    fun onSuccess(signalsData: String)

    fun onFailure(error: AdError)
}
