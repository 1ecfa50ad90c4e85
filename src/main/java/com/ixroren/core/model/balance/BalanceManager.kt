/*
 * Fetches the account balance from the API and publishes it as an observable Option, which stays
 * None until the first successful response. Each updateBalance call wraps its request with
 * balanceUpdateHandler, which drives balanceIsUpdating. Readers see only read-only RxVal views of
 * the two writable fields.
 */
package com.ixroren.core.model.balance

import com.ixroren.api.http.KekuApiClient
import com.ixroren.api.http.request.v2.user.GetAccountBalance
import com.ixroren.infra.createLogger
import com.ixroren.ui.utils.RefreshHandler
import com.ixroren.utils.Futures.displayRefreshProgress
import com.ixroren.utils.Futures.onSuccess
import com.ixroren.utils.None
import com.ixroren.utils.Option
import com.ixroren.utils.RxVal
import com.ixroren.utils.RxVar

class BalanceManager(
        private val kekuApiClient: KekuApiClient
) {
    private val currentBalanceImpl = RxVar<Option<Balance>>(None)
    private val balanceIsUpdatingImpl = RxVar(false)
    /**
     * Owns the writable flag that is exposed read-only as balanceIsUpdating; no other code here
     * writes it.
     */
    private val balanceUpdateHandler = RefreshHandler(balanceIsUpdatingImpl)

    val currentBalance: RxVal<Option<Balance>>
        get() = currentBalanceImpl
    val balanceIsUpdating: RxVal<Boolean>
        get() = balanceIsUpdatingImpl

    fun updateBalance() {
        log.debug("Updating balance... current balance value: {}", currentBalance.value)
        val future = kekuApiClient.execute(GetAccountBalance()).displayRefreshProgress(balanceUpdateHandler)
        // Only a successful response updates currentBalance; a failed request leaves the previous
        // value in place.
        future.onSuccess { accountBalance ->
            val balance = Balance(accountBalance.credit, accountBalance.getTotalBonusAmount(), accountBalance.plans)

            log.debug("Balance updated. New balance: {}", balance)

            currentBalanceImpl.value = Option.fromNullable(balance)
        }
    }

    private val log by lazy { createLogger(BalanceManager::class.java) }
}
