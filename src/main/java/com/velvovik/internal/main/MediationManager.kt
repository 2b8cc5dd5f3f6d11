package com.velvovik.internal.main

import com.velvovik.internal.content.AdUnit
import com.velvovik.internal.content.ContentAdRequest
import com.velvovik.internal.content.ContentRequest
import com.velvovik.internal.mediation.NetworkInfo
import com.velvovik.sdk.AdFormat

internal object MediationManager {
    /** The unit of the main network (33). */
    val mainUnit = AdUnit(NetworkInfo.forId(33), "Main")

    /** When set, MREC requests look their unit ids up under the plain keys, never "...mrec". */
    @Volatile
    var sharedMrecUnits = false

    fun createRequest(format: AdFormat, casId: String): ContentAdRequest = ContentRequest(format, casId)
}
