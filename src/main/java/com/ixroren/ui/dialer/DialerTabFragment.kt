/*
 * Builds the dialer tab from a keypad, a read-only number field, an erase button, a country flag
 * and a dial button. Keypad presses are inserted into the field. Each text change sets whether the
 * erase button is visible and starts a background lookup of the country id for the typed text.
 * That id picks the flag on the UI thread. The dial button is disabled while a call is in
 * progress. When the number is long enough, it opens a prompt for choosing how to call.
 */
package com.ixroren.ui.dialer

import android.os.Bundle
import android.text.InputType
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.ixroren.KekuApplication
import com.ixroren.android.tracking.MainScreenTab
import com.ixroren.core.Threads
import com.ixroren.core.model.type.getFlagDrawable
import com.ixroren.service.db.ServSyncDbHandler
import com.ixroren.ui.call.prompt.CallSelectorKekuPromptDialogFragment
import com.ixroren.ui.keypad.KeypadViewController
import com.ixroren.ui.main.MainTab
import com.ixroren.ui.main.MainTabFragment
import com.ixroren.ui.utils.castRequiredViewOrThrow
import com.ixroren.ui.utils.erase
import com.ixroren.ui.utils.inflateChild
import com.ixroren.ui.utils.insertInput
import com.ixroren.ui.utils.textChanges
import com.ixroren.utils.Futures.addBoundGuiCallback
import com.ixroren.utils.Futures.recover

import java.util.concurrent.Callable

import org.Keku.R

class DialerTabFragment : MainTabFragment(MainTab.Dialer) {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val dialerView = inflater.inflate(R.layout.dialer_activity, container, false)

        val keypadController = KeypadViewController(dialerView)

        val enteredPhoneNumberView: TextView = castRequiredViewOrThrow(R.id.dialer_input_view,
                dialerView.findViewById(R.id.dialer_input_view), TextView::class)
        val countryFlagView: ImageView = castRequiredViewOrThrow(R.id.dialed_country_flag,
                dialerView.findViewById(R.id.dialed_country_flag), ImageView::class)
        val eraseButton: View = castRequiredViewOrThrow(R.id.erase_button,
                dialerView.findViewById(R.id.erase_button), View::class)

        (keypadController.footerRow as ViewGroup).inflateChild(R.layout.dial_button, true)
        val dialButton: View = castRequiredViewOrThrow(R.id.dial_button,
                dialerView.findViewById(R.id.dial_button), View::class)
        KekuApplication.keku.callsManager.isCallInProgress.uiBind { isBusy ->
            dialButton.isEnabled = !isBusy
        }

        keypadController.dialerInputStream().uiSubscribe {
            enteredPhoneNumberView.insertInput(it.toString())
        }

        // Input comes from the on-screen keypad only, so the soft keyboard stays hidden
        enteredPhoneNumberView.setInputType(InputType.TYPE_NULL)

        // startWith runs the handler once before any key press, so the erase button starts
        // invisible and the first flag lookup runs for empty text.
        enteredPhoneNumberView.textChanges
                .startWith(SpannableStringBuilder())
                .uiSubscribe { inputText ->
                    eraseButton.visibility = if (inputText.isNotEmpty()) View.VISIBLE else View.INVISIBLE

                    countryFlagView.setFlagImageResource(inputText.toString())
                }

        eraseButton.setOnClickListener {
            enteredPhoneNumberView.erase()
        }

        // Returning true consumes the long press, so a click does not also fire after the whole
        // field has been cleared.
        eraseButton.setOnLongClickListener {
            enteredPhoneNumberView.editableText.clear()
            true
        }

        dialButton.setOnClickListener {onCallButtonClick(enteredPhoneNumberView.text.toString())}

        return dialerView
    }

    private fun onCallButtonClick(enteredPhoneNumber: String) {
        // Inputs of six characters or fewer do nothing: "123456" is ignored, while "1234567" opens
        // the prompt.
        if (enteredPhoneNumber.length > 6) {
            val fragment = CallSelectorKekuPromptDialogFragment.newInstance(enteredPhoneNumber,
                    MainScreenTab.Keypad)
            // Needs the fragment to be attached to an activity when the button is clicked.
            fragment.show(activity!!.supportFragmentManager, fragment.tag)
        }
    }

    private fun ImageView.setFlagImageResource(inputText: String) {
        Threads.databaseIO.submit(Callable {ServSyncDbHandler.get(KekuApplication.context).getCountryId(inputText)})
                // A failed lookup just clears the flag
                .recover { null }
                .addBoundGuiCallback(this) {
                    _, countryId ->
                    this.setImageResource(countryId?.getFlagDrawable(this.context)?:0)
                }
    }
}
