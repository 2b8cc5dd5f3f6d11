/*
 * Drives one ad-content request through a mediation adapter. It picks the adapter from a source id
 * or unit, resolves the unit id from the source config, can collect bidding signals, builds a
 * format-specific loader and passes the result to a weakly held load or signals callback. The
 * usual path is startLoad or loadWithCallback, then initAdapter or loadAdapter on the UI or a
 * background thread as config flags choose, ending in onContentLoaded or onLoadFailed. Signals go
 * through requestSignals and end in onSuccess or onLoadFailed. A delivered result clears its
 * callback, so later results are only logged, and a late loaded ad is destroyed.
 */
package com.velvovik.internal.content

import android.content.ActivityNotFoundException
import android.util.Log

import ads.AdError
import ads.AdNetwork
import com.velvovik.internal.Throwables
import com.velvovik.internal.WeakHolder
import com.velvovik.internal.http.HttpRequests
import com.velvovik.internal.http.HttpTask
import com.velvovik.internal.main.MainAdAdapter
import com.velvovik.internal.main.MediationManager
import com.velvovik.internal.mediation.NetworkInfo
import com.velvovik.internal.mediation.UnavailableAdapter
import com.velvovik.internal.services.ServiceLocator
import com.velvovik.mediation.ContentLoader
import com.velvovik.mediation.api.AdLoadCallback
import com.velvovik.mediation.api.SignalsCallback
import com.velvovik.mediation.api.SignalsListener
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdRequest
import com.velvovik.mediation.core.MediationAdapter
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationBidAd
import com.velvovik.mediation.core.MediationBiddingRequest
import com.velvovik.mediation.core.MediationContentRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationReloadableRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.velvovik.mediation.core.MediationScreenAdRequest
import com.velvovik.mediation.core.MediationUiLoader
import com.velvovik.mediation.core.MediationWorkLoader
import com.velvovik.sdk.AdFormat
import com.velvovik.sdk.base.TaskExecutor

import java.lang.ref.WeakReference

import okhttp3.Request

import settings.SdkSettings

/**
 * format is mutable because findUnitIdByKey can switch a banner request to NATIVE when a native
 * unit id is configured for it.
 */
