package settings

object SdkSettings {
    /** Debug log lines are printed only when this is on. */
    @Volatile
    var debugMode = false
}
