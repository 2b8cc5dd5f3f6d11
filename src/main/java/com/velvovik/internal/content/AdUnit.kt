package com.velvovik.internal.content

import com.velvovik.internal.mediation.NetworkInfo

/** A network's unit: its name and its values (unit ids under keys such as "banner_id"). */
class AdUnit(val network: NetworkInfo, val unitName: String, private val values: Map<String, Any> = emptyMap()) {
    fun getValue(key: String): Any? = values[key]
}