internal abstract class ContentAdRequest(
    @JvmField var format: AdFormat,
    casId: String
) : AdRequestBase(casId), MediationAdRequest,
    SignalsListener, MediationContentRequest, MediationReloadableRequest, MediationBiddingRequest {

    /**
     * Holds the load callback only through a WeakReference, so a caller that drops its callback
     * ends the request: getCallback then returns null, and the load paths log and notify the main
     * adapter instead.
     */
    private val callbackRef = WeakHolder(null)
    /**
     * Expected price for this request, set only through setBid or copied by cloneRequest;
     * onContentLoaded gives it to ads that report no price of their own.
     */
    var costPerMille = 0.0
        private set

    /**
     * Weakly held signals callback. Its presence tells onLoadFailed, onSuccess and collectOrLoad
     * that this request is collecting signals rather than loading content.
     */
    private val signalCallbackRef = WeakHolder(null)

    /**
     * Cached adapter. When it is null, resolveAdapter fills it from the unit's network.
     */
    var adapter: MediationAdapter? = null
    /**
     * Bid payload passed to loaders through getBidResponse. Whether it is null also decides
     * revenuePrecision in onContentLoaded.
     */
    private var bidResponse: String? = null

    /**
     * An empty value means no unit id is resolved yet, and initAdapter then looks one up from the
     * source config.
     */
    override var unitId: String = ""

    override fun getCpm(): Double = costPerMille

    /** The bid that this request loads with, and its price. */
    fun setBid(response: String?, cpm: Double) {
        // Both values are stored as given, with no check. A null response is allowed and marks the
        // price as not coming from a bid.
        bidResponse = response
        costPerMille = cpm
    }

    override fun setSourceId(networkId: Int) {
        // Source 33 is served by the main adapter
        if (networkId == 33) {
            // For source 33 the unit and adapter are always replaced, even when an adapter is
            // already set.
            unit = MediationManager.mainUnit
            adapter = ServiceLocator.findMainAdapter(casId)
            return
        }

        val config = adapter?.config
        // An adapter whose config already matches the network is kept, so calling this again with
        // the same id does no lookup.
        if (config != null && config.networkId == networkId) return

        // The unit is cleared because it belongs to the previous source. resolveAdapter will not
        // use it again while the new adapter is set.
        unit = null
        adapter = NetworkInfo.forId(networkId).getAdapter(true)
    }

    /**
     * Dispatches on format.index: 0, 5 and 6 load as banners, 1 as interstitial, 2 as rewarded, 3
     * as app open and 4 as native. Each cast throws ClassCastException if the subclass lacks that
     * interface, and loadAdapter catches it as a loader exception.
     */
    open fun createLoader(
        adapter: MediationAdapter
    ): MediationAdLoader? = when (format.index) {
        0, 5, 6 -> adapter.loadAd(this as MediationBannerAdRequest)
        1 -> adapter.loadAd(this as MediationInterstitialAdRequest)
        2 -> adapter.loadAd(this as MediationRewardedAdRequest)
        3 -> adapter.loadAd(this as MediationAppOpenAdRequest)
        4 -> adapter.loadAd(this as MediationNativeAdRequest)
        else -> {
            // Any other index reports error 10 through onLoadFailed and yields no loader.
            failNotImplemented()
            null
        }
    }

    /**
     * These views are unchecked casts, valid only when the concrete subclass implements the
     * matching interface.
     */
    override fun asBannerRequest(): MediationBannerAdRequest = this as MediationBannerAdRequest

    override fun asScreenRequest(): MediationScreenAdRequest = this as MediationScreenAdRequest

    override fun asNativeRequest(): MediationNativeAdRequest = this as MediationNativeAdRequest

    /**
     * Builds a sibling request of the same format through MediationManager and gives it this
     * request's unit, adapter, bid and price, with this request as parent.
     */
    fun cloneRequest(): ContentAdRequest {
        return MediationManager.createRequest(format, casId).apply {
            setParent(this@ContentAdRequest)
            unitId = this@ContentAdRequest.unitId
            unit = this@ContentAdRequest.unit
            adapter = this@ContentAdRequest.adapter
            bidResponse = this@ContentAdRequest.bidResponse
            costPerMille = this@ContentAdRequest.costPerMille
            // parameters is read under the source request's lock, the same lock initAdapter and
            // onContentLoaded hold while they iterate it.
            synchronized(this@ContentAdRequest.lock) {
                parameters = this@ContentAdRequest.parameters
            }
        }
    }

    abstract fun setParent(parent: MediationAdRequest?)

    /**
     * Fills in provenance the adapter left blank. An empty ad unitId takes this request's unitId.
     * An ad reporting source 33 is relabelled with its unit's network id, or with the adapter's
     * config network id when there is no unit.
     */
    fun applySourceInfo(ad: MediationAd) {
        if (ad.unitId.isEmpty()) {
            ad.unitId = unitId
        }
        if (ad.sourceId == 33) {
            unit?.let {
                ad.sourceId = it.network.id
                if (it.network.id == 32) {
                    // Only network 32 also copies a source name, and the log lines in
                    // onContentLoaded print that name instead of AdNetwork.nameOf.
                    ad.sourceName = it.network.sourceName()
                }
            } ?: adapter?.let {
                ad.sourceId = it.config.networkId
            }
        }
    }

    fun setCallback(callback: AdLoadCallback?) {
        callbackRef.reference = if (callback != null) WeakReference(callback) else null
    }

    fun getCallback(): AdLoadCallback? = callbackRef.reference?.get() as AdLoadCallback?

    fun requestSignals(callback: SignalsCallback) {
        setSignalCallback(callback)
        val adapter = resolveAdapter() ?: return
        val signalsTask = Runnable {
            collectSignalsTask(this, adapter, callback)
        }
        val config = adapter.config
        if (config.getInt(
                "in_ui_signals", if (config.networkId == 10) 1 else 0
            ) == 1
        ) {
            TaskExecutor.runOnMainThread(signalsTask)
            return
        }

        // Off the UI path, a call from the main thread is moved to a background thread, and a call
        // from a worker thread collects at once on that thread.
        if (TaskExecutor.isMainThread()) {
            TaskExecutor.runInBackground(signalsTask)
        } else {
            startSignalCollection(adapter, callback)
        }
    }

    /**
     * Resets startTime, so elapsedMillis in the success log measures only the collection itself.
     */
    fun startSignalCollection(adapter: MediationAdapter, callback: SignalsCallback) {
        setSignalCallback(callback)
        startTime = System.currentTimeMillis()

        if (SdkSettings.debugMode) {
            Log.println(
                Log.DEBUG,
                "CAS.AI",
                "$logTag: Collect signals [$unitId]"
            )
        }

        try {
            adapter.collectSignals(this)

            // If the adapter already answered inside collectSignals, onSuccess or onLoadFailed has
            // cleared the callback and nothing is scheduled. Otherwise any pending timeout is
            // cancelled and this request is scheduled on the executor after 3000 ms.
            if (signalCallbackRef.reference?.get() != null) {
                cancelTimeout()

                TaskExecutor.schedule(3000, this)
            }
        } catch (e: ActivityNotFoundException) {
            onLoadFailed(AdError(0, "Required context (Activity) not found"))
        } catch (e: Throwable) {
            onLoadFailed(ExceptionAdError("Collect signals exception", e))
        }
    }

    fun setSignalCallback(callback: SignalsCallback?) {
        signalCallbackRef.reference = if (callback != null) WeakReference(callback) else null
    }

    /**
     * Works out the unit id, then prepares and starts the adapter's source parameters. Networks 2,
     * 7, 13, 26, 31 and 33 use getDefaultUnitId. Network 23 looks up key unit, and all others look
     * up key id. The main adapter, or a request whose unitId is already set, skips the lookup.
     */
    fun initAdapter() {
        val adapter = resolveAdapter() ?: return
        if (unitId.isEmpty() && adapter !is MainAdAdapter) {
            val config = adapter.config
            val unitIdKey = when (config.networkId) {
                2, 7, 13 -> null

                23 -> "unit"

                26, 31, 33 -> null

                else -> "id"
            }
            if (unitIdKey == null) {
                unitId = getDefaultUnitId()
            } else {
                // A network-specific key is tried before the generic one. For network 0 the lookup
                // tries AdUnit first, then id. Error 10 names the network key when there is one,
                // otherwise the generic key.
                val networkKey = when (config.networkId) {
                    0 -> "AdUnit"

                    1, 4 -> "PlacementID"

                    5 -> "zoneID"

                    10 -> "PlacementID"

                    else -> null
                }
                if ((networkKey == null || !findUnitIdByKey(config, networkKey)) &&
                    !findUnitIdByKey(config, unitIdKey)
                ) {
                    onLoadFailed(
                        AdError(
                            10,
                            "Required ${format.label} Unit Id not set for key '${networkKey
                                ?: unitIdKey}'"
                        )
                    )
                    return
                }
            }
        }
        try {
            val sourceParameters = adapter.config.prepare(casId, this)
            // prepare returning null ends initialization here, and no failure is reported from
            // this method.
            if (sourceParameters == null) return
            if (adapter.config.unit == null) adapter.config.unit = unit
            // The request's parameters are copied into the source parameters before start, so the
            // adapter sees them when it begins.
            synchronized(lock) {
                parameters?.let {
                    for ((key, value) in it) {
                        sourceParameters.putParameter(key, value)
                    }
                }
            }
            sourceParameters.start()
        } catch (e: Throwable) {
            onLoadFailed(ExceptionAdError("Initialize adapter exception", e))
        }
    }

    /**
     * Returns the cached adapter when set. Otherwise it takes the unit's network adapter and
     * caches it. A missing unit reports a generic error, and UnavailableAdapter reports error 7.
     * In both cases the caller gets null and must stop.
     */
    fun resolveAdapter(): MediationAdapter? {
        adapter?.let { return it }
        val source = unit?.network?.getAdapter(true)
        if (source == null) {
            onLoadFailed(ExceptionAdError("Not set required info to load ad", Error()))
            return null
        }
        if (source === UnavailableAdapter) {
            onLoadFailed(AdError(7))
            return null
        }
        adapter = source
        return source
    }

    /**
     * All banner formats share queue slot 0 in the main adapter's loadStates, and other formats
     * use their own index. The queue is created on first use and then told this request finished,
     * with a null error for a lost callback.
     */
    fun notifyMainAdapter(error: AdError?) {
        val mainAdapter = ServiceLocator.findMainAdapter(casId) ?: return
        val index = if (format.isBanner) 0 else format.index
        var queue = mainAdapter.loadStates[index]
        if (queue == null) {
            queue = RequestQueue()
            mainAdapter.loadStates[index] = queue
        }
        queue.complete(this, error)
    }

    fun failNotImplemented() {
        onLoadFailed(AdError(10, "Format not implemented"))
    }

    /**
     * Looks up format.key + "_" + key in the config and stores the value in unitId. For banners it
     * first tries the native variants prefix_key and prefixid, where prefix is format.key + "_" +
     * the native key. If either is found, the request becomes NATIVE.
     */
    fun findUnitIdByKey(
        config: SourceConfig,
        key: String
    ): Boolean {
        // Banner formats may be served by a native unit
        if (format.isBanner) {
            val prefix = format.key + "_" + AdFormat.NATIVE.key
            val unit = getConfigString(prefix + "_" + key) ?: getConfigString(prefix + "id")
            if (unit != null) {
                unitId = unit
                format = AdFormat.NATIVE
                return true
            }
        }
        // The parameter is shadowed so the mrec suffix can be added. For example, key id becomes
        // idmrec, and the lookup is then format.key + "_idmrec".
        var key = key
        if (!MediationManager.sharedMrecUnits && format == AdFormat.MEDIUM_RECTANGLE) {
            val isMediumRectUnique =
                config.getInt(
                    "uniq_mrec",
                    when (config.networkId) {
                        // These networks default to a separate MREC unit, and config key uniq_mrec
                        // overrides that. The check applies only when MediationManager does not
                        // share MREC units.
                        1, 11, 16, 24, 19, 20 -> 1

                        else -> 0
                    }
                ) == 1
            if (isMediumRectUnique) {
                key += "mrec"
            }
        }
        val unit = getConfigString(format.key + "_" + key)
        if (unit != null) {
            unitId = unit
            return true
        }
        return false
    }

    /**
     * Bidding lookup key: unit for network 23, rtb for every other network.
     */
    fun findUnitId(sourceConfig: SourceConfig): Boolean =
        findUnitIdByKey(sourceConfig, if (sourceConfig.networkId == 23) "unit" else "rtb")

    /**
     * Runs one load attempt on the calling thread. It creates the loader unless one is passed in,
     * reports it to the callback even when null, stamps source info on loader-ads, and then starts
     * work and UI loading as the loader type allows.
     */
    fun loadAdapter(
        adapter: MediationAdapter, loader: ContentLoader?
    ) {
        val callback = getCallback()
        if (callback == null) {
            Log.println(
                Log.ERROR,
                "CAS.AI",
                "$logTag: Callback lost due loading process"
            )
            // With no callback left nobody can receive the ad, so only the main adapter's queue is
            // released.
            notifyMainAdapter(null)
            return
        }
        if (SdkSettings.debugMode) {
            val message = buildString {
                append(logTag)
                append(": Load Ad [")
                append(unitId)
                append("; ")
                append('$')
                append(ServiceLocator.priceFormat.format(costPerMille))
                append("; ")
                if (TaskExecutor.isMainThread()) append("UI; ")
                else append("BG; ")
                val response = bidResponse
                if (response != null) {
                    // Only the first 40 characters of the bid payload are logged, with newlines
                    // removed.
                    append(
                        response.take(40).replace("\n", "")
                    ).append("...")
                }
                append(']')
            }
            Log.println(Log.DEBUG, "CAS.AI", message)
        }
        startTime = System.currentTimeMillis()

        val adLoader: MediationAdLoader?
        try {
            adLoader = loader ?: createLoader(adapter)
        } catch (e: ActivityNotFoundException) {
            onLoadFailed(AdError(0, "Required context (Activity) not found"))
            return
        } catch (e: Throwable) {
            onLoadFailed(ExceptionAdError("Adapter loader exception", e))
            return
        }

        // The callback hears about the loader before any loading starts, so it can keep the loader
        // even if startWork fails right away.
        callback.onLoaderCreated(this, adLoader)
        if (adLoader == null) return

        val baseAd = adLoader as? MediationAd
        if (baseAd != null) {
            applySourceInfo(baseAd)
            // Extras are reset so onContentLoaded rebuilds them from this request's parameters and
            // unit.
            baseAd.extras = null
        }

        if (adLoader is MediationWorkLoader) {
            try {
                adLoader.startWork(this)
            } catch (e: ActivityNotFoundException) {
                onLoadFailed(AdError(0, "Required context (Activity) not found"))
                return
            } catch (e: Throwable) {
                onLoadFailed(ExceptionAdError("Loader Work exception", e))
                return
            }
        }

        // A loader can be both a work loader and a UI loader, and then both steps run, with the UI
        // step posted to the main thread after startWork returns.
        if (adLoader is MediationUiLoader) {
            TaskExecutor.runOnMainThread {
                runLoaderTask(adLoader, this)
            }
        }
    }

    override fun getValue(key: String): Any? {
        // Values on the unit win over the base request's values for the same key.
        unit?.getValue(key)?.let { return it }
        return super.getValue(key)
    }

    /**
     * Failures are routed by mode. While a signals callback is set, only it is told, and it is
     * then cleared. Otherwise the load callback gets the error, with a loss notice sent first when
     * configured.
     */
    override fun onLoadFailed(error: AdError) {
        val signalCallback = signalCallbackRef.reference?.get() as SignalsCallback?
        if (signalCallback != null) {
            super.onLoadFailed(error)
            setSignalCallback(null)
            try {
                signalCallback.onSignalsFailed(error)
            } catch (e: Throwable) {
                Log.println(
                    Log.ERROR,
                    "CAS.AI",
                    "$logTag: Signal failure" + Throwables.describe(e, StringBuilder(": "))
                )
            }
            return
        }

        super.onLoadFailed(error)
        // A failure arriving after the callback is gone only releases the main adapter's queue
        // slot.
        val callback = getCallback() ?: run {
            Log.println(
                Log.ERROR, "CAS.AI", "$logTag: Ad load failure after request completed"
            )
            notifyMainAdapter(null)
            return
        }

        // Error code 8 keeps the callback attached, so a later result for this request still
        // reaches it. Every other code detaches it.
        if (error.code != 8) {
            setCallback(null)
        }

        val lossUrl = getParameter("cas_loss_url")
        if (lossUrl != null) {
            val lossUrlString = lossUrl.toString()
            // The loss URL is fired only when it still does not contain the literal
            // ${AUCTION_LOSS} text. The HTTP task reports back to this request as its listener.
            if (!lossUrlString.contains("\${AUCTION_LOSS}")) {
                if (SdkSettings.debugMode) {
                    Log.println(
                        Log.VERBOSE, "CAS.AI", "$logTag: Loss notice on load content failed"
                    )
                }
                val requestBuilder = HttpRequests.withDefaults(Request.Builder().url(lossUrlString))
                HttpTask(requestBuilder, this).run()
            }
        }

        val sourceUnit = unit
        try {
            // For error 10 from a unit on a network other than 33, and whose name does not start
            // with Core, the message gains the network's display name, for example "Name: Format
            // not implemented".
            if (sourceUnit != null &&
                error.code == 10 &&
                sourceUnit.network.id != 33 &&
                !sourceUnit.unitName.startsWith("Core")
            ) {
                val description = sourceUnit.network.displayName
                callback.onAdFailed(
                    this, AdError(
                        error.code, "$description: ${error.message}"
                    )
                )
                return
            }

            callback.onAdFailed(this, error)
        } catch (e: Throwable) {
            Log.println(
                Log.ERROR,
                "CAS.AI",
                "$logTag: Load failure" + Throwables.describe(e, StringBuilder(": "))
            )
        }
    }

    /**
     * Finishes a successful load. The ad goes to parent when one is given, otherwise to this
     * request. With no callback the ad is destroyed, because nothing else would own it.
     */
    fun onContentLoaded(parent: MediationAdRequest?, ad: MediationAd) {
        cancelTimeout()
        applySourceInfo(ad)

        val callback = getCallback() ?: run {
            val sourceName = if (ad.sourceId == 32) ad.sourceName else AdNetwork.nameOf(ad.sourceId)
            Log.println(
                Log.ERROR,
                "CAS.AI",
                "$logTag > $sourceName: Ad loaded after request completed. Ad destroying cause request callback not set."
            )
            try {
                ad.destroy()
            } catch (e: Throwable) {
                Log.println(
                    Log.ERROR,
                    "CAS.AI",
                    "$logTag: On Destroy" + Throwables.describe(e, StringBuilder(": "))
                )
            }
            return
        }

        // A creative id from the cas_bid_crid parameter is used only when the ad has none of its
        // own.
        val crid = getParameter("cas_bid_crid") as? String
        if (crid != null) {
            if (ad.creativeId == null) {
                ad.creativeId = crid
            }
        }

        synchronized(lock) {
            val params = parameters
            if (params != null && params.isNotEmpty()) {
                // Existing extras get every request parameter added. The lock keeps parameters
                // from changing during the loop.
                ad.extras?.let { extras ->
                    for ((key, value) in params) {
                        extras.put(key, value)
                    }
                }
            }
            val sourceUnit = unit
            // Extras are built only for non-bid ads that still have none after the merge. If the
            // ad came from the unit's own network they carry the unit name, otherwise the name
            // Lost and the ad's own network.
            if (sourceUnit != null &&
                ad.extras == null &&
                ad !is MediationBidAd
            ) {
                val param =
                    if (params != null && params.isNotEmpty()) HashMap(params) else null
                if (sourceUnit.network.id == ad.sourceId) {
                    ad.extras = SourceAdExtras(
                        param, sourceUnit.unitName, "cas", sourceUnit.network
                    )
                } else {
                    ad.extras = SourceAdExtras(
                        param,
                        "Lost",
                        "cas",
                        NetworkInfo.forId(ad.sourceId)
                    )
                }
            }
        }

        // Ads with no price and a revenuePrecision other than 0 take the request's expected price.
        // Precision becomes 2 without a bid response and 1 with one. Bid ads keep their own
        // values.
        if (ad.costPerMille == 0.0 &&
            ad.revenuePrecision != 0 &&
            ad !is MediationBidAd
        ) {
            ad.costPerMille = costPerMille
            ad.revenuePrecision =
                if (bidResponse == null) 2 else 1
        }

        if (SdkSettings.debugMode) {
            val sourceName = if (ad.sourceId == 32) ad.sourceName else AdNetwork.nameOf(ad.sourceId)
            Log.println(
                Log.DEBUG,
                "CAS.AI",
                "$logTag > $sourceName: ${if (ad is MediationBidAd) "Bid " else "Content loaded "}\$${ServiceLocator.priceFormat.format(ad.costPerMille)} [${elapsedMillis()} ms]"
            )
        }

        // The callback is cleared before delivery, so any later load or failure for this request
        // is not reported to it.
        setCallback(null)
        callback.onAdLoaded(parent ?: this, ad)
    }

    /**
     * Sets the callback and starts loading on a chosen thread. A missing adapter fails at once. A
     * main-adapter request whose ContentLoadCallback is waiting for main-adapter init is instead
     * restarted through initAdapter on a later task.
     */
    fun loadWithCallback(callback: AdLoadCallback) {
        setCallback(callback)

        val adapter = this.adapter ?: run {
            onLoadFailed(ExceptionAdError("Not set required info to load ad", Error()))
            return
        }

        if (adapter is MainAdAdapter && callback is ContentLoadCallback && callback.waitingMainAdapter) {
            if (SdkSettings.debugMode) {
                Log.println(
                    Log.VERBOSE, "CAS.AI",
                    callback.logTag + ": Restart load process after Main adapter initialized"
                )
            }
            TaskExecutor.post {
                restartLoadAfterInit(callback, adapter, this)
            }
            return
        }

        val adapterLoader = Runnable {
            loadAdSafely(this, adapter)
        }

        val config = adapter.config
        val loadingFormat = format
        // Config in_ui_load is a bit mask tested against the format flag, and it defaults to the
        // flag for network 10. For example, with flag 4, a value of 6 gives 6 and 4 = 4, so the
        // load runs on the main thread. A value of 0 runs it in the background.
        if ((config.getInt(
                "in_ui_load", if (config.networkId == 10) loadingFormat.flag else 0
            ) and loadingFormat.flag) == loadingFormat.flag
        ) {
            TaskExecutor.runOnMainThread(adapterLoader)
        } else {
            TaskExecutor.runInBackground(adapterLoader)
        }
    }

    override fun onFailure(error: AdError) {
        onLoadFailed(error)
    }

    /**
     * Entry point for a fresh load. The unit id lookup and adapter start in initAdapter come
     * before any loader is created.
     */
    override fun startLoad(callback: AdLoadCallback) {
        setCallback(callback)
        initAdapter()
    }

    /**
     * Cancels the timeout first, so the scheduled timeout cannot report a failure after signals
     * arrive. The callback is cleared before it is invoked.
     */
    override fun onSuccess(signalsData: String) {
        cancelTimeout()
        val signalCallback = signalCallbackRef.reference?.get() as SignalsCallback?
        if (signalCallback != null) {
            setSignalCallback(null)
            if (SdkSettings.debugMode) {
                Log.println(
                    Log.DEBUG,
                    "CAS.AI",
                    "$logTag: Signals [${elapsedMillis()} ms]: $signalsData"
                )
            }
            try {
                signalCallback.onSignalsReady(signalsData)
            } catch (e: Throwable) {
                Log.println(
                    Log.ERROR,
                    "CAS.AI",
                    "$logTag: Signal success" + Throwables.describe(
                        e, StringBuilder(": ")
                    )
                )
            }
            return
        }
        Log.println(
            Log.WARN,
            "CAS.AI",
            "$logTag: Collect signals success but callback is not set"
        )
    }

    /**
     * Reloads with the callback still attached. If it was collected, the request ends by releasing
     * the main adapter's queue slot.
     */
    override fun restartLoad() {
        val callback = getCallback() ?: run {
            Log.println(
                Log.ERROR,
                "CAS.AI",
                "$logTag: Callback lost due loading process"
            )
            notifyMainAdapter(null)
            return
        }

        loadWithCallback(callback)
    }

    /**
     * Repeats whatever this request was doing: signals while a signals callback is pending,
     * otherwise a content load.
     */
    override fun collectOrLoad() {
        val signalCallback = signalCallbackRef.reference?.get() as SignalsCallback?
        if (signalCallback != null) {
            requestSignals(signalCallback)
        } else {
            restartLoad()
        }
    }

    override fun getBidResponse(): String? = bidResponse

    /**
     * Built on each read, so it reflects the current callback and adapter, for example "Banner >
     * (Adapter not set)" before resolution.
     */
    override val logTag: String
        get() = buildString {
            append(getCallback()?.logTag ?: format.label)
            append(" > ")
            append(adapter?.logTag ?: "(Adapter not set)")
        }

    /**
     * The base implementation accepts any request. Subclasses may narrow this.
     */
    open fun canRequest(request: ContentAdRequest): Boolean = true

    override fun getFormat(): AdFormat = format

    companion object {
        @JvmStatic
        private fun runLoaderTask(loader: MediationUiLoader, request: ContentAdRequest) {
            try {
                loader.loadOnUi(request)
            } catch (e: ActivityNotFoundException) {
                request.onLoadFailed(AdError(0, "Required context (Activity) not found"))
            } catch (e: Throwable) {
                request.onLoadFailed(ExceptionAdError("Loader UI exception", e))
            }
        }

        @JvmStatic
        private fun restartLoadAfterInit(
            callback: ContentLoadCallback,
            adapter: MainAdAdapter,
            request: ContentAdRequest
        ) {
            callback.onMainAdapterReady(adapter)
            request.setCallback(callback)
            request.initAdapter()
        }

        @JvmStatic
        private fun collectSignalsTask(
            request: ContentAdRequest,
            adapter: MediationAdapter,
            callback: SignalsCallback
        ) {
            request.startSignalCollection(adapter, callback)
        }

        @JvmStatic
        private fun loadAdSafely(request: ContentAdRequest, adapter: MediationAdapter) {
            try {
                request.loadAdapter(adapter, null)
            } catch (e: Throwable) {
                request.onLoadFailed(ExceptionAdError("Load source ad failed", e))
            }
        }
    }
}
