/*
 * Extension helpers around ListenableFuture: factories for completed, failed, cancelled or RxJava
 * Single values; chaining operators such as map, flatMap, zip, flatten and recover; and callback
 * registration. Many helpers reach a GUI object (activity, refresh handler or progress dialog)
 * only through a weak reference and deliver on guiThreadExecutor, so a pending future does not
 * keep that object alive. The Gui variants skip work or cancel once the object is gone, while the
 * Ref variants pass null on. The inline callback helpers turn a null success result into a
 * NullPointerException on the failure path, or log it through log where no failure handler exists.
 */
@file:JvmName("Futures")

package com.ixroren.utils.Futures

import android.app.ProgressDialog
import android.content.Context
import com.ixroren.infra.logger
import com.ixroren.ui.utils.RefreshHandler
import com.ixroren.ui.utils.dismissIfSafe
import com.ixroren.ui.utils.showIfSafe
import com.ixroren.utils.None
import com.ixroren.utils.Option
import com.ixroren.utils.RxVar
import com.ixroren.utils.Try
import com.ixroren.utils.assertGuiThread
import com.ixroren.utils.concurrent.DirectExecutor
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.concurrent.ListenableFuture.Callback
import com.ixroren.utils.concurrent.Promise
import com.ixroren.utils.guiThreadExecutor
import com.ixroren.utils.toOption
import com.ixroren.utils.weakRef
import io.reactivex.Single
import org.Keku.R
import java.lang.ref.WeakReference
import java.util.concurrent.Executor

/**
 * Shared logger for the single-handler helpers below, which report failures and null results here
 * because they have no failure handler.
 */
val log by logger("Futures")

/**
 * Adapts an RxJava Single into a ListenableFuture through ListenableFuture.fromSingle.
 */
fun <T> create(rxSingle: Single<T>): ListenableFuture<T> = ListenableFuture.fromSingle(rxSingle)

fun <T> completedFuture(value: T): ListenableFuture<T> = ListenableFuture.completed(value)

fun <T> failedFuture(failure: Throwable): ListenableFuture<T> = ListenableFuture.failed(failure)

fun <T> cancelledFuture(): ListenableFuture<T> = ListenableFuture.cancelled()

/**
 * Combines a list of futures into one future of the list of their results via allAsList;
 * toFutureList below does the same.
 */
fun <T> List<ListenableFuture<T>>.foldToSingleFuture(): ListenableFuture<List<T>> = ListenableFuture.allAsList(this)

/**
 * Promise source for the recover helpers, which complete it from their callbacks and return its
 * future instead of the receiver.
 */
fun <T> promise(): Promise<T> = Promise.get()

// Results are delivered on the GUI thread; the bound object is passed as null once it has been collected.
fun <A : Any, T> addBoundGuiCallback(future: ListenableFuture<T>, boundObject: A,
                                     callback: BoundCallback<A, T>) {
    // The callback captures only the weak reference, so a future that stays pending does not keep
    // the bound object alive.
    val boundObjectRef = boundObject.weakRef()
    future.addCallback(object : Callback<T> {
        // The result is force-unwrapped with !!, so this overload expects a non-null success
        // value.
        override fun onSuccess(result: T?) = callback.onSuccess(boundObjectRef.get(), result!!)

        override fun onFailure(error: Throwable) = callback.onFailure(boundObjectRef.get(), error)
    }, guiThreadExecutor)
}

/**
 * Runs listener on the GUI thread with the bound object as receiver when the future completes; if
 * the object has already been collected, nothing runs.
 */
inline fun <A : Any, T> ListenableFuture<T>.addBoundGuiListener(gui: A, crossinline listener: A.() -> Unit) {
    val boundObjectRef = gui.weakRef()
    addListener(Runnable { boundObjectRef.get()?.apply(listener) }, guiThreadExecutor)
}

/**
 * Unlike the interface-based overload above, neither handler runs once the bound object is gone,
 * and a null success result becomes a NullPointerException passed to onFailure.
 */
