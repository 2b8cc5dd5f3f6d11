/*
 * Runs four loads for the casId "demo" and prints how each one ends. Making the MainAdAdapter
 * first registers it under "demo", so the rewarded load on source 33 goes through it; the other
 * loads go through network 5 with the unit they are given.
 */
package com.velvovik.example

import com.velvovik.internal.content.AdUnit
import com.velvovik.internal.content.ContentLoadCallback
import com.velvovik.internal.content.Recorder
import com.velvovik.internal.content.SourceAdExtras
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.main.MediationManager
import com.velvovik.internal.mediation.NetworkInfo
import com.velvovik.sdk.AdFormat
import com.velvovik.stubs.StubNetworkAdapter

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The library's example, run by `mvn -q test -Dtest=LoadExample`: loads through the stand-in
 * network 5 and the stand-in main network's service, and prints what each callback received.
 */
@RunWith(RobolectricTestRunner::class)
class LoadExample {
    @Test
    fun loadAds() {
        MainAdAdapter("demo", StubNetworkAdapter(33))
        val network = NetworkInfo.forId(5)
        val unit = AdUnit(network, "Demo", mapOf("banner_zoneID" to "banner-1", "inter_zoneID" to "inter-1"))
        load(AdFormat.BANNER, 5, unit)
        load(AdFormat.INTERSTITIAL, 5, unit)
        // No unit is passed: picking source 33 sets the main unit, as
        // picksSourceAndResolvesAdapter checks.
        load(AdFormat.REWARDED, 33, null)
        // This unit holds no unit ids, so the app open load is expected to print an error line and
        // not an ad.
        load(AdFormat.APP_OPEN, 5, AdUnit(network, "No unit ids"))
    }

    private fun load(format: AdFormat, sourceId: Int, unit: AdUnit?) {
        val request = MediationManager.createRequest(format, "demo")
        request.setSourceId(sourceId)
        unit?.let { request.unit = it }
        request.setBid(null, 1.25)
        request.parameters = mutableMapOf("placement" to "home")
        val result = Recorder(format.label)
        request.startLoad(ContentLoadCallback(result))
        // Blocks until the callback reports, so each load ends before the next one starts and the
        // printed lines keep their order.
        result.await()
        val ad = result.ad
        println(
            if (ad == null) "${format.label}: error ${result.error?.code}: ${result.error?.message}"
            else "${format.label}: loaded from source ${ad.sourceId}, unit id '${ad.unitId}', " +
                "CPM ${ad.costPerMille}, extras ${ad.extras} of unit ${(ad.extras as? SourceAdExtras)?.unitName}"
        )
    }
}
