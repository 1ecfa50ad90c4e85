/*
 * Wraps a no-argument function as a Runnable that calls it once per run().
 */
package com.ixroren.utils.Futures

internal class FuturesRunnable0(private val function: () -> Unit) : Runnable {
    override fun run() = function.invoke()
}
