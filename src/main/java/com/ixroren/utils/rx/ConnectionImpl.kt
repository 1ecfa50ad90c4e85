/*
 * Base for connections whose current value starts as None. Subclasses supply connect and
 * disconnect as futures, and call onDropped to reset current to None.
 */
package com.ixroren.utils.rx

import com.ixroren.utils.None
import com.ixroren.utils.Option
import com.ixroren.utils.RxVar
import com.ixroren.utils.concurrent.ListenableFuture

abstract class ConnectionImpl<T : Any> : Connection<T> {

    override val current = RxVar<Option<T>>(None)

    protected fun onDropped() {
        current.value = None
    }

    protected abstract fun performConnect(): ListenableFuture<T>
    protected abstract fun performDisconnect(): ListenableFuture<Unit>
}
