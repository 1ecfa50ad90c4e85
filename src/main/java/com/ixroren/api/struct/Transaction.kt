/*
 * Immutable record of one transaction, holding its amount in Cents, status, type and date, with
 * data-class value equality.
 */
package com.ixroren.api.struct

import com.ixroren.api.type.Cents
import com.ixroren.api.type.KekuDateTime
import com.ixroren.api.type.TransactionStatus
import com.ixroren.api.type.TransactionType

data class Transaction(
        val amount: Cents,
        val status: TransactionStatus,
        val type: TransactionType,
        val date: KekuDateTime
)
