package com.ixroren.ui

import com.ixroren.android.KekuFragment
import com.ixroren.ui.account.MyAccountViewModel
import com.ixroren.ui.contacts.ContactsListViewModel
import com.ixroren.ui.messages.SMSDialogListViewModel
import com.ixroren.ui.recents.RecentCallsViewModel
import com.ixroren.ui.signup.model.SignUpViewModel

/**
 * Creates the view models of the screens.
 */
interface ViewModelFactory {
    val signUpViewModel: SignUpViewModel
    val myAccountViewModel: MyAccountViewModel
    /**
     * Takes the fragment, unlike the other view models, which need no argument.
     */
    fun getContactsListViewModel(fragment: KekuFragment): ContactsListViewModel
    val recentCallsViewModel: RecentCallsViewModel
    fun getSMSDialogsViewModel(): SMSDialogListViewModel
}
