/*
 * Implements all five format request interfaces on one class, so a single request can be passed to
 * whichever loadAd overload its format needs. A clone records its parent, and its loaded ad goes
 * to onContentLoaded with that parent, so it is delivered as the parent's.
 */
package com.velvovik.internal.content

import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdRequest
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.sdk.AdFormat

/**
 * The request of every format, as each format's request kind. A clone delivers its ad as its
 * parent's.
 */
internal class ContentRequest(format: AdFormat, casId: String) : ContentAdRequest(format, casId),
    MediationBannerAdRequest, MediationInterstitialAdRequest, MediationRewardedAdRequest,
    MediationAppOpenAdRequest, MediationNativeAdRequest {

    /**
     * Null unless this request is a clone; volatile because the loader may report from another
     * thread.
     */
    @Volatile
    private var parent: MediationAdRequest? = null

    override fun setParent(parent: MediationAdRequest?) {
        this.parent = parent
    }

    override fun onAdLoaded(ad: MediationAd) = onContentLoaded(parent, ad)
}
