package com.ixroren.api.http.request.v1.user

import com.ixroren.api.http.Command
import com.ixroren.api.http.ListOfRawRowsCommand
import com.ixroren.api.http.impl.Controller
import com.ixroren.api.struct.Transaction
import com.ixroren.api.type.Cents
import com.ixroren.api.type.KekuDateTime
import com.ixroren.api.type.TransactionStatus
import com.ixroren.api.type.TransactionType

/**
 * The account's recent balance movements (the old KekuApi "recent_orders" request). Each data
 * row is [amount in cents, status code, type code, date].
 */
class GetRecentTransactions : ListOfRawRowsCommand<Transaction>() {

    override val properties = Command.Properties(Controller.user, "recent_orders")

    /**
     * A missing amount becomes zero. Status and type must be JSON numbers, or the cast throws, and
     * a row shorter than four columns throws.
     */
    override fun mapItem(rawData: List<Any>): Transaction = Transaction(
            amount = Cents.fromAny(rawData[0]) ?: Cents.ZERO,
            status = TransactionStatus.fromInt((rawData[1] as Number).toInt()),
            type = TransactionType.fromInt((rawData[2] as Number).toInt()),
            date = KekuDateTime.fromJson(rawData[3].toString())
    )
}
