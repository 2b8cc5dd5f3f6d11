package com.velvovik.internal

import java.lang.ref.WeakReference

/** Holds a weak reference that another thread may replace. */
class WeakHolder(@Volatile var reference: WeakReference<*>?)
