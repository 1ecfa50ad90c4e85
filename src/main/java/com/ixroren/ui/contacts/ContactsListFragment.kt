/*
 * Hosts the contacts tab. It binds the view model's contact list to a ContactsListAdapter, and
 * binds the view model's state to which of the loading, no-permission, empty-message or list views
 * is visible. A spinner picks the contacts kind and the toolbar search view sets the view model's
 * filter, so both controls feed the view model rather than the adapter. Tapping a row remembers
 * the scroll position and opens the contact details screen. The options menu also offers adding a
 * new contact, and each resume may ask the address book to add the Keku contact.
 */
package com.ixroren.ui.contacts

import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView

import com.ixroren.KekuApplication
import com.ixroren.service.db.addressbook.Contact
import com.ixroren.ui.UiContext
import com.ixroren.ui.contacts.ContactsListViewModel.State
import com.ixroren.ui.main.MainTab
import com.ixroren.ui.main.MainTabFragment
import com.ixroren.ui.utils.findRequiredViewById
import com.ixroren.ui.utils.observeQueryChanges
import com.ixroren.ui.utils.setVisible
import com.ixroren.utils.permissons.Permission
import com.ixroren.utils.permissons.PermissionRequest

import org.Keku.R

class ContactsListFragment : MainTabFragment(MainTab.Contacts) {
    /**
     * This is created on first access, which happens while onCreateView builds the adapter, so it
     * is fetched once per fragment instance.
     */
    private val viewModel: ContactsListViewModel by lazy { UiContext.viewModelFactory.getContactsListViewModel(this) }

    /**
     * Holds the first visible row, saved when a contact is opened and restored when the view is
     * rebuilt, so coming back from details keeps the list near where it was; it lasts only as long
     * as this fragment instance.
     */
    private var lastListPosition = 0

    private val contactsAccessPermission = PermissionRequest(
        Permission.ContactsAccess,
        failureMessage = R.string.no_contacts_permission_fix,
        useDialogForFailure = true
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call onCreateOptionsMenu is not invoked, so the search and add-contact
        // items would not appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.contactskeku, container, false)
        val contactsListView = rootView.findRequiredViewById(R.id.lvcontacts_keku) as ListView
        val contactsTypeSpinner = rootView.findRequiredViewById(R.id.spinner_nav) as Spinner

        val grantContactsPermissionButton = rootView.findRequiredViewById(R.id.grant_contacts_permission_button) as View
        val noContactsPermissionView = rootView.findRequiredViewById(R.id.no_contacts_permission) as View
        val contactsLoadingView = rootView.findRequiredViewById(R.id.contacts_loading) as View
        val emptyStateTextView = rootView.findRequiredViewById(R.id.text_empty_state) as TextView

        val contactsListAdapter = ContactsListAdapter(viewModel)

        // Each contacts list the view model publishes replaces the adapter's data, and the
        // adapter's setter then refreshes the ListView.
        viewModel.contacts.uiBind(contactsListAdapter::data::set)
        viewModel.state.uiBind { s ->
            log.debug("New state: {}", s)

            contactsLoadingView.setVisible(s == State.Loading)
            noContactsPermissionView.setVisible(s == State.NoPermissions)

            // For example, an EmptyTab state for Favourites hides the loading, permission and list
            // views and shows the no_favorite text.
            val isEmptyState = s is State.EmptyTab
            emptyStateTextView.setVisible(isEmptyState)
            contactsListView.setVisible(s is State.DisplayData)

            if (isEmptyState) {
                // The cast cannot fail here because isEmptyState came from the same type check.
                emptyStateTextView.setText(when ((s as State.EmptyTab).contactsKind) {
                    ContactsKind.All -> R.string.no_contacts
                    ContactsKind.KekuUsers -> R.string.no_keku_users
                    ContactsKind.Favourites -> R.string.no_favorite
                })
            }
        }

        grantContactsPermissionButton.setOnClickListener {
            requestPermission(contactsAccessPermission)
        }

        contactsListView.adapter = contactsListAdapter
        contactsListView.setOnItemClickListener { parent, view, position, id ->
            val contact = contactsListAdapter.getItem(position)
            // Saved before leaving so that the next onCreateView scrolls back to this row.
            lastListPosition = contactsListView.getFirstVisiblePosition()
            goToContactDetail(contact)
        }
        contactsListView.setSelectionFromTop(lastListPosition, 0)

        contactsTypeSpinner.adapter = createContactTypesAdapter()
        contactsTypeSpinner.setSelection(0)
        contactsTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // The spinner index maps straight to a kind, so the order of entries in
                // contacts_array must match ContactsKind.byPosition.
                viewModel.contactsKind = ContactsKind.byPosition(position)
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }

        return rootView
    }

    override fun onResume() {
        super.onResume()
        // The Keku contact is added only when contacts access is granted; the check runs on every
        // resume, so a grant made elsewhere is picked up when the user returns.
        if (permissionsManager.isPermissionGranted(Permission.ContactsAccess))
            KekuApplication.keku.addressBook.addKekuToContactsIfNeeded()
    }

    private fun goToContactDetail(contact: Contact) {
        startActivity(ContactDetailsActivity.Contract.startIntent(context!!, contact))
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.contacts_menu, menu)
        // initialize search view
        val searchItem = menu.findItem(R.id.search)
        // The as? cast yields null when the action view is not a SearchView; in that case search
        // is not set up and only a debug line is logged.
        val searchView = searchItem.actionView as? SearchView
        if (searchView != null) {
            (searchView.findViewById<View>(R.id.search_src_text) as EditText).setTextColor(Color.WHITE)
            (searchView.findViewById<View>(R.id.search_src_text) as EditText).setHintTextColor(Color.WHITE)
            // Each query text emitted by the search view becomes the view model's filter.
            searchView.observeQueryChanges().uiSubscribe { viewModel.filter = it }
            searchView.setSearchableInfo(null)
        } else {
            log.debug("Can't setup searchView")
        }
    }

    private fun createContactTypesAdapter(): ArrayAdapter<CharSequence> {
        // The same layout serves both the closed spinner and its drop-down rows; the entries come
        // from the contacts_array resource.
        val adapter = ArrayAdapter.createFromResource(context!!, R.array.contacts_array, R.layout.contacts_spinner)
        adapter.setDropDownViewResource(R.layout.contacts_spinner)
        return adapter
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_add_contact -> {
                trackEvent(events().tappedAddContact)
                startActivity(KekuApplication.keku.addressBook.intents.addNewContact())
            }

            else -> {
                log.error("Unknown menu item [{}]", item)
                // Unhandled items are logged and passed to the base class, and its result is
                // returned; only the add-contact item returns true here.
                return super.onOptionsItemSelected(item)
            }
        }

        return true
    }
}
