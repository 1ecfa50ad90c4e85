/*
 * Exposes the account screen's state as observable values the fragment binds to, plus refresh() to
 * reload them.
 */
package com.ixroren.ui.account

import com.ixroren.api.struct.AccountBalance
import com.ixroren.core.model.balance.Balance
import com.ixroren.utils.Option
import com.ixroren.utils.RxVal

interface MyAccountViewModel {
  val balanceIsUpdating: RxVal<Boolean>
  val balance: RxVal<Option<Balance>>
  val callerId: RxVal<Option<String>>
  val userName: RxVal<String>
  val plans: RxVal<List<AccountBalance.Plan>>
  fun refresh()
}