inline fun <reified T, A : Any> ListenableFuture<T>.addBoundGuiCallback(activity: A,
                                                                        crossinline onSuccess: (A, T) -> Unit,
                                                                        crossinline onFailure: (A, Throwable) -> Unit) {
    val activityRef = activity.weakRef()
    addCallback(object : Callback<T> {
        override fun onSuccess(result: T?) {
            if (result == null) {
                val failure = NullPointerException("Non-null result expected, but result was null")
                activityRef.get()?.let { onFailure(it, failure) }
            } else {
                activityRef.get()?.let { onSuccess(it, result) }
            }
        }

        override fun onFailure(error: Throwable) {
            activityRef.get()?.let { onFailure(it, error) }
        }
    }, guiThreadExecutor)
}


// Unlike the Gui variants, the callbacks also run after the bound object has been collected.
inline fun <reified T, A : Any> ListenableFuture<T>.addBoundRefCallback(activity: A,
                                                                        crossinline onSuccess: (A?, T) -> Unit,
                                                                        crossinline onFailure: (A?, Throwable) -> Unit) {
    // The result of activityRef.get() is forwarded as is, so both handlers must cope with a null
    // object.
    val activityRef = activity.weakRef()
    addCallback(object : Callback<T> {
        override fun onSuccess(result: T?) {
            if (result == null) {
                val failure = NullPointerException("Non-null result expected, but result was null")
                onFailure(activityRef.get(), failure)
            } else {
                onSuccess(activityRef.get(), result)
            }
        }

        override fun onFailure(error: Throwable) {
            onFailure(activityRef.get(), error)
        }
    }, guiThreadExecutor)
}

/**
 * Calls refreshStarted at once on the calling thread and refreshFinished on the GUI thread when
 * the future completes; the handler is held weakly and the same future is returned for chaining.
 */
fun <T : Any> ListenableFuture<T>.displayRefreshProgress(refreshHandler: RefreshHandler): ListenableFuture<T> {
    val refreshHandlerRef = WeakReference(refreshHandler)
    refreshHandler.refreshStarted()
    addListener(Runnable { refreshHandlerRef.get()?.refreshFinished() }, guiThreadExecutor)
    return this
}

/**
 * Shows a non-cancelable, indeterminate dialog with the loading message until the future
 * completes, then returns the same future.
 */
fun <T : Any> ListenableFuture<T>.displayProgressWithDialog(context: Context): ListenableFuture<T> {
    return displayProgressWithDialog(context) {
        isIndeterminate = true
        setCancelable(false)
    }
}

fun <T : Any> ListenableFuture<T>.showIndeterminateProgressDialog(dialog: ProgressDialog,
                                                                  callback: ProgressDialogCallback<T>) {
    // The dialog is shown synchronously, so this must run on the GUI thread; the callback itself
    // is later delivered through guiThreadExecutor.
    assertGuiThread()
    dialog.isIndeterminate = true
    dialog.setCancelable(false)
    dialog.showIfSafe()
    // The proxy holds the dialog weakly, so callback is skipped if the dialog has been collected
    // before the future completes.
    this.addCallback(progressDialogCallbackProxy(dialog, callback), guiThreadExecutor)
}

/**
 * Dismisses the dialog on both success and failure; the two property settings are applied again by
 * the overload it calls.
 */
fun <T : Any> ListenableFuture<T>.showIndeterminateProgressDialog(dialog: ProgressDialog) {
    dialog.isIndeterminate = true
    dialog.setCancelable(false)
    showIndeterminateProgressDialog(dialog, object : ProgressDialogCallback<T> {
        override fun onSuccess(dialog: ProgressDialog, result: T?) = dialog.dismissIfSafe()
        override fun onFailure(dialog: ProgressDialog, failure: Throwable) = dialog.dismissIfSafe()
    })
}

/**
 * If the bound object has been collected when this future succeeds, map is not called and the
 * async step yields cancelledFuture() instead of a mapped value.
 */
inline fun <T : Any, A : Any, reified R> ListenableFuture<T>.mapWithBoundGui(activity: A,
                                                                                     crossinline map: (A, T) -> R): ListenableFuture<R> {
    val activityRef = activity.weakRef()
    return this.mapAsync(guiThreadExecutor) {
        val gui = activityRef.get()
        if (gui == null) cancelledFuture() else completedFuture(map(gui, it))
    }
}

/**
 * Like mapWithBoundGui, but map always runs on the GUI thread and receives null when the object is
 * gone, instead of the chain being cancelled.
 */
