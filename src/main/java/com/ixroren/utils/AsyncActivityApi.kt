/*
 * Turns startActivityForResult into a call that returns a future. Each launch gets a fresh request
 * code and a pending promise stored under that code. The host's result and destroy callbacks then
 * settle those promises: onActivityResult looks a promise up by code, removes it, and completes or
 * cancels it, and onDestroy cancels whatever is still pending. The deprecated overload maps the
 * raw result through an IntentDataContract.
 */
package com.ixroren.utils

import android.app.Activity
import android.content.Intent
import android.util.SparseArray
import com.ixroren.utils.Futures.promise
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.concurrent.Promise
import org.slf4j.Logger
import java.util.concurrent.atomic.AtomicInteger

interface AsyncActivityApi {
    companion object {
        interface Callbacks {
            fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
            fun onDestroy()
        }

        interface Delegate :
            AsyncActivityApi,
            Callbacks

        operator fun invoke(
            activity: Activity,
        ): Delegate =
            Impl(activity)

        class Impl(
            private val activity: Activity,
        ) : Delegate {
            private val log: Logger by lazy {
                com.ixroren.infra.createLogger(AsyncActivityApi::class.java)
            }
            // Codes start at 10001 and grow by one per launch, so the first two launches use 10001
            // and 10002.
            private val nextRequestCode = AtomicInteger(10001)
            // Promises still waiting for a result, keyed by request code; an entry lives from
            // launch until its result arrives or onDestroy runs.
            private val pendingResults: SparseArray<Promise<ActivityResult>> = SparseArray()

            override fun startActivityForResult(intent: Intent): ListenableFuture<ActivityResult> {
                val requestCode = nextRequestCode.getAndIncrement()
                val promise = promise<ActivityResult>()
                // Registered before the launch so that a result for this code can find its
                // promise.
                pendingResults.put(requestCode, promise)
                activity.startActivityForResult(intent, requestCode)
                return promise.future
            }

            override fun onDestroy() {
                for (i in 0 until pendingResults.size()) {
                    pendingResults.valueAt(i)?.cancel()
                }
                pendingResults.clear()
            }

            // A code with no pending entry is only logged. For example, a RESULT_OK for 10002
            // completes that promise with the data and drops its entry.
            override fun onActivityResult(
                requestCode: Int,
                resultCode: Int,
                data: Intent?,
            ) {
                (pendingResults[requestCode]).also {
                    log.debug("For request code {} we found pending result: {}", requestCode, it)
                    if (it != null) {
                        pendingResults.remove(requestCode)
                        when (resultCode) {
                            Activity.RESULT_OK -> it.complete(ActivityResult(data))
                            Activity.RESULT_CANCELED -> it.cancel()
                            else -> TODO("Custom result types are not supported. Result type was: $resultCode")
                        }
                    }
                }
            }
        }
    }

    fun startActivityForResult(intent: Intent): ListenableFuture<ActivityResult>

    @kotlin.Deprecated(
        "not safe, since it's easy to use wrong, " +
            "use startActivityForResult(Intent, I, ActivityContract<I, O>) instead",
    )
    fun <R> startActivityForResult(
        intent: Intent,
        contract: IntentDataContract<R>,
    ): ListenableFuture<R> {
        return startActivityForResult(intent).map { (data) ->
            contract.decodeData(data!!)
        }
    }
}
