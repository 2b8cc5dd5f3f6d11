package com.velvovik.mediation.core

/** An ad that a loader reports: where it came from, its price and its extras. */
abstract class MediationAd {
    var unitId = ""
    var sourceId = 0
    var sourceName: String? = null
    var extras: MutableMap<String, Any>? = null
    var creativeId: String? = null
    var costPerMille = 0.0

    /** 0 when [costPerMille] is the ad's own exact price; otherwise it is an estimate. */
    var revenuePrecision = 2

    abstract fun destroy()
}

/** An ad won by a bid: it keeps its own price and extras. */
abstract class MediationBidAd : MediationAd()
