package com.velvovik.internal.content

import ads.AdError

/** An internal failure (code 0) that [throwable] caused. */
internal class ExceptionAdError(message: String, val throwable: Throwable) : AdError(0, message)
