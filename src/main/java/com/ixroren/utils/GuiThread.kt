/*
 * Exposes the main looper's thread, plus an executor and an RxJava scheduler built on that looper.
 * Also gives a check for whether the current code is running on that thread.
 */
@file:JvmName("GuiThread")
package com.ixroren.utils

import android.os.Looper
import com.ixroren.infra.logger
import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

@JvmField val guiThread: Thread = Looper.getMainLooper().thread
val guiThreadExecutor: LooperExecutor = LooperExecutor(Looper.getMainLooper())
val guiThreadScheduler: Scheduler = Schedulers.from(guiThreadExecutor)
private val logger by logger("ASSERT")

fun isGuiThread() :Boolean {
    return Thread.currentThread() === guiThread
}

/**
 * Only logs a warning and lets execution continue. A fresh AssertionError is created here so its
 * stack trace points at the calling code.
 */
fun assertGuiThread() {
    if (!isGuiThread()){
        logger.warn("Operation is not running on Gui thread! {}", AssertionError())
    }
}
