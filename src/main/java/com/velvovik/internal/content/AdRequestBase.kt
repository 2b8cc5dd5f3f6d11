package com.velvovik.internal.content

import ads.AdError
import com.velvovik.sdk.base.TaskExecutor

/**
 * What each content request holds: its casId, unit and parameters, and its timing. As a Runnable
 * it is the request's timeout: run when the request has waited too long, it fails with code 8.
 */
internal abstract class AdRequestBase(val casId: String) : Runnable {
    @Volatile
    var unit: AdUnit? = null

    val lock = Any()

    /** The request's parameters (a bid's "cas_loss_url" and "cas_bid_crid" among them), under [lock]. */
    var parameters: MutableMap<String, Any>? = null

    @Volatile
    var startTime = System.currentTimeMillis()

    abstract val logTag: String

    fun elapsedMillis(): Long = System.currentTimeMillis() - startTime

    fun cancelTimeout() = TaskExecutor.cancel(this)

    /** The unit id of a network that needs none of its own. */
    fun getDefaultUnitId(): String = casId

    fun getConfigString(key: String): String? = getValue(key)?.toString()

    open fun getValue(key: String): Any? = getParameter(key)

    fun getParameter(key: String): Any? = synchronized(lock) { parameters?.get(key) }

    open fun onLoadFailed(error: AdError) = cancelTimeout()

    override fun run() = onLoadFailed(AdError(8))
}
