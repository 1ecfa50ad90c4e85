/*
 * Supplies the production view models for the UI through the ViewModelFactory interface. It builds
 * them from the application context and the shared Keku instance, which default to
 * KekuApplication's values. Each property getter and function builds a new instance on every call,
 * so callers that need one instance must keep it.
 */
package com.ixroren.ui

import android.content.Context
import com.ixroren.KekuApplication
import com.ixroren.android.KekuFragment
import com.ixroren.core.Keku
import com.ixroren.ui.account.MyAccountViewModel
import com.ixroren.ui.account.MyAccountViewModelImpl
import com.ixroren.ui.contacts.ContactsListViewModel
import com.ixroren.ui.contacts.ContactsListViewModelImpl
import com.ixroren.ui.messages.SMSDialogListViewModel
import com.ixroren.ui.messages.SMSDialogListViewModelImpl
import com.ixroren.ui.recents.RecentCallsViewModel
import com.ixroren.ui.recents.RecentCallsViewModelImpl
import com.ixroren.ui.signup.model.SignUpViewModel
import com.ixroren.ui.signup.model.SignUpViewModelImpl

/**
 * ProductionViewModelFactory creates view model instances configured for production environment.
 */
internal class ProductionViewModelFactory(
    private val appContext: Context = KekuApplication.context,
    private val keku: Keku = KekuApplication.keku
) : ViewModelFactory {

    /**
     * A custom getter, not a stored value, so each read builds a separate SignUpViewModelImpl.
     */
    override val signUpViewModel: SignUpViewModel
        get() = SignUpViewModelImpl(appContext, keku)

    override val myAccountViewModel: MyAccountViewModel
        get() = MyAccountViewModelImpl(appContext, keku)

    /**
     * Ties the view model to the calling fragment and passes only the contacts manager from Keku.
     */
    override fun getContactsListViewModel(fragment: KekuFragment): ContactsListViewModel =
        ContactsListViewModelImpl(fragment, keku.contactsManager)

    /**
     * Needs only Keku, not the context, and is also rebuilt on each read.
     */
    override val recentCallsViewModel: RecentCallsViewModel
        get() = RecentCallsViewModelImpl(keku)

    override fun getSMSDialogsViewModel(): SMSDialogListViewModel =
        SMSDialogListViewModelImpl(keku)
}
