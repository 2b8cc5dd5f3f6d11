package com.velvovik.sdk.base

import android.os.Handler
import android.os.Looper

import java.util.concurrent.Executors

/** Runs tasks on the main thread, through one Handler of the main Looper, or in the background. */
object TaskExecutor {
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private val background = Executors.newCachedThreadPool()

    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    /** Runs [task] now on the main thread, or posts it there from another thread. */
    fun runOnMainThread(task: Runnable) {
        if (isMainThread()) task.run() else handler.post(task)
    }

    fun runInBackground(task: Runnable) = background.execute(task)

    /** Runs [task] on the main thread later, even when called there. */
    fun post(task: Runnable) {
        handler.post(task)
    }

    fun schedule(delayMillis: Long, task: Runnable) {
        handler.postDelayed(task, delayMillis)
    }

    /** Drops [task] wherever it waits to run on the main thread. */
    fun cancel(task: Runnable) = handler.removeCallbacks(task)
}