inline private fun <T : Any, A : Any, R> ListenableFuture<T>.mapWithBoundRef(activity: A, crossinline map: (A?, T) -> R): ListenableFuture<R> {
    val activityRef = activity.weakRef()
    return this.map(guiThreadExecutor) { map(activityRef.get(), it) }
}


/**
 * Chains function through mapAsync with no executor argument, unlike the overload below that takes
 * one.
 */
infix fun <T : Any, R : Any> ListenableFuture<T>.flatMap(function: (T) -> ListenableFuture<R>): ListenableFuture<R> {
    return this.mapAsync { t -> function.invoke(t) }
}

inline fun <T, R> ListenableFuture<T>.flatMap(executor: Executor, crossinline function: (T) -> ListenableFuture<R>): ListenableFuture<R> {
    return this.mapAsync(executor, { t -> function(t) })
}

/**
 * Async form of mapWithBoundGui: map returns a future, and a collected bound object yields
 * cancelledFuture() in its place.
 */
inline fun <T : Any, A : Any, R : Any> ListenableFuture<T>.flatMapWithBoundGui(activity: A,
                                                                                       crossinline map: (A, T) -> ListenableFuture<R>): ListenableFuture<R> {
    val activityRef = activity.weakRef()
    return this.mapAsync(guiThreadExecutor) {
        when (val gui = activityRef.get()) {
            null -> cancelledFuture()
            else -> map(gui, it)
        }
    }
}

/**
 * Passes the possibly-null bound object to map on the GUI thread rather than cancelling.
 */
inline private fun <T : Any, A : Any, R : Any> ListenableFuture<T>.flatMapWithBoundRef(activity: A,
                                                                                       crossinline map: (A?, T) -> ListenableFuture<R>): ListenableFuture<R> {
    val activityRef = activity.weakRef()
    return this.mapAsync(guiThreadExecutor) { map(activityRef.get(), it) }
}

/**
 * Registers function to run when the future completes, through DirectExecutor unless another
 * executor is given.
 */
@Suppress("NAME_SHADOWING")
private fun <R> ListenableFuture<R>.finally(executor: Executor = DirectExecutor, function: () -> Unit) {
    this.addListener(Runnable(function), executor)
}

/**
 * Wraps two lambdas into a Callback run through DirectExecutor; a null success result is turned
 * into a NullPointerException for onFailure, so onSuccess only sees non-null values.
 */
inline fun <reified R> ListenableFuture<R>.addCallback(crossinline onSuccess: (R) -> Unit,
                                                       crossinline onFailure: (Throwable) -> Unit): ListenableFuture<R> {
    this.addCallback(object : Callback<R> {
        override fun onFailure(error: Throwable) = onFailure(error)

        override fun onSuccess(result: R?) {
            if (result == null) {
                val failure = NullPointerException("Non-null result expected, but result was null")
                onFailure(failure)
            } else {
                onSuccess(result)
            }
        }
    }, DirectExecutor)
    return this
}

/**
 * Same null-to-failure mapping as the overload above, but delivered through the given executor.
 */
inline fun <reified R> ListenableFuture<R>.addCallback(crossinline onSuccess: (R) -> Unit,
                                                       crossinline onFailure: (Throwable) -> Unit,
                                                       executor: Executor): ListenableFuture<R> {
    this.addCallback(object : Callback<R> {
        override fun onFailure(error: Throwable) = onFailure(error)

        override fun onSuccess(result: R?) {
            if (result == null) {
                val failure = NullPointerException("Non-null result expected, but result was null")
                onFailure(failure)
            } else {
                onSuccess(result)
            }
        }
    }, executor)
    return this
}

/**
 * Waits for this future, then maps other's result into a pair: a receiver resolving to 1 and other
 * resolving to "a" gives 1 to "a"; other is only mapped after this future succeeds.
 */
inline fun <T, U> ListenableFuture<T>.zip(other: ListenableFuture<U>): ListenableFuture<Pair<T, U>> {
    return mapAsync { t -> other.map { u -> t to u } }
}

/**
 * Returns a new future: a non-null success passes through, while a failure or null result is
 * replaced by recovery's value. Try captures recovery's outcome, including a throw, and the
 * promise is completed from it.
 */
