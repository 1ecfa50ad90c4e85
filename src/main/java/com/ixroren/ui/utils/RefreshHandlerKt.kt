/*
 * Brackets an operation with a refresh start and finish, and still finishes when the operation
 * throws.
 */
@file:JvmName("RefreshHandlerKt")

package com.ixroren.ui.utils

inline fun <T> RefreshHandler.runRefreshOperation(refreshOperation: () -> T): T {
    refreshStarted()
    try {
        return refreshOperation()
    } finally {
        refreshFinished()
    }
}
