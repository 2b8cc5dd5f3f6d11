package com.velvovik.internal.content

import com.velvovik.mediation.core.MediationReloadableRequest

import java.util.concurrent.ConcurrentHashMap

/**
 * The config of one network's adapter. Its settings ("in_ui_load", "in_ui_signals", "uniq_mrec")
 * are the parameters that the requests started on it put in.
 */
class SourceConfig(val networkId: Int) {
    private val settings = ConcurrentHashMap<String, Any>()

    /** The unit that the adapter serves, set by the first request that reaches it. */
    @Volatile
    var unit: AdUnit? = null

    fun getInt(key: String, default: Int): Int = settings[key]?.toString()?.toIntOrNull() ?: default

    /** The parameters that [request] of app [casId] starts with on this source. */
    fun prepare(casId: String, request: MediationReloadableRequest): Parameters = Parameters(request)

    inner class Parameters(private val request: MediationReloadableRequest) {
        fun putParameter(key: String, value: Any) {
            settings[key] = value
        }

        /** The request goes on from here. */
        fun start() = request.collectOrLoad()
    }
}
