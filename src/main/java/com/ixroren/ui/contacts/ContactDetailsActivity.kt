/*
 * Shows one address-book contact, picked by the ContactId passed in as the activity's input, and
 * keeps the screen in step with that contact as it changes. onCreate wires the list adapter's
 * email and phone click streams and binds the watched contact on the GUI scheduler. Each emitted
 * contact re-renders the title, avatar, number list, favourite star and the call/invite button,
 * and an empty value closes the screen. The call/invite button chooses between a network error
 * dialog, a direct call, a prompt to add details, or an invite flow by email dialog or by SMS
 * carrying a fetched link. The edit menu item opens the address-book editor, and its result
 * triggers a fresh render from the current watched value.
 */
package com.ixroren.ui.contacts

import com.ixroren.utils.guiThreadScheduler
import com.ixroren.utils.guiThreadExecutor
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.annotation.DrawableRes
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.ixroren.KekuApplication
import com.ixroren.android.ActivityWithContract
import com.ixroren.android.AppCompatKekuActivity
import com.ixroren.android.tracking.MainScreenTab
import com.ixroren.api.http.request.v2.user.GetInvitationLink
import com.ixroren.api.type.KekuUserId
import com.ixroren.core.model.type.ContactId
import com.ixroren.service.NetworkConnectivityListener
import com.ixroren.service.db.addressbook.Contact
import com.ixroren.settings.Settings
import com.ixroren.ui.Dialogs
import com.ixroren.ui.ImageLoadingParameters
import com.ixroren.ui.call.CallActivity
import com.ixroren.ui.call.prompt.CallSelectorKekuPromptDialogFragment
import com.ixroren.ui.invite.InviteDialogFragment
import com.ixroren.ui.utils.castRequiredViewOrThrow
import com.ixroren.ui.utils.disableWhile
import com.ixroren.ui.utils.enableHomeAsUp
import com.ixroren.ui.utils.showIfSafe
import com.ixroren.utils.ContractObject
import com.ixroren.utils.IntentDataContract
import com.ixroren.utils.None
import com.ixroren.utils.Some
import com.ixroren.utils.Futures.displayProgressWithDialog
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.intent.sms.SmsContent
import com.ixroren.utils.intent.sms.SmsIntentBuilder
import com.ixroren.utils.weakRef

import org.Keku.R

class ContactDetailsActivity : ActivityWithContract<ContactId, Unit>() {

    /**
     * Input is a ContactId carried in the intent bundle through ContactId.bundleCodec; the
     * activity returns no data (Unit).
     */
    companion object Contract : ContractObject<ContactId, Unit, ContactDetailsActivity>(
            ContactDetailsActivity::class
    ) {
        /** Request code for the edit contact activity.  */
        private const val EDIT_ACTIVITY = 10051

        override fun getInputCodec() = IntentDataContract.fromBundleCodec(ContactId.bundleCodec)
        override fun getOutputCodec() = IntentDataContract.forUnit

        @JvmStatic
        fun startIntent(context: Context, contact: Contact) = Contract.startIntent(context, contact.id)
    }

    override val contract get() = Contract