inline fun <reified T> ListenableFuture<T>.recover(crossinline recovery: (Throwable) -> T): ListenableFuture<T> {
    val promise = promise<T>()
    this.addCallback(object : Callback<T> {
        override fun onFailure(error: Throwable) {
            promise.complete(Try { recovery(error) })
        }

        override fun onSuccess(result: T?) {
            if (result == null) {
                val failure = NullPointerException("Non-null result expected, but result was null")
                promise.complete(Try { recovery(failure) })
            } else {
                promise.complete(result)
            }

        }
    }, DirectExecutor)
    return promise.future
}

/**
 * Like recover, but recovery returns a future that completes the promise, and recovery is called
 * directly, without Try.
 */
inline fun <reified T> ListenableFuture<T>.recoverAsync(
        crossinline recovery: (Throwable) -> ListenableFuture<T>
): ListenableFuture<T> {
    val promise = promise<T>()
    this.addCallback(object : Callback<T> {
        override fun onFailure(error: Throwable) {
            promise.complete(recovery(error))
        }

        override fun onSuccess(result: T?) {
            if (result == null) {
                val failure = NullPointerException("Non-null result expected, but result was null")
                promise.complete(recovery(failure))
            } else {
                promise.complete(result)
            }
        }
    }, DirectExecutor)
    return promise.future
}

/**
 * Same as foldToSingleFuture.
 */
fun <T> List<ListenableFuture<T>>.toFutureList(): ListenableFuture<List<T>> {
    return ListenableFuture.allAsList(this)
}


/**
 * Same steps as recover through DirectExecutor; the overload further down takes the executor as a
 * parameter.
 */
inline fun <reified T> ListenableFuture<T>.recoverWith(crossinline recovery: (Throwable) -> T): ListenableFuture<T> {
    val promise = promise<T>()
    this.addCallback(object : Callback<T> {
        override fun onFailure(error: Throwable) {
            promise.complete(Try { recovery(error) })
        }

        override fun onSuccess(result: T?) {
            if (result == null) {
                val failure = NullPointerException("Non-null result expected, but result was null")
                promise.complete(Try { recovery(failure) })
            } else {
                promise.complete(result)
            }
        }
    }, DirectExecutor)
    return promise.future
}

/**
 * Sets the loading message before dialogSetup, so the setup may change it, then shows the dialog
 * through showIndeterminateProgressDialog, which also forces indeterminate and non-cancelable.
 */
private inline fun <T : Any> ListenableFuture<T>.displayProgressWithDialog(context: Context,
                                                                           dialogSetup: ProgressDialog.() -> Unit): ListenableFuture<T> {
    val dialog = ProgressDialog(context)
    dialog.setMessage(context.getString(R.string.loading_dots))
    dialog.dialogSetup()
    showIndeterminateProgressDialog(dialog)
    return this
}

/**
 * recoverWith with the callback, and so recovery, run on the given executor.
 */
inline fun <reified T> ListenableFuture<T>.recoverWith(crossinline recovery: (Throwable) -> T, executor: Executor): ListenableFuture<T> {
    val promise = promise<T>()
    this.addCallback(object : Callback<T> {
        override fun onFailure(error: Throwable) {
            promise.complete(Try { recovery(error) })
        }

        override fun onSuccess(result: T?) {
            if (result == null) {
                val failure = NullPointerException("Non-null result expected, but result was null")
                promise.complete(Try { recovery(failure) })
            } else {
                promise.complete(result)
            }
        }
    }, executor)
    return promise.future
}


/**
 * Adapts a ProgressDialogCallback into a plain Callback that fetches the dialog from a weak
 * reference; once the dialog is gone, both paths return Unit without calling callback.
 */
fun <T : Any?> progressDialogCallbackProxy(progressDialog: ProgressDialog,
                                           callback: ProgressDialogCallback<T>): Callback<T> {
    val dialogRef = WeakReference(progressDialog)
    return object : Callback<T> {
        override fun onSuccess(result: T?) = dialogRef.get()?.let { callback.onSuccess(it, result) } ?: Unit
        override fun onFailure(error: Throwable) = dialogRef.get()?.let { callback.onFailure(it, error) } ?: Unit
    }
}

