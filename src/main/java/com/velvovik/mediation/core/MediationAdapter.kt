package com.velvovik.mediation.core

import com.velvovik.internal.content.SourceConfig

/**
 * One ad network's adapter. Each loadAd returns the loader of an ad of its format, or null when
 * it has none (it then reports the failure through the request).
 */
interface MediationAdapter {
    val config: SourceConfig
    val logTag: String

    /** Answers through the request's SignalsListener. */
    fun collectSignals(request: MediationBiddingRequest)

    fun loadAd(request: MediationBannerAdRequest): MediationAdLoader?

    fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader?

    fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader?

    fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader?

    fun loadAd(request: MediationNativeAdRequest): MediationAdLoader?
}