    internal val contactsManager by lazy { KekuApplication.keku.contactsManager }
    /**
     * Lazy, so input is first read when onCreate binds the watcher; the watcher yields Some or
     * None for this id.
     */
    private val contact by lazy { contactsManager.watchById(input) }
    /**
     * One adapter lives for the whole activity; renderContact replaces its contact on each
     * emission.
     */
    private val adapter = ContactNumbersAdapter()
    private val contactDetailsListView by AppCompatKekuActivity.ViewHolder(this, R.id.contact_details_list_view, RecyclerView::class)
            .also { registerViewHolder(it) }
    private val toolbar by AppCompatKekuActivity.ViewHolder(this, R.id.main_collapsing, CollapsingToolbarLayout::class)
            .also { registerViewHolder(it) }
    private val contactPhoneView by AppCompatKekuActivity.ViewHolder(this, R.id.contact_photo_ro, ImageView::class)
            .also { registerViewHolder(it) }
    private val switchFavouriteButton by AppCompatKekuActivity.ViewHolder(this, R.id.favorite_icon, FloatingActionButton::class)
            .also { registerViewHolder(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.enableHomeAsUp()
        setContentView(R.layout.contactdetail)
        // The list uses a vertical LinearLayoutManager; a RecyclerView without a layout manager
        // lays out no rows.
        contactDetailsListView.layoutManager = LinearLayoutManager(this)
        contactDetailsListView.adapter = adapter
        contactDetailsListView.visibility = View.VISIBLE
        // Email row clicks open a mail composer and phone row clicks open the call selector
        // dialog.
        adapter.onEmailClicked.uiSubscribe(this::emailElementClick)
        adapter.onPhoneNumberClicked.uiSubscribe(this::phoneElementClick)
        // Bound on the GUI thread scheduler, so rendering touches views safely; None means the
        // watcher has no contact for this id, and the screen closes.
        contact.uiBind(guiThreadScheduler) { option ->
            when (option) {
                is Some -> renderContact(option.value)
                is None -> finish()
            }
        }
    }

    private fun renderContact(contact: Contact) {
        // kekuContact is true only when a stored id exists and equals this contact's id, which
        // hides the call/invite button.
        val settings = Settings(this)
        val kekuId = settings.idOfKeKuContactInAddressBook
        val kekuContact = kekuId != null && contact.id == kekuId
        toolbar.title = contact.name
        adapter.contact = contact
        // The avatar is loaded from the contact id's uri with the shared contact-details image
        // parameters.
        Glide.with(contactPhoneView)
                .load(contact.id.uri)
                .apply(ImageLoadingParameters.contactDetailsAvatar)
                .into(contactPhoneView)

        setInviteOrFreeCallButton(contact, kekuContact)

        // Favourite state is read from the manager on each render, and the click listener is
        // rebound so a toggle uses the latest contact.
        val isFavourite = contactsManager.favourites.contains(contact.id)
        renderFavorite(isFavourite)
        switchFavouriteButton.setOnClickListener { switchFavorite(contact) }
    }

    private fun emailElementClick(email: String) {
        log.debug("Email click, email = {}", email)
        // SENDTO with a mailto uri built from the clicked address.
        val intent = Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", email, null))
        startActivity(intent)

    }

    private fun phoneElementClick(phoneNumber: String) {
        // The selected number and the Contacts tab are passed to the call selector dialog.
        val dialog = CallSelectorKekuPromptDialogFragment.newInstance(phoneNumber, MainScreenTab.Contacts)
        dialog.show(supportFragmentManager, dialog.tag)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Whatever the request or result code, the screen re-renders from the watcher's current
        // value, or finishes if it holds no contact.
        contact.value.nullable?.let {
            renderContact(it)
        } ?: finish()
    }

    private fun setInviteOrFreeCallButton(contact: Contact, kekuContact: Boolean) {
        val inviteToFreeOrFreeCallBttn = castRequiredViewOrThrow(
                R.id.contact_invite_or_free_call_bttn,
                findViewById(R.id.contact_invite_or_free_call_bttn),
                Button::class
        )
        when {
            kekuContact -> {
                // INVISIBLE hides the button but keeps its layout space.
                inviteToFreeOrFreeCallBttn.visibility = View.INVISIBLE
            }
            else -> {
                inviteToFreeOrFreeCallBttn.text = applicationContext.getString(R.string.free_keku_call)
                if (!KekuApplication.keku.callsManager.isConnected()) {
                    // Dimmed when the calls manager is not connected, but the click listener is
                    // still set.
                    inviteToFreeOrFreeCallBttn.alpha = 0.3f
                }
                inviteToFreeOrFreeCallBttn.setOnClickListener {
                    it.disableWhile {
                        val contactId = contact.id
                        val userIdWitContact = contactsManager.kekuUsers[contactId]
                        // Checks run in order. Offline always shows the internet error, even for a
                        // known user. A contact with a known user id starts a call. One with
                        // neither phones nor emails gets a prompt to add details. Any other
                        // contact gets the invite dialog.
                        when {
                            !NetworkConnectivityListener.isNetworkConnectedNow -> Dialogs.showInternetErrorDialog(this)
                            userIdWitContact != null -> startFreeKekuCall(contact, userIdWitContact)
                            contact.phoneNumbers.isEmpty() && contact.emails.isEmpty() -> {
                                val msg = applicationContext.getString(R.string.please_add_email_phone_then_try)
                                Dialogs.showMessageDialog(this, msg)
                            }
                            else -> showInviteDialog(contact)
                        }
                    }
                }
            }
        }
    }

    internal fun startFreeKekuCall(contact: Contact, userIdWitContact: KekuUserId) {
        // The call starts with the user id's raw string and a true flag.
        CallActivity.start(this, contact, userIdWitContact.rawString, true)
    }

    internal fun showInviteDialog(contact: Contact) {
        AlertDialog.Builder(this)
                .setTitle(R.string.invite_to_keku)
                .setMessage(R.string.want_free_calls)
                .setPositiveButton(R.string.ok) { _, _ ->
                    if (contact.emails.isEmpty()) {
                        // With no emails, an invitation link is fetched and sent by SMS, with a
                        // progress dialog shown while the request is pending.
                        val future = KekuApplication.keku.apiClient
                                .execute(GetInvitationLink())
                                .displayProgressWithDialog(this)
                        // The activity is held weakly so the pending request does not leak it
                        val activityRef = weakRef(this)
                        // Callbacks run on guiThreadExecutor, so shareBySMS starts its activity
                        // from the UI thread.
                        future.addCallback(object : ListenableFuture.Callback<Any?> {
                            override fun onSuccess(result: Any?) {
                                // Any result that is not a GetInvitationLink.Result, null
                                // included, goes to onFailure and so uses the fallback link.
                                if (result is GetInvitationLink.Result) {
                                    val contactPhones = contact.phoneNumbers
                                    activityRef.get()?.shareBySMS(contactPhones, result.url)
                                } else {
                                    onFailure(NullPointerException("Non-null result expected, but result was null"))
                                }
                            }

                            // A failed request still sends the SMS, with a fixed link; if the
                            // activity has been collected, nothing is sent.
                            override fun onFailure(error: Throwable) {
                                val contactPhones = contact.phoneNumbers
                                activityRef.get()?.shareBySMS(contactPhones, "https://www.invite-link.example")
                            }
                        }, guiThreadExecutor)
                    } else {
                        // Contacts with at least one email get the invite fragment with both their
                        // emails and their phone numbers.
                        InviteDialogFragment(contact.emails, contact.phoneNumbers)
                                .show(supportFragmentManager, "invite_dialog")
                    }
                }.setNegativeButton(R.string.cancel) { dialog, _ ->
                    dialog.dismiss()
                }.showIfSafe()
    }

    internal fun shareBySMS(contactPhones: List<String>, link: String) {
        // The link is placed into the invite_send_template string, addressed to all of the
        // contact's phone numbers.
        val content = SmsContent(contactPhones, getString(R.string.invite_send_template, link))
        val sms = SmsIntentBuilder.build(
                applicationContext,
                content,
                getString(R.string.tell_a_friend)
        )
        // This assignment replaces any flags the builder set instead of adding to them.
        sms.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(sms)
    }

    private fun switchFavorite(contact: Contact) {
        val contactId = contact.id

        // isFavourite holds the state after the toggle: a contact already in favourites gets false
        // and is removed.
        val isFavourite = !contactsManager.favourites.contains(contactId)

        if (isFavourite) {
            contactsManager.favourites.add(contactId)
        } else {
            contactsManager.favourites.remove(contactId)
        }

        // Only the star icon is refreshed; the rest of the screen is not re-rendered.
        renderFavorite(isFavourite)
    }

    private fun renderFavorite(isFavourite: Boolean) {
        switchFavouriteButton.setImageResource(isFavouriteIcon(isFavourite))
    }

    @DrawableRes
    private fun isFavouriteIcon(isFavourite: Boolean) = if (isFavourite) {
        R.drawable.ic_star_yellow
    } else {
        R.drawable.ic_star_white
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.edit_menu, menu)
        // Returning true makes the inflated edit menu visible.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // A snapshot of the watched value at click time; null closes the screen instead of opening
        // the editor.
        val currentContact = contact.value.nullable
        when (item.itemId) {
            R.id.menu_edit_contact -> {
                when {
                    currentContact == null -> {
                        log.error("Contact is missing")
                        finish()
                    }
                    else -> {
                        val editIntent = KekuApplication.keku.addressBook.intents.editContact(currentContact)
                        startActivityForResult(editIntent, EDIT_ACTIVITY)
                    }
                }
            }
            else -> log.error("Unknown menu item [{}]", item)
        }
        // Returns false for every item, the handled edit item included.
        return false
    }
}
