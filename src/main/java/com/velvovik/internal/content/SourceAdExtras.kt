package com.velvovik.internal.content

import com.velvovik.internal.mediation.NetworkInfo

/** A loaded ad's extras: the request's parameters, and the unit, mediation and network it came from. */
internal class SourceAdExtras(
    params: Map<String, Any>?,
    val unitName: String,
    val mediation: String,
    val network: NetworkInfo
) : HashMap<String, Any>(params ?: emptyMap())
