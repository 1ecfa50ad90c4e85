package com.ixroren.ui.settings

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.ixroren.KekuApplication
import com.ixroren.android.AppCompatKekuActivity
import com.ixroren.api.http.request.v1.user.GetRecentTransactions
import com.ixroren.api.struct.Transaction
import com.ixroren.api.type.TransactionStatus
import com.ixroren.api.type.TransactionType
import com.ixroren.ui.Dialogs
import com.ixroren.ui.utils.DateUtils
import com.ixroren.ui.utils.inflateChild
import com.ixroren.ui.utils.setVisible
import com.ixroren.utils.Futures.addBoundGuiCallback
import com.ixroren.utils.Futures.displayProgressWithDialog

import org.Keku.R

/**
 * The account statement: the recent balance movements (GetRecentTransactions), newest first.
 */
class TransactionActivity : AppCompatKekuActivity() {

    private val adapter = TransactionsAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.transactions_activity)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val listView = findViewById<RecyclerView>(R.id.transactions_list_view)
        val emptyView = findViewById<TextView>(R.id.transactions_empty_view)
        listView.layoutManager = LinearLayoutManager(this)
        listView.adapter = adapter

        // The list is requested on every creation, rotation included. Success sorts it newest
        // first by date time, so the server's order does not matter. An empty result shows the
        // empty view and hides the list. On failure both views keep their layout visibility.
        KekuApplication.keku.apiClient.execute(GetRecentTransactions())
            .displayProgressWithDialog(this)
            .addBoundGuiCallback(this,
                onSuccess = { activity, transactions ->
                    activity.adapter.transactions = transactions.sortedByDescending { it.date.toDateTime() }
                    emptyView.setVisible(transactions.isEmpty())
                    listView.setVisible(transactions.isNotEmpty())
                },
                onFailure = { activity, error -> Dialogs.showApiErrorHandlingMessageDialog(activity, error) })
    }

    private class TransactionsAdapter : RecyclerView.Adapter<TransactionsAdapter.ViewHolder>() {
        /**
         * Replacing the list redraws every row.
         */
        var transactions: List<Transaction> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getItemCount() = transactions.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ViewHolder(parent.inflateChild(R.layout.transaction_item))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(transactions[position])

        class ViewHolder(private val root: View) : RecyclerView.ViewHolder(root) {
            private val typeView: TextView = root.findViewById(R.id.transaction_type)
            private val amountView: TextView = root.findViewById(R.id.transaction_amount)
            private val dateView: TextView = root.findViewById(R.id.transaction_date)
            private val statusView: TextView = root.findViewById(R.id.transaction_status)

            fun bind(transaction: Transaction) {
                val context = root.context
                typeView.text = context.getString(typeName(transaction.type))
                amountView.text = transaction.amount.asDollarsString()
                dateView.text = DateUtils.getDisplayDate(context, transaction.date)
                statusView.text = context.getString(statusName(transaction.status))
            }

            // This is a when expression over an enum, so it must be exhaustive. A new
            // TransactionType does not compile until it gets a string.
            private fun typeName(type: TransactionType) = when (type) {
                TransactionType.CREDIT_CARD_CHARGE -> R.string.transaction_credit_card_charge
                TransactionType.CREDIT_CARD_REFUND -> R.string.transaction_credit_card_refund
                TransactionType.BONUS_CREDIT -> R.string.transaction_bonus_credit
                TransactionType.CASH_PREPAID -> R.string.transaction_cash_prepaid
                TransactionType.GIFT_BONUS_DEBIT -> R.string.transaction_gift_bonus_debit
                TransactionType.GIFT_BONUS_CREDIT -> R.string.transaction_gift_bonus_credit
                TransactionType.GIFT_DEBIT -> R.string.transaction_gift_debit
                TransactionType.GIFT_CREDIT -> R.string.transaction_gift_credit
                TransactionType.PAYPAL_CHARGE -> R.string.transaction_paypal_charge
                TransactionType.PAYPAL_REFUND -> R.string.transaction_paypal_refund
                TransactionType.UNKNOWN -> R.string.transaction_unknown
            }

            private fun statusName(status: TransactionStatus) = when (status) {
                TransactionStatus.PENDING -> R.string.transaction_status_pending
                TransactionStatus.APPROVED -> R.string.transaction_status_approved
                TransactionStatus.DECLINED -> R.string.transaction_status_declined
                TransactionStatus.CANCELLED -> R.string.transaction_status_cancelled
                // An unknown status shares the string used for an unknown type.
                TransactionStatus.UNKNOWN -> R.string.transaction_unknown
            }
        }
    }
}
