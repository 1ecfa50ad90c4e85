/*
 * Contract for getting TURN credentials asynchronously through a future.
 */
package com.ixroren.core.model.calls

import com.ixroren.utils.concurrent.ListenableFuture

interface TurnCredentialsProvider {

    fun getTurnCredentials(): ListenableFuture<out TurnCredentials>
}
