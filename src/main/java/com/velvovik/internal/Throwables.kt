package com.velvovik.internal

object Throwables {
    /** Appends the throwable's class and message to [out] and returns the text. */
    fun describe(e: Throwable, out: StringBuilder): String {
        out.append(e.javaClass.name)
        e.message?.let { out.append(": ").append(it) }
        return out.toString()
    }
}
