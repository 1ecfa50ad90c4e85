/*
 * Each createLogger and logger overload resolves an SLF4J logger by name through
 * LoggerFactory.getLogger, and the logger variants wrap that lookup in a lazy delegate so it runs
 * on first use.
 */
@file:JvmName("Logger")

package com.ixroren.infra

import com.crashlytics.android.Crashlytics
import com.ixroren.ui.utils.log
import io.fabric.sdk.android.Fabric
import kotlin.reflect.KClass
import org.slf4j.Logger
import org.slf4j.LoggerFactory

fun createLogger(name: String): Logger =
        LoggerFactory.getLogger(name)

inline fun <reified T> createLogger() =
        createLogger(T::class.java)

fun createLogger(loggerOwner: Any) =
        createLogger(loggerOwner.javaClass)

fun createLogger(clazz: Class<*>) =
        createLogger(clazz.name)

inline fun <reified T> logger() =
        lazy { createLogger<T>() }

fun logger(name: String) =
        lazy { createLogger(name) }

fun logger(clazz: KClass<out Any>) =
        lazy { LoggerFactory.getLogger(clazz.java) }

fun Any.logger() =
        lazy { createLogger(this.javaClass) }

/**
 * While Fabric is initialized, only the message is logged locally and the throwable goes to
 * Crashlytics; otherwise the full stack trace is logged as an error.
 */
fun logNonFatalException(exception: Throwable) {
        if (Fabric.isInitialized()) {
                log.warn(exception.message)
                Crashlytics.logException(exception)
        } else log.error("Non fatal error: ", exception)
}
