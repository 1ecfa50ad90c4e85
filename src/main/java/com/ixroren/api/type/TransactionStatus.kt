/*
 * Maps numeric transaction status codes to statuses, falling back to UNKNOWN.
 */
package com.ixroren.api.type

import com.ixroren.ui.utils.log

enum class TransactionStatus {
    PENDING,
    APPROVED,
    DECLINED,
    CANCELLED,
    UNKNOWN;

    companion object {

        fun fromInt(statusCode: Int): TransactionStatus {
            when (statusCode) {
                 0 -> return PENDING
                 1 -> return APPROVED
                 2 -> return DECLINED
                 // Codes 2 and 3 both mean DECLINED.
                 3 -> return DECLINED
                -3 -> return CANCELLED
            }
            // Reached for any unlisted code, such as 4; it is logged, not thrown.
            log.error("Unknown transaction status = {}", statusCode)
            return UNKNOWN
        }

    }
}
