package com.ixroren.ui.messages

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import com.ixroren.KekuApplication
import com.ixroren.android.ActivityWithContract
import com.ixroren.android.AppCompatKekuActivity
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.ui.Dialogs
import com.ixroren.ui.Navigation
import com.ixroren.utils.ContractObject
import com.ixroren.utils.IntentDataContract
import com.ixroren.utils.concurrent.ListenableFuture

import org.Keku.R

/**
 * Picks the recipient of a new SMS dialog: a typed number or a number of a contact, filtered by
 * what is typed. The picked number is the activity's result.
 */
class NewDialogActivity : ActivityWithContract<Unit, PhoneNumber>() {

    /**
     * The screen takes no input. The number it returns travels through PhoneNumber.bundleCodec and
     * completes the future of pickNumberForNewSmsDialog.
     */
    companion object Contract : ContractObject<Unit, PhoneNumber, NewDialogActivity>(NewDialogActivity::class) {
        override fun getInputCodec() = IntentDataContract.forUnit
        override fun getOutputCodec() = IntentDataContract.fromBundleCodec(PhoneNumber.bundleCodec)

        fun pickNumberForNewSmsDialog(navigation: Navigation<out AppCompatKekuActivity>): ListenableFuture<PhoneNumber> =
            startThisActivityForResult(navigation, Unit)
    }

    override val contract get() = Contract

    private val adapter = NewDialogContactsAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.new_dialog_activity)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val contactsManager = KekuApplication.keku.contactsManager
        val listView = findViewById<RecyclerView>(R.id.new_dialog_contacts_list)
        val input = findViewById<EditText>(R.id.new_dialog_input)

        listView.layoutManager = LinearLayoutManager(this)
        listView.adapter = adapter

        // uiBind replaces the adapter's whole contacts set and favourites set with each new value
        // from the manager.
        contactsManager.contacts.uiBind { adapter.contacts = it }
        contactsManager.favourites.asObservableSet().uiBind { adapter.favourites = it }

        input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // The whole current text is handed over after every edit, so the adapter filters
                // on what is typed now rather than on the change.
                adapter.phoneNumberInput = s.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // The clicked number is parsed here. One that fails to parse or parses as not valid keeps
        // the screen open with a dialog, and no result is returned.
        adapter.phoneNumberClicked.uiSubscribe { rawPhoneNumber ->
            val phoneNumber = rawPhoneNumber.parsed.orNull()
            if (phoneNumber == null || phoneNumber.isNotValid) {
                Dialogs.showInvalidNumberDialog(this)
            } else {
                finishWithResult(phoneNumber)
            }
        }
    }
}
