package com.velvovik.internal.mediation

import ads.AdNetwork
import com.velvovik.mediation.core.MediationAdapter

import java.util.ServiceLoader
import java.util.concurrent.ConcurrentHashMap

/**
 * One ad network. Its adapter is outside code: it is found once among the MediationAdapter
 * services on the class path (META-INF/services) by its config's network id.
 */
class NetworkInfo private constructor(val id: Int) {
    private var adapter: MediationAdapter? = null

    val displayName: String get() = AdNetwork.nameOf(id)

    fun sourceName(): String = displayName

    /** The network's adapter, or UnavailableAdapter when none is present; made once when [create]. */
    @Synchronized
    fun getAdapter(create: Boolean): MediationAdapter? {
        if (adapter == null && create) {
            adapter = ServiceLoader.load(MediationAdapter::class.java, MediationAdapter::class.java.classLoader)
                .firstOrNull { it.config.networkId == id } ?: UnavailableAdapter
        }
        return adapter
    }

    companion object {
        private val networks = ConcurrentHashMap<Int, NetworkInfo>()

        fun forId(id: Int): NetworkInfo = networks.getOrPut(id) { NetworkInfo(id) }
    }
}
