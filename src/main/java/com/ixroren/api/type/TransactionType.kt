/*
 * Maps numeric transaction type codes to transaction kinds, logging and returning UNKNOWN for any
 * code it does not list.
 */
package com.ixroren.api.type

import com.ixroren.ui.utils.log

enum class TransactionType {
    CREDIT_CARD_CHARGE,
    CREDIT_CARD_REFUND,
    BONUS_CREDIT,
    CASH_PREPAID,
    GIFT_BONUS_DEBIT,
    GIFT_BONUS_CREDIT,
    GIFT_DEBIT,
    GIFT_CREDIT,
    PAYPAL_CHARGE,
    PAYPAL_REFUND,
    /**
     * UNKNOWN has no code of its own; fromInt returns it only as the fallback.
     */
    UNKNOWN;

    companion object {
        fun fromInt(type: Int): TransactionType
                = when(type) {
            0 -> CREDIT_CARD_CHARGE
            1 -> CREDIT_CARD_REFUND
            2 -> BONUS_CREDIT
            3 -> CASH_PREPAID
            4 -> GIFT_BONUS_DEBIT
            5 -> GIFT_BONUS_CREDIT
            6 -> GIFT_DEBIT
            7 -> GIFT_CREDIT
            // Codes jump from 7 to 10, so 8 and 9, like negatives, fall to UNKNOWN.
            10 -> PAYPAL_CHARGE
            11 -> PAYPAL_REFUND
            else -> {
                log.error("Unknown transaction type = {}", type)
                UNKNOWN
            }
        }
    }
}
