package com.ixroren.ui.settings

import android.os.Bundle
import android.view.View
import android.widget.EditText

import com.ixroren.android.ActivityWithContract
import com.ixroren.android.AppCompatKekuActivity
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.ui.Dialogs
import com.ixroren.ui.Navigation
import com.ixroren.utils.BundleCodec
import com.ixroren.utils.ContractObject
import com.ixroren.utils.IntentDataContract
import com.ixroren.utils.concurrent.ListenableFuture

import org.Keku.R

/**
 * Asks for a phone number, starting from the given one; the entered number, once it parses as a
 * valid number, is the result.
 */
class EnterPhoneNumberActivity : ActivityWithContract<EnterPhoneNumberActivity.Input, PhoneNumber>() {

    data class Input(val phoneNumber: PhoneNumber?) {
        companion object {
            val bundleCodec = object : BundleCodec<Input> {
                override fun writeBundle(value: Input, bundle: Bundle) {
                    // A null number writes no key, and readBundle turns the missing key back into
                    // null. Null therefore survives the round trip.
                    value.phoneNumber?.let { bundle.putBundle("phoneNumber", PhoneNumber.bundleCodec.createBundle(it)) }
                }

                override fun readBundle(bundle: Bundle) =
                    Input(bundle.getBundle("phoneNumber")?.let { PhoneNumber.bundleCodec.readBundle(it) })
            }
        }
    }

    object Contract : ContractObject<Input, PhoneNumber, EnterPhoneNumberActivity>(EnterPhoneNumberActivity::class) {
        override fun getInputCodec() = IntentDataContract.fromBundleCodec(Input.bundleCodec)
        override fun getOutputCodec() = IntentDataContract.fromBundleCodec(PhoneNumber.bundleCodec)

        fun startEnterPhoneNumberActivity(navigation: Navigation<out AppCompatKekuActivity>, phoneNumber: PhoneNumber?): ListenableFuture<PhoneNumber> =
            startThisActivityForResult(navigation, Input(phoneNumber))
    }

    override val contract get() = Contract

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.enter_phone_number)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val numberInput = findViewById<EditText>(R.id.enter_phone_number_input)
        // The field is prefilled only on first creation. After recreation the EditText restores
        // what the user had typed.
        if (savedInstanceState == null) {
            // A given number appears in E.164 form. No number gives an empty field.
            numberInput.setText(input.phoneNumber?.e164String ?: "")
        }

        findViewById<View>(R.id.enter_phone_number_done).setOnClickListener {
            // Surrounding spaces are trimmed before parsing. A parse failure and a number that is
            // not valid both keep the screen open with the same dialog.
            val phoneNumber = PhoneNumber.parse(numberInput.text.toString().trim()).orNull()
            if (phoneNumber == null || phoneNumber.isNotValid) {
                Dialogs.showInvalidNumberDialog(this)
            } else {
                finishWithResult(phoneNumber)
            }
        }
    }
}
