/*
 * Provides process-wide executors: four fixed thread pools wrapped in AsyncExecutorService for
 * disk, HTTP, SIP and database work, plus one scheduler. Each pool names its threads from a format
 * in which %d is the thread's number.
 */
package com.ixroren.core

import com.ixroren.utils.concurrent.AsyncExecutorService
import com.ixroren.utils.concurrent.ThreadFactoryBuilder

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

object Threads {
    @JvmStatic
    val diskIO = AsyncExecutorService(
        Executors.newFixedThreadPool(
            2, ThreadFactoryBuilder()
                .setNameFormat("Disk IO #%d")
                .setDaemon(true)
                .build()
        )
    )

    @JvmStatic
    val httpIO = AsyncExecutorService(
        Executors.newFixedThreadPool(
            3, ThreadFactoryBuilder()
                .setNameFormat("HTTP #%d")
                .setDaemon(true)
                .build()
        )
    )

    /**
     * This pool has one thread, so SIP tasks run one at a time in the order they were submitted.
     */
    @JvmStatic
    val sip = AsyncExecutorService(
        Executors.newFixedThreadPool(
            1, ThreadFactoryBuilder()
                .setNameFormat("SIP #%d")
                .setDaemon(true)
                .build()
        )
    )

    /**
     * Unlike the others, this thread is not a daemon, so under JVM rules it keeps the process from
     * exiting until the pool is shut down. With one thread, database tasks never overlap.
     */
    @JvmStatic
    val databaseIO = AsyncExecutorService(
        Executors.newFixedThreadPool(
            1, ThreadFactoryBuilder()
                .setNameFormat("Database IO")
                .setDaemon(false)
                .build()
        )
    )

    @JvmStatic
    val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(
        ThreadFactoryBuilder()
            .setNameFormat("Scheduler #%d")
            .setDaemon(true)
            .build()
    )
}
