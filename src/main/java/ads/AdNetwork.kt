package ads

/** The ad networks' names, for log lines. */
object AdNetwork {
    fun nameOf(id: Int): String = if (id == 33) "Main" else "Network $id"
}
