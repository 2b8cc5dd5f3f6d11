package com.velvovik.internal.main

import com.velvovik.internal.content.RequestQueue
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.core.MediationAdRequest
import com.velvovik.mediation.core.MediationAdapter
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest

/**
 * The adapter of the main network (33) for one casId, under which it registers itself. It hands
 * loads to the main network's ad [service], and [loadStates] keeps, per slot, the requests that
 * are loading there until each completes (banner formats share slot 0).
 */
internal class MainAdAdapter(
    casId: String,
    private val service: MediationAdapter
) : MediationAdapter by service {
    val loadStates = arrayOfNulls<RequestQueue>(5)

    init {
        ServiceLocator.mainAdapters[casId] = this
    }

    override fun loadAd(request: MediationBannerAdRequest) = service.loadAd(queued(request))

    override fun loadAd(request: MediationInterstitialAdRequest) = service.loadAd(queued(request))

    override fun loadAd(request: MediationRewardedAdRequest) = service.loadAd(queued(request))

    override fun loadAd(request: MediationAppOpenAdRequest) = service.loadAd(queued(request))

    override fun loadAd(request: MediationNativeAdRequest) = service.loadAd(queued(request))

    private fun <T : MediationAdRequest> queued(request: T): T {
        val format = request.getFormat()
        val index = if (format.isBanner) 0 else format.index
        synchronized(loadStates) {
            (loadStates[index] ?: RequestQueue().also { loadStates[index] = it }).add(request)
        }
        return request
    }
}
