/*
 * Declares a single callback that receives the current call, or null when there is none.
 */
package com.ixroren.core.model.calls

import com.ixroren.core.calls.Call

interface CallHandler {

    fun handle(currentCall: Call?)
}
