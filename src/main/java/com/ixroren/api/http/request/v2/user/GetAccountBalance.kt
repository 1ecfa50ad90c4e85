/*
 * Asks the user_v2 controller for the account balance, sending no fields of its own, and parses
 * the reply into an AccountBalance.
 */
package com.ixroren.api.http.request.v2.user

import com.ixroren.api.http.Command
import com.ixroren.api.http.ObjectCommand
import com.ixroren.api.http.impl.Controller
import com.ixroren.api.http.impl.DataPlacement
import com.ixroren.api.struct.AccountBalance

class GetAccountBalance : ObjectCommand<AccountBalance>(AccountBalance::class, DataPlacement.DataObject) {
    override val properties = Command.Properties(Controller.user_v2, "get-account-balance")
}
