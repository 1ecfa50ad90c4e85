/*
 * Reports either a result or a failure, each with the bound object, which may be null.
 */
package com.ixroren.utils.Futures

interface BoundCallback<in A : Any, in T> {
    fun onSuccess(boundObject: A?, result: T)
    fun onFailure(boundObject: A?, failure: Throwable)
}
