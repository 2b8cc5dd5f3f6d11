/*
 * Is the adapter that NetworkInfo.getAdapter falls back to when no adapter on the class path
 * matches a network id, so a request on that network ends with code 7 and does not hang. Each load
 * reports the failure through the request and returns no loader; signal collection fails through
 * the request's own listener.
 */
package com.velvovik.internal.mediation

import ads.AdError
import com.velvovik.internal.content.SourceConfig
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdRequest
import com.velvovik.mediation.core.MediationAdapter
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationBiddingRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest

/** The adapter of a network whose own adapter is missing: every request on it fails with code 7. */
object UnavailableAdapter : MediationAdapter {
    /**
     * Network id -1 gives this adapter a config of its own that no network id in this code uses.
     */
    override val config = SourceConfig(-1)
    override val logTag = "Unavailable"

    override fun collectSignals(request: MediationBiddingRequest) = request.onFailure(AdError(7))

    override fun loadAd(request: MediationBannerAdRequest) = fail(request)

    override fun loadAd(request: MediationInterstitialAdRequest) = fail(request)

    override fun loadAd(request: MediationRewardedAdRequest) = fail(request)

    override fun loadAd(request: MediationAppOpenAdRequest) = fail(request)

    override fun loadAd(request: MediationNativeAdRequest) = fail(request)

    /**
     * The failure is reported before null is returned, as MediationAdapter expects of an adapter
     * that has no loader.
     */
    private fun fail(request: MediationAdRequest): MediationAdLoader? {
        request.onLoadFailed(AdError(7))
        return null
    }
}
