package com.ixroren.utils.concurrent

import java.util.concurrent.ExecutionException

/** The error [future] failed with; an AssertionError when it succeeded. */
fun failureOf(future: ListenableFuture<*>): Throwable =
        try {
            // Blocks until the future completes, so a future that never completes hangs the test.
            future.get()
            throw AssertionError("The future was expected to fail")
        } catch (e: ExecutionException) {
            e.cause!!
        }