/**
 * Single-handler form: failures and null results are only logged, and only while the bound object
 * is still reachable; once it is gone, nothing runs.
 */
inline fun <reified T, A : Any> ListenableFuture<T>.addBoundGuiCallback(activity: A,
                                                                        crossinline onSuccess: (A, T) -> Unit) {
    val activityRef = activity.weakRef()
    this.addCallback(object : Callback<T> {
        override fun onSuccess(result: T?) {
            activityRef.get()?.also { activity ->
                when (result) {
                    null -> log.error("Failure: ",
                                      NullPointerException("Non-null result expected, but result was null"))
                    else -> onSuccess(activity, result)
                }
            }
        }

        override fun onFailure(error: Throwable) {
            activityRef.get()?.also { log.error("Failure: ", error) }
        }
    }, guiThreadExecutor)
}

/**
 * Logs failures and null results whether or not the object is still alive, and passes a
 * possibly-null object to onSuccess.
 */
inline fun <reified T, A : Any> ListenableFuture<T>.addBoundRefCallback(activity: A,
                                                                        crossinline onSuccess: (A?, T) -> Unit) {
    val activityRef = activity.weakRef()
    this.addCallback(object : Callback<T> {
        override fun onSuccess(result: T?) {
            when (result) {
                null -> log.error("Failure: ",
                                  NullPointerException("Non-null result expected, but result was null"))
                else -> onSuccess(activityRef.get(), result)
            }
        }

        override fun onFailure(error: Throwable) {
            log.error("Failure: ", error)
        }
    }, guiThreadExecutor)
}

/**
 * A non-null result becomes result.toOption(), while a null result or any failure sets None, so a
 * failure clears the value target held. Runs through DirectExecutor rather than the GUI executor.
 */
inline fun <reified T> ListenableFuture<T>.into(target: RxVar<Option<T>>): Unit {
    this.addCallback(object : Callback<T> {
        override fun onSuccess(result: T?) {
            when (result) {
                null -> target.value = None
                else -> target.value = result.toOption()
            }
        }

        override fun onFailure(error: Throwable) { target.value = None }
    }, DirectExecutor)
    return
}


/**
 * Success-only registration: failures and null results go to log instead of a handler; returns the
 * same future.
 */
inline fun <reified R> ListenableFuture<R>.addCallback(
        crossinline onSuccess: (R) -> Unit): ListenableFuture<R> {
    this.addCallback(object : Callback<R> {
        override fun onSuccess(result: R?) {
            when (result) {
                null -> log.error("Failure: ",
                                  NullPointerException("Non-null result expected, but result was null"))
                else -> onSuccess(result)
            }
        }

        override fun onFailure(error: Throwable) {
            log.error("Failure: ", error)
        }
    }, DirectExecutor)
    return this
}

/**
 * Alias of the success-only addCallback above.
 */
inline fun <reified R> ListenableFuture<R>.onSuccess(crossinline onSuccess: (R) -> Unit): ListenableFuture<R> = addCallback(onSuccess)

/**
 * Failure-only registration: a non-null success is ignored, while a null success reaches onFailure
 * as a NullPointerException.
 */
inline fun <reified R> ListenableFuture<R>.onFailure(
        crossinline onFailure: (Throwable) -> Unit): ListenableFuture<R> {
    this.addCallback(object : Callback<R> {
        override fun onSuccess(result: R?) {
            when (result) {
                null -> onFailure(NullPointerException("Non-null result expected, but result was null"))
                else -> {
                }
            }

        }

        override fun onFailure(error: Throwable) = onFailure(error)
    }, DirectExecutor)
    return this
}

/**
 * Unwraps a nested future by returning the inner future itself from the async mapping.
 */
fun <T> ListenableFuture<ListenableFuture<T>>.flatten(): ListenableFuture<T> {
    return this.mapAsync { it }
}

/**
 * Drops the bound object before calling onSuccess; this resolves to the single-handler
 * addBoundGuiCallback, so failures are only logged and nothing runs once boundObject is collected.
 */
inline fun <reified T, A : Any> ListenableFuture<T>.successGuiFx(boundObject: A, crossinline onSuccess: (T) -> Unit) =
        addBoundGuiCallback(boundObject) { _, result -> onSuccess(result) }
