// Stand-in for outside code: an ad network's adapter, which ServiceLoader finds for network 5
// (its unit ids go under the key "zoneID"). Made with 33 and handed to MainAdAdapter, it stands in
// for the main network's ad service. No ad server is asked: each ad is made from the request that
// the loader is handed, and signals from the request that asks for them.
package com.velvovik.stubs

import com.velvovik.internal.content.SourceConfig
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdRequest
import com.velvovik.mediation.core.MediationAdapter
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationBiddingRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationUiLoader
import com.velvovik.mediation.core.MediationWorkLoader

open class StubNetworkAdapter(networkId: Int = 5) : MediationAdapter {
    override val config = SourceConfig(networkId)
    override val logTag = "Stub $networkId"

    override fun collectSignals(request: MediationBiddingRequest) =
        request.onSuccess("${request.getFormat().key}:${request.unitId}")

    // Banners and native ads load on the load's thread, the screen formats on the main thread.
    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? = WorkLoader()

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? = UiLoader()

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? = UiLoader()

    override fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader? = UiLoader()

    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? = WorkLoader()

    inner class StubAd(request: MediationAdRequest) : MediationAd() {
        val format = request.getFormat()
        val bid = (request as? MediationBiddingRequest)?.getBidResponse()
        var destroyed = false

        init {
            unitId = request.unitId
            sourceId = config.networkId
        }

        override fun destroy() {
            destroyed = true
        }
    }

    inner class WorkLoader : MediationWorkLoader {
        override fun startWork(request: MediationAdRequest) = request.onAdLoaded(StubAd(request))
    }

    inner class UiLoader : MediationUiLoader {
        override fun loadOnUi(request: MediationAdRequest) = request.onAdLoaded(StubAd(request))
    }
}
