package ads

/**
 * Why an ad did not load or its signals were not collected. Codes seen here: 0 an internal failure,
 * 7 no adapter for the network, 8 a timeout, 10 a missing setting such as a unit id.
 */
open class AdError(val code: Int, val message: String? = null)
