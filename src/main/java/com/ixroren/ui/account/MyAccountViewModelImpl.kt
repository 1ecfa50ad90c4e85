/*
 * Holds the account screen's state as reactive values. The user name and caller ID are stored
 * here, while the balance, plans and updating flag are read through the balance manager. refresh()
 * updates the caller ID and asks for a new balance on every call. It requests the profile only the
 * first time it runs.
 */
package com.ixroren.ui.account

import com.ixroren.utils.map
import android.content.Context

import com.ixroren.KekuApplication
import com.ixroren.api.http.request.v1.contact.GetProfile
import com.ixroren.api.struct.AccountBalance
import com.ixroren.core.Keku
import com.ixroren.core.model.balance.Balance
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.utils.None
import com.ixroren.utils.Option
import com.ixroren.utils.RxVal
import com.ixroren.utils.RxVar
import com.ixroren.utils.Some
import com.ixroren.utils.getOrElse
import com.ixroren.utils.mapValue
import com.ixroren.utils.Futures.addBoundGuiCallback

import org.Keku.R

class MyAccountViewModelImpl(private val context: Context, keku: Keku) : MyAccountViewModel {

    private val apiClient = keku.apiClient
    private val balanceManager = keku.balanceManager

    /**
     * Set before the request is sent, so no second profile request is made, whether the first is
     * still pending or has finished.
     */
    private var isUsernameUpdated = false

    /**
     * Starts as the default user string and keeps it until a profile with both names arrives.
     */
    override val userName: RxVar<String> = RxVar(context.getString(R.string.keku_user))
    override val callerId: RxVar<Option<String>> = RxVar(None)
    override val balance: RxVal<Option<Balance>> get() = balanceManager.currentBalance
    /**
     * Empty when no balance is known, so the plan list can fall back to its placeholder row.
     */
    override val plans: RxVal<List<AccountBalance.Plan>> get() = balance.mapValue { it.nullable?.plans ?: emptyList() }
    override val balanceIsUpdating: RxVal<Boolean> get() = balanceManager.balanceIsUpdating

    override fun refresh() {
        refreshUsername()
        refreshCallerId()
        refreshBalance()
    }

    private fun refreshUsername() {
        if (!isUsernameUpdated) {
            isUsernameUpdated = true
            // The callback only runs while this view model is still reachable
            apiClient.execute(GetProfile()).addBoundGuiCallback(this) { _, profile ->
                userName.value = if (profile.firstName.isNullOrBlank() || profile.lastName.isNullOrBlank()) {
                    // Falls back when either the first or the last name is null or blank. A full
                    // name needs both parts.
                    context.getString(R.string.keku_user)
                } else {
                    "${profile.firstName} ${profile.lastName}"
                }
            }
        }
    }

    fun refreshBalance() {
        balanceManager.updateBalance()
    }

    private fun refreshCallerId() {
        // Reads the settings through the application-wide keku, not the constructor's one. If
        // PhoneNumber.parse succeeds, its pretty form is shown; otherwise the stored text is shown
        // as is. No stored caller ID gives None.
        callerId.value = KekuApplication.keku.userSettings.callerId?.let { workingValue ->
            Some(PhoneNumber.parse(workingValue).map { it.prettyString }.getOrElse(workingValue))
        } ?: None
    }
}
