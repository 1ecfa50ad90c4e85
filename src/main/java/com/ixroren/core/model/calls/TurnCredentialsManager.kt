/*
 * Hands out TURN credentials as futures. It reuses a cached set while that set is still valid and
 * otherwise fetches a new set through the API client. getTurnCredentials checks the cache and
 * falls back to getFreshCredentials. That method shares one in-flight request among callers and
 * clears the request slot once it ends. A successful fetch then replaces the cache.
 * setTurnCredentials seeds the cache directly from a list that is already known.
 */
package com.ixroren.core.model.calls

import com.ixroren.api.http.KekuApiClient
import com.ixroren.api.http.request.GetTurnCredentials
import com.ixroren.api.struct.TurnCredentialsWithTtl
import com.ixroren.utils.Futures.addCallback
import com.ixroren.utils.Futures.completedFuture
import com.ixroren.utils.concurrent.ListenableFuture

class TurnCredentialsManager constructor(private val apiClient: KekuApiClient) : TurnCredentialsProvider {
    private var turnCredentialsWithTtl: TurnCredentialsWithTtl? = null
    private var turnCredentialsGathering: ListenableFuture<TurnCredentialsWithTtl>? = null
    private val turnCredentialsGatheringMonitor = Object()

    override fun getTurnCredentials(): ListenableFuture<TurnCredentialsWithTtl> {
        // getFreshCredentials takes this same monitor again while it is held here, which works
        // because JVM monitors are reentrant.
        synchronized(turnCredentialsGatheringMonitor) {
            val result: ListenableFuture<TurnCredentialsWithTtl>
            // A cached entry counts only while isValid holds; an expired entry is treated as
            // missing and triggers a fetch.
            val credentials = turnCredentialsWithTtl?.takeIf { it.isValid }
            if (credentials != null) {
                result = completedFuture(credentials)
            } else {
                result = getFreshCredentials()
                // Only success updates the cache, so after a failure the next call fetches again.
                result.addCallback(
                    onSuccess = { credentialsWithTtl ->
                        this.turnCredentialsWithTtl = credentialsWithTtl
                    }
                )
            }
            return result
        }
    }

    fun setTurnCredentials(turnCredentials: List<TurnCredentialsWithTtl>) {
        // Of the given entries, only the one with the latest validUntil becomes the cache.
        this.turnCredentialsWithTtl = turnCredentials.maxBy { it.validUntil }
    }

    /**
     * Concurrent callers share one in-flight request, and the slot is cleared once it completes so a
     * later call starts a new fetch.
     */
    private fun getFreshCredentials(): ListenableFuture<TurnCredentialsWithTtl> {
        synchronized(turnCredentialsGatheringMonitor) {
            var result = turnCredentialsGathering
            if (result == null) {
                result = apiClient.execute(GetTurnCredentials())
                turnCredentialsGathering = result
                result.addCallback(
                    onSuccess = {
                        turnCredentialsGathering = null
                    },
                    onFailure = {
                        turnCredentialsGathering = null
                    }
                )
            }
            return result
        }
    }
}
