package com.velvovik.mediation.core

import ads.AdError
import com.velvovik.mediation.api.AdLoadCallback
import com.velvovik.mediation.api.SignalsListener
import com.velvovik.sdk.AdFormat

/** One ad request as an adapter and its loaders see it. */
interface MediationAdRequest {
    var unitId: String

    fun getFormat(): AdFormat

    fun getCpm(): Double

    /** A loader reports its ad here. */
    fun onAdLoaded(ad: MediationAd)

    fun onLoadFailed(error: AdError)
}

/** A request that picks its source network and is handed to the adapter as its format's kind. */
interface MediationContentRequest : MediationAdRequest {
    fun setSourceId(networkId: Int)

    fun asBannerRequest(): MediationBannerAdRequest

    fun asScreenRequest(): MediationScreenAdRequest

    fun asNativeRequest(): MediationNativeAdRequest
}

interface MediationReloadableRequest : MediationAdRequest {
    fun startLoad(callback: AdLoadCallback)

    fun restartLoad()

    /** Goes on once the source is prepared: collects signals when they are asked for, else loads. */
    fun collectOrLoad()
}

/** A request that bids: an adapter collects its signals and loads with its bid response. */
interface MediationBiddingRequest : MediationAdRequest, SignalsListener {
    fun getBidResponse(): String?
}

interface MediationBannerAdRequest : MediationAdRequest

/** Interstitial, rewarded and app open requests. */
interface MediationScreenAdRequest : MediationAdRequest

interface MediationInterstitialAdRequest : MediationScreenAdRequest

interface MediationRewardedAdRequest : MediationScreenAdRequest

interface MediationAppOpenAdRequest : MediationScreenAdRequest

interface MediationNativeAdRequest : MediationAdRequest
