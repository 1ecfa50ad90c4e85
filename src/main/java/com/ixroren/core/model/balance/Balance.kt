/*
 * Holds one snapshot of the account's credit, bonus total and plans.
 */
package com.ixroren.core.model.balance

import com.ixroren.api.struct.AccountBalance
import com.ixroren.api.type.Dollars

data class Balance(
        val credit: Dollars,
        val bonuses: Dollars,
        val plans: List<AccountBalance.Plan>
)
