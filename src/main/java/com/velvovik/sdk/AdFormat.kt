package com.velvovik.sdk

/**
 * The ad formats in index order. [key] starts their unit id keys ("banner_id"), and [flag] is the
 * format's bit in the "in_ui_load" mask.
 */
enum class AdFormat(val key: String, val label: String) {
    BANNER("banner", "Banner"),
    INTERSTITIAL("inter", "Interstitial"),
    REWARDED("reward", "Rewarded"),
    APP_OPEN("appopen", "AppOpen"),
    NATIVE("native", "Native"),
    MEDIUM_RECTANGLE("mrec", "MREC"),
    ADAPTIVE_BANNER("adaptive", "AdaptiveBanner");

    val index: Int get() = ordinal

    val flag: Int get() = 1 shl ordinal

    val isBanner: Boolean get() = this == BANNER || this == MEDIUM_RECTANGLE || this == ADAPTIVE_BANNER
}
