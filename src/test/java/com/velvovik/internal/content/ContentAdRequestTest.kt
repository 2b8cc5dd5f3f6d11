/*
 * Tests how a content request picks its source and adapter, looks up unit ids, chooses the thread
 * for loads and signals, and turns results, exceptions, timeouts and bids into what its callbacks
 * receive. Requests come from MediationManager.createRequest, with StubNetworkAdapter as their
 * network adapter, and their results are awaited through a Recorder. Robolectric runs the main
 * Looper, so main-thread work and the signal timeout can be driven from the test.
 */
package com.velvovik.internal.content

import android.content.ActivityNotFoundException
import android.os.Looper

import ads.AdError
import com.sun.net.httpserver.HttpServer
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.main.MediationManager
import com.velvovik.internal.mediation.NetworkInfo
import com.velvovik.mediation.api.SignalsCallback
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationBidAd
import com.velvovik.mediation.core.MediationBiddingRequest
import com.velvovik.mediation.core.MediationUiLoader
import com.velvovik.mediation.core.MediationWorkLoader
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.TaskExecutor
import com.velvovik.stubs.StubNetworkAdapter

import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContentAdRequestTest {
    /**
     * NetworkInfo.forId caches one instance per id, so this is the same object that requests on
     * network 5 resolve to.
     */
    private val network5 = NetworkInfo.forId(5)

    /**
     * Each helper request picks source 5 and carries a unit that holds only the given values; with
     * no values, the unit has no unit ids.
     */
    private fun request(format: AdFormat = AdFormat.BANNER, casId: String = "test", vararg values: Pair<String, Any>) =
        MediationManager.createRequest(format, casId).apply {
            setSourceId(5)
            unit = AdUnit(network5, "Demo", mapOf(*values))
        }

    /**
     * Wraps the Recorder in ContentLoadCallback, as a real load does, and returns only after the
     * load has reported.
     */
    private fun load(request: ContentAdRequest) = Recorder().also { request.startLoad(ContentLoadCallback(it)) }.await()

    /**
     * Keeps whichever signals or error arrived; the fields are volatile because the answer may
     * come from a background thread while the test polls.
     */
    private class Signals : SignalsCallback {
        @Volatile var data: String? = null
        @Volatile var error: AdError? = null

        override fun onSignalsReady(data: String) {
            this.data = data
        }

        override fun onSignalsFailed(error: AdError) {
            this.error = error
        }
    }

    @Test
    fun picksSourceAndResolvesAdapter() {
        // Registering a main adapter under "pick" is what lets source 33 resolve to it.
        val main = MainAdAdapter("pick", StubNetworkAdapter(33))
        val request = MediationManager.createRequest(AdFormat.BANNER, "pick")
        request.setSourceId(33)
        assertSame(main, request.adapter)
        assertSame(MediationManager.mainUnit, request.unit)
        // Switching to source 5 drops the main unit, leaving no unit, and resolves network 5's own
        // adapter.
        request.setSourceId(5)
        assertSame(network5.getAdapter(true), request.adapter)
        assertNull(request.unit)
        val demo = AdUnit(network5, "Demo")
        request.unit = demo
        // Picking the same source again keeps the unit already set for it.
        request.setSourceId(5)
        assertSame(demo, request.unit)

        // The unit's network 9 resolves to an adapter that fails the load with code 7.
        val missing = MediationManager.createRequest(AdFormat.BANNER, "pick").apply { unit = AdUnit(NetworkInfo.forId(9), "None") }
        assertEquals(7, load(missing).error?.code)
        // With neither a source nor a unit set, the load fails with this message.
        val bare = MediationManager.createRequest(AdFormat.BANNER, "pick")
        assertEquals("Not set required info to load ad", load(bare).error?.message)
    }

    @Test
    fun loadsAdThroughWorkAndUiLoaders() {
        // The unit id key is the format's key followed by the network's key, here "banner_" and
        // "zoneID" for network 5.
        val banner = request(AdFormat.BANNER, "test", "banner_zoneID" to "b-1")
        val result = load(banner)
        assertSame(banner, result.request)
        val ad = result.ad as StubNetworkAdapter.StubAd
        assertEquals("b-1", ad.unitId)
        assertEquals(5, ad.sourceId)
        // The ad's extras are SourceAdExtras named after the unit that the request carried.
        assertEquals("Demo", (ad.extras as SourceAdExtras).unitName)
        assertEquals("i-1", load(request(AdFormat.INTERSTITIAL, "test", "inter_zoneID" to "i-1")).ad?.unitId)
    }

    @Test
    fun reportsFailedLoadAndSendsLossNotice() {
        val hits = CopyOnWriteArrayList<String>()
        // Port 0 lets the system pick a free port; each hit records its path and answers 204 with
        // no body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { hits.add(it.requestURI.path); it.sendResponseHeaders(204, -1); it.close() }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            // The final assertion expects this URL, which still holds the ${AUCTION_LOSS} macro,
            // never to reach the server.
            val waiting = request().apply { parameters = mutableMapOf("cas_loss_url" to "$base/wait/\${AUCTION_LOSS}") }
            load(waiting)
            val request = request().apply { parameters = mutableMapOf("cas_loss_url" to "$base/loss") }
            val result = load(request)
            // The unit has no "banner_zoneID", so the load fails, and the message starts with the
            // network's display name.
            assertEquals("Network 5: Required Banner Unit Id not set for key 'zoneID'", result.error?.message)
            assertNull(request.getCallback())
            // The loss notice is sent asynchronously through OkHttp, so the test waits until it
            // arrives.
            result.await { hits.isNotEmpty() }
            // The extra pause gives the first request's URL time to arrive, if it were sent,
            // before the hits are compared.
            Thread.sleep(200)
            assertEquals(listOf("/loss"), hits)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun collectsSignals() {
        val request = request(AdFormat.BANNER, "test", "banner_zoneID" to "b-1")
        // initAdapter fills unitId from the unit, and the signals carry it as "banner:b-1".
        request.initAdapter()
        val signals = Signals()
        request.requestSignals(signals)
        // Signals may arrive on a background thread, so the test polls until they do.
        Recorder().await { signals.data != null }
        assertEquals("banner:b-1", signals.data)
    }

    @Test
    fun loadsBidUnitWithBid() {
        val request = request(AdFormat.BANNER, "test", "banner_rtb" to "rtb-1", "banner_unit" to "unit-23")
        // The same values give a different unit id for each config: network 23's config reads
        // "banner_unit" and network 5's reads "banner_rtb".
        assertTrue(request.findUnitId(SourceConfig(23)))
        assertEquals("unit-23", request.unitId)
        assertTrue(request.findUnitId(request.adapter!!.config))
        assertEquals("rtb-1", request.unitId)
        // The loaded ad carries the bid data and its price 2.5, with revenuePrecision 1 in place
        // of the default 2.
        request.setBid("bid-data", 2.5)
        val ad = load(request).ad as StubNetworkAdapter.StubAd
        assertEquals("bid-data", ad.bid)
        assertEquals(2.5, ad.costPerMille, 0.0)
        assertEquals(1, ad.revenuePrecision)
    }

    @Test
    fun cloneLoadsAsParent() {
        val parent = request(AdFormat.BANNER, "test", "banner_zoneID" to "b-1")
        parent.unitId = "given"
        parent.setBid("bid", 1.5)
        parent.parameters = mutableMapOf("placement" to "home")
        // The clone shares the parent's unit and takes its unit id, bid and parameters; its ad is
        // reported against the parent.
        val clone = parent.cloneRequest()
        val result = load(clone)
        assertSame(parent, result.request)
        val ad = result.ad as StubNetworkAdapter.StubAd
        // The parent's own unitId "given" wins over the unit's "b-1".
        assertEquals("given", ad.unitId)
        assertEquals("bid", ad.bid)
        assertEquals(1.5, ad.costPerMille, 0.0)
        assertEquals("home", ad.extras?.get("placement"))
        assertSame(parent.unit, clone.unit)
    }

    @Test
    fun mainAdapterLoadWaitsAndCompletesSlot() {
        val main = MainAdAdapter("main", StubNetworkAdapter(33))
        val request = MediationManager.createRequest(AdFormat.INTERSTITIAL, "main")
        request.setSourceId(33)
        val result = Recorder()
        val callback = ContentLoadCallback(result)
        // Right after startLoad the callback still waits for the main adapter, and it stops
        // waiting once the main adapter serves the load.
        request.startLoad(callback)
        assertTrue(callback.waitingMainAdapter)
        assertEquals(33, result.await().ad?.sourceId)
        assertFalse(callback.waitingMainAdapter)
        // An interstitial's slot is index 1, and the finished load has already left it.
        val slot = main.loadStates[1]!!
        assertTrue(slot.isEmpty())

        // A request added to the slot by hand leaves it on a restart and on a failure alike.
        val lost = MediationManager.createRequest(AdFormat.INTERSTITIAL, "main")
        slot.add(lost)
        lost.restartLoad()
        assertTrue(slot.isEmpty())
        slot.add(lost)
        lost.onLoadFailed(AdError(3))
        assertTrue(slot.isEmpty())
    }

    /**
     * Sets the adapter directly and runs initAdapter, so unitId shows what the lookup found for
     * that network's config.
     */
    private fun unitIdOf(networkId: Int, format: AdFormat, vararg values: Pair<String, Any>): ContentAdRequest {
        val request = request(format, "rules", *values)
        request.adapter = StubNetworkAdapter(networkId)
        request.initAdapter()
        return request
    }

    @Test
    fun looksUpUnitIds() {
        // For network 1 its own key "PlacementID" wins over the shared "id" key, and "id" is used
        // only when the own key is missing.
        assertEquals("own", unitIdOf(1, AdFormat.BANNER, "banner_PlacementID" to "own", "banner_id" to "any").unitId)
        assertEquals("any", unitIdOf(1, AdFormat.BANNER, "banner_id" to "any").unitId)
        // A banner unit with a "banner_native_" key loads as native and uses that key's unit id.
        val native = unitIdOf(1, AdFormat.BANNER, "banner_native_PlacementID" to "nat", "banner_PlacementID" to "own")
        assertEquals("nat", native.unitId)
        assertEquals(AdFormat.NATIVE, native.format)
        // MREC first reads keys ending in "mrec"; sharedMrecUnits makes it read the plain key, and
        // it is reset afterwards because it is global.
        assertEquals("m", unitIdOf(1, AdFormat.MEDIUM_RECTANGLE, "mrec_PlacementIDmrec" to "m", "mrec_PlacementID" to "s").unitId)
        MediationManager.sharedMrecUnits = true
        try {
            assertEquals("s", unitIdOf(1, AdFormat.MEDIUM_RECTANGLE, "mrec_PlacementIDmrec" to "m", "mrec_PlacementID" to "s").unitId)
        } finally {
            MediationManager.sharedMrecUnits = false
        }
        // Network 2 with no values falls back to the casId, "rules".
        assertEquals("rules", unitIdOf(2, AdFormat.BANNER).unitId)

        val missing = request(AdFormat.INTERSTITIAL, "rules").apply { adapter = StubNetworkAdapter(1) }
        // The bare Recorder is read without await, so the failure has already been reported by the
        // time startLoad returns.
        val result = Recorder().also { missing.startLoad(it) }
        assertEquals("Network 5: Required Interstitial Unit Id not set for key 'PlacementID'", result.error?.message)
    }

    /**
     * Records whether loadAd or collectSignals ran on the main thread.
     */
    private class ThreadAdapter(networkId: Int) : StubNetworkAdapter(networkId) {
        @Volatile var onMain: Boolean? = null

        override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? {
            onMain = TaskExecutor.isMainThread()
            return super.loadAd(request)
        }

        override fun collectSignals(request: MediationBiddingRequest) {
            onMain = TaskExecutor.isMainThread()
            super.collectSignals(request)
        }
    }

    private fun loadsOnMain(networkId: Int, inUiLoad: Int?): Boolean? {
        val adapter = ThreadAdapter(networkId)
        val request = request().apply { this.adapter = adapter }
        // Puts "in_ui_load" through the adapter's config before the load, as preparing a source
        // does.
        inUiLoad?.let { adapter.config.prepare("test", request).putParameter("in_ui_load", it) }
        Recorder().also { request.loadWithCallback(it) }.await()
        return adapter.onMain
    }

    private fun signalsOnMain(networkId: Int): Boolean? {
        val adapter = ThreadAdapter(networkId)
        val signals = Signals()
        request().apply { this.adapter = adapter }.requestSignals(signals)
        Recorder().await { signals.data != null }
        return adapter.onMain
    }

    @Test
    fun picksLoadAndSignalsThread() {
        // Network 10 loads and collects signals on the main thread by default, and network 5 does
        // so off it. An "in_ui_load" mask with the banner bit 1 set moves network 5's banner load
        // to the main thread: 3 has the bit and 2 lacks it.
        assertEquals(true, loadsOnMain(10, null))
        assertEquals(false, loadsOnMain(5, null))
        assertEquals(true, loadsOnMain(5, 3))
        assertEquals(false, loadsOnMain(5, 2))
        assertEquals(true, signalsOnMain(10))
        assertEquals(false, signalsOnMain(5))
    }

    @Test
    fun failureGoesToSignalsFirstAndKeepsCallbackOnTimeout() {
        val request = request()
        val result = Recorder()
        request.setCallback(result)
        val signals = Signals()
        request.setSignalCallback(signals)
        // While a signal callback is set, a failure goes to it and not to the load callback.
        request.onLoadFailed(AdError(3, "first"))
        assertEquals("first", signals.error?.message)
        assertNull(result.error)
        // A timeout (code 8) reaches the load callback but keeps it, so a later result can still
        // arrive.
        request.onLoadFailed(AdError(8))
        assertEquals(8, result.error?.code)
        assertSame(result, request.getCallback())
        // A code 10 failure is prefixed with "Network 5" and releases the callback.
        request.onLoadFailed(AdError(10, "config"))
        assertEquals("Network 5: config", result.error?.message)
        assertNull(request.getCallback())

        val core = request().apply { unit = AdUnit(network5, "Core unit") }
        val coreResult = Recorder().also { core.setCallback(it) }
        // The same failure on a unit named "Core unit" gets no prefix.
        core.onLoadFailed(AdError(10, "config"))
        assertEquals("config", coreResult.error?.message)
    }

    private fun ad() = StubNetworkAdapter().StubAd(MediationManager.createRequest(AdFormat.BANNER, "test"))

    @Test
    fun appliesContentRules() {
        val request = request().apply {
            parameters = mutableMapOf("cas_bid_crid" to "crid", "placement" to "home")
            setBid(null, 3.0)
        }
        fun deliver(ad: StubNetworkAdapter.StubAd) = ad.also {
            request.setCallback(Recorder())
            request.onContentLoaded(null, it)
        }

        // A plain ad takes its creative id from "cas_bid_crid", extras built from the parameters
        // and the unit, and the request's price 3.0 with the default precision 2.
        val plain = deliver(ad())
        assertEquals("crid", plain.creativeId)
        assertEquals("Demo", (plain.extras as SourceAdExtras).unitName)
        assertEquals("home", plain.extras?.get("placement"))
        assertEquals(3.0, plain.costPerMille, 0.0)
        assertEquals(2, plain.revenuePrecision)

        // An ad with its own creative id, extras and precision 0 keeps them; the parameters are
        // added to its extras, and its price stays 0.0.
        val own = deliver(ad().apply { creativeId = "own"; extras = mutableMapOf(); revenuePrecision = 0; sourceId = 7 })
        assertEquals("own", own.creativeId)
        assertEquals(mutableMapOf<String, Any>("cas_bid_crid" to "crid", "placement" to "home"), own.extras)
        assertEquals(0.0, own.costPerMille, 0.0)

        // An ad whose sourceId is 7 gets extras naming the unit "Lost" and network 7.
        val lost = deliver(ad().apply { sourceId = 7 })
        assertEquals("Lost", (lost.extras as SourceAdExtras).unitName)
        assertEquals(7, (lost.extras as SourceAdExtras).network.id)

        val bid = object : MediationBidAd() {
            override fun destroy() {}
        }
        request.setCallback(Recorder())
        // A bid ad keeps its own extras and price, here none and 0.0.
        request.onContentLoaded(null, bid)
        assertNull(bid.extras)
        assertEquals(0.0, bid.costPerMille, 0.0)

        val late = ad()
        // No callback is set for this delivery, and the test expects the late ad to be destroyed.
        request.onContentLoaded(null, late)
        assertTrue(late.destroyed)
    }

    /**
     * Throws either from loadAd itself or from its work loader's startWork, so each path's error
     * message can be checked.
     */
    private class Failing(val error: Throwable, val inWork: Boolean) : StubNetworkAdapter() {
        @Volatile var uiRan = false

        override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? {
            if (!inWork) throw error
            return object : MediationWorkLoader, MediationUiLoader {
                override fun startWork(request: MediationAdRequest) = throw error

                override fun loadOnUi(request: MediationAdRequest) {
                    uiRan = true
                }
            }
        }
    }

    private fun failureOf(adapter: Failing): AdError? {
        val request = request()
        val result = Recorder().also { request.setCallback(it) }
        request.loadAdapter(adapter, null)
        return result.await().error
    }

    @Test
    fun reportsLoaderExceptions() {
        // ActivityNotFoundException gets a message of its own. Other exceptions get a message
        // naming where they were thrown, and a failed work step keeps the UI step from running.
        assertEquals("Required context (Activity) not found", failureOf(Failing(ActivityNotFoundException(), false))?.message)
        assertEquals("Adapter loader exception", failureOf(Failing(IllegalStateException(), false))?.message)
        val work = Failing(IllegalStateException(), true)
        assertEquals("Loader Work exception", failureOf(work)?.message)
        assertFalse(work.uiRan)
    }

    @Test
    fun signalsTimeOut() {
        val request = request()
        val signals = Signals()
        request.startSignalCollection(object : StubNetworkAdapter() {
            // An adapter that never answers, so only the timeout can end the collection.
            override fun collectSignals(request: MediationBiddingRequest) {}
        }, signals)
        // The main Looper is advanced by hand: nothing has arrived at 2999 ms, and the code 8
        // timeout fires at 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999))
        assertNull(signals.error)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(8, signals.error?.code)
    }
}
