package com.ixroren.utils.rx

import com.ixroren.utils.Option
import com.ixroren.utils.RxVal

/**
 * Value is None while not connected or after the connection is aborted.
 */
interface Connection<T : Any> {

    // Subscribe for receiving of connection value or notification about aborting connection.
    val current: RxVal<Option<T>>
}
