package com.velvovik.internal.services

import com.velvovik.internal.main.MainAdAdapter

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

internal object ServiceLocator {
    /** The main adapters by casId; each one registers itself when it is made. */
    val mainAdapters = ConcurrentHashMap<String, MainAdAdapter>()

    /** Formats a CPM for log lines; a new one each time, as a DecimalFormat is not thread-safe. */
    val priceFormat: DecimalFormat get() = DecimalFormat("0.000", DecimalFormatSymbols(Locale.US))

    fun findMainAdapter(casId: String): MainAdAdapter? = mainAdapters[casId]
}
