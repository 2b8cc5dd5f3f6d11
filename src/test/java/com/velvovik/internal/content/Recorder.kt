/*
 * Stores the last request plus its ad or error for Robolectric tests, and polls them from the test
 * thread while the shadowed main Looper runs posted work.
 */
package com.velvovik.internal.content

import android.os.Looper

import ads.AdError
import com.velvovik.mediation.api.AdLoadCallback
import com.velvovik.mediation.core.MediationAd
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdRequest

import org.robolectric.Shadows.shadowOf

/** An AdLoadCallback that keeps what it is told; [await] runs the main Looper until a result. */
class Recorder(override val logTag: String = "Test") : AdLoadCallback {
    /**
     * Volatile, so writes made by a callback on another thread are seen by the polling loop in
     * await.
     */
    @Volatile var request: MediationAdRequest? = null
    @Volatile var ad: MediationAd? = null
    @Volatile var error: AdError? = null

    override fun onLoaderCreated(request: MediationAdRequest, loader: MediationAdLoader?) {}

    override fun onAdLoaded(request: MediationAdRequest, ad: MediationAd) {
        this.request = request
        this.ad = ad
    }

    override fun onAdFailed(request: MediationAdRequest, error: AdError) {
        this.request = request
        this.error = error
    }

    /**
     * Returns itself whether the condition held or 5000 ms passed, so callers must check the
     * fields, which stay null on timeout.
     */
    fun await(done: () -> Boolean = { ad != null || error != null }): Recorder {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // The pause lets work on other threads call back between idles.
            Thread.sleep(2)
        }
        return this
    }
}
