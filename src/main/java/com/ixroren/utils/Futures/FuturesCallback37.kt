/*
 * Writes a future's outcome into one of two RxVar holders: success stores result.toOption() in
 * valueTarget, while a null result or a failure sets target to None.
 */
package com.ixroren.utils.Futures

import com.ixroren.utils.None
import com.ixroren.utils.RxVar
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.toOption

class FuturesCallback37<T: Any>(private val target: RxVar<Any>, private val valueTarget: RxVar<Any>) : ListenableFuture.Callback<T?> {
    override fun onSuccess(result: T?) {
        if (result == null) {
            target.value = None
        } else {
            valueTarget.value = result.toOption()
        }
    }

    /**
     * The error itself is dropped, so the None on target is the only record that the future
     * failed.
     */
    override fun onFailure(error: Throwable) {
        target.value = None
    }
}
