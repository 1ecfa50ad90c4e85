package com.ixroren.ui.signup

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.ixroren.KekuApplication
import com.ixroren.android.AppCompatKekuActivity
import com.ixroren.android.tracking.LoginMethod
import com.ixroren.android.tracking.PhoneNumberVerificationScreen
import com.ixroren.api.http.KekuApiException
import com.ixroren.api.http.request.v2.user.EnterVerificationCode
import com.ixroren.api.type.AuthStatus
import com.ixroren.api.type.KekuError
import com.ixroren.core.model.country.Country
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.ui.Dialogs
import com.ixroren.ui.UiContext
import com.ixroren.ui.countrypicker.CountryPickerFragment
import com.ixroren.ui.countrypicker.OnCountrySelectedListener
import com.ixroren.ui.signup.model.VerificationType
import com.ixroren.ui.signup.model.VerifyPhoneNumberViewModel
import com.ixroren.ui.signup.model.toConfirmationMethod
import com.ixroren.ui.utils.MaskedEditText
import com.ixroren.ui.utils.ViewFlipper
import com.ixroren.ui.utils.bindTextWithEditor
import com.ixroren.ui.utils.findView
import com.ixroren.ui.utils.textChanges
import com.ixroren.ui.utils.visible
import com.ixroren.utils.Futures.addBoundGuiCallback
import com.ixroren.utils.Futures.displayProgressWithDialog
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.permissons.Permission
import com.ixroren.utils.permissons.PermissionRequest
import com.trello.rxlifecycle2.kotlin.bindToLifecycle
import org.Keku.R
import java.util.Locale

/**
 * Sign-up by phone number: the country and the number, a code sent by SMS or told by a call, then
 * the login with the account the code gives and the main screen.
 */
class SignUpActivity : AppCompatKekuActivity(), OnCountrySelectedListener {

    private val keku get() = KekuApplication.keku
    private val viewModel by lazy { UiContext.viewModelFactory.signUpViewModel }
    /**
     * A new one for each activity instance. After recreation only the number saved under
     * NUMBER_BEING_VERIFIED is brought back, not the verification type or the cooldown.
     */
    private val verifyViewModel = VerifyPhoneNumberViewModel()

    private val phoneNumberSection by lazy { findView<View>(R.id.phone_number_section) }
    private val verificationCodeSection by lazy { findView<View>(R.id.verification_code_section) }
    /**
     * Only one section shows at a time. verificationCodeSection.visible tells back handling and
     * state saving which step is open.
     */
    private val sections by lazy { ViewFlipper.forViews(phoneNumberSection, verificationCodeSection) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sign_up_activity)

        val countryButton = findView<TextView>(R.id.country_button)
        val phoneNumberInput = findView<MaskedEditText>(R.id.phone_number_input)
        val cooldownView = findView<TextView>(R.id.cooldown_view)
        val resendSmsButton = findView<View>(R.id.resend_sms_button)
        val callMeAgainButton = findView<View>(R.id.call_me_again_button)

        viewModel.country.observableValue.bindToLifecycle(rxLifecycle).subscribe {
            // With no country chosen, the button asks for one instead of showing a name.
            countryButton.text = it.nullable?.name ?: getString(R.string.choose_country)
        }
        viewModel.countryCode.bindTextWithEditor(this, findView(R.id.country_code_input))
        viewModel.phoneNumber.observableValue.bindToLifecycle(rxLifecycle).subscribe {
            // Skips values that already match the input. These include the input's own edits,
            // which come back here through the textChanges subscription below. Without the check,
            // every keystroke would set the text again.
            if (it != phoneNumberInput.rawText) phoneNumberInput.setText(it)
        }
        phoneNumberInput.textChanges.bindToLifecycle(rxLifecycle).subscribe {
            // rawText, not text, so the mask's characters never get into the number.
            viewModel.phoneNumber.value = phoneNumberInput.rawText
        }
        verifyViewModel.smsCooldownTimer.elapsed.observableValue.bindToLifecycle(rxLifecycle).subscribe {
            cooldownView.text = getString(R.string.request_new_code_in, it.toSeconds())
        }
        // While the cooldown runs, only the resend and call-again buttons are disabled. The first
        // send and call buttons stay usable.
        verifyViewModel.smsCooldownTimer.isRunning.observableValue.bindToLifecycle(rxLifecycle).subscribe { running ->
            cooldownView.visible = running
            resendSmsButton.isEnabled = !running
            callMeAgainButton.isEnabled = !running
        }

        countryButton.setOnClickListener { showCountryPicker() }
        findView<View>(R.id.send_sms_button).setOnClickListener {
            // Tracked before the number is checked, so taps with an invalid number are counted
            // too.
            trackEvent(events().tappedConfirmPhoneButton)
            requestVerification(VerificationType.SMS)
        }
        findView<View>(R.id.call_me_button).setOnClickListener {
            trackEvent(events().tappedCallMe)
            requestVerification(VerificationType.CALL)
        }
        resendSmsButton.setOnClickListener {
            trackEvent(events().tappedResendSMS)
            requestVerification(VerificationType.SMS)
        }
        callMeAgainButton.setOnClickListener {
            trackEvent(events().tappedCallMe)
            requestVerification(VerificationType.CALL)
        }
        findView<View>(R.id.verify_button).setOnClickListener {
            trackEvent(events().tappedGetIntoTheApp)
            // Whitespace around the typed code is dropped before it is sent.
            enterVerificationCode(findView<EditText>(R.id.verification_code_input).text.toString().trim())
        }

        val numberBeingVerified = savedInstanceState?.getString(NUMBER_BEING_VERIFIED)
        if (numberBeingVerified != null) {
            // After recreation the code section always opens with the SMS wording, whatever type
            // was requested.
            verifyViewModel.phoneNumber = numberBeingVerified
            showVerificationCodeSection(VerificationType.SMS)
        } else {
            sections.setCurrentView(phoneNumberSection)
        }
        // Autodetection runs only on first creation, not again after recreation.
        if (savedInstanceState == null) {
            withPermission(PermissionRequest(Permission.ReadGsmParams)) { viewModel.autodetectData() }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved only while the code section shows. On restore, the key's presence is what reopens
        // that section.
        if (verificationCodeSection.visible) outState.putString(NUMBER_BEING_VERIFIED, verifyViewModel.phoneNumber)
    }

    /**
     * Back from the code goes back to the number.
     */
    override fun onBackPressed() {
        // With the country picker on the back stack, back closes the picker first. Only with no
        // fragment open does back go from the code section to the number.
        if (supportFragmentManager.backStackEntryCount == 0 && verificationCodeSection.visible) {
            sections.setCurrentView(phoneNumberSection)
        } else {
            super.onBackPressed()
        }
    }

    private fun showCountryPicker() {
        val countries = keku.countryRepository
        val picker = CountryPickerFragment().apply {
            setArguments(CountryPickerFragment.Arguments(countries.allCountries, countries.preferredCountries))
        }
        supportFragmentManager.beginTransaction()
                .add(R.id.country_picker_container, picker)
                .addToBackStack(null)
                .commit()
    }

    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        // Set on every attach, so a picker that the fragment manager restores also reports here.
        if (fragment is CountryPickerFragment) fragment.onCountrySelectedListener = this
    }

    override fun onCountrySelected(country: Country) {
        trackEvent(events().changedTheCountryForAPhoneNumber)
        viewModel.setCountry(country)
        // Closes the picker, which showCountryPicker added to the back stack.
        supportFragmentManager.popBackStack()
    }

    private fun requestVerification(type: VerificationType) {
        // A country code typed with or without "+" gives one leading "+": "1" or "+1" with
        // "2125550101" gives "+12125550101". Any parse failure becomes null and gets the
        // invalid-number dialog.
        val number = PhoneNumber.parse("+" + viewModel.countryCode.value.removePrefix("+") + viewModel.phoneNumber.value).orNull()
        if (number == null || number.isNotValid) {
            Dialogs.showInvalidNumberDialog(this)
            return
        }
        // The E.164 form is kept. The code is later entered against this number, not against
        // whatever the inputs hold then.
        verifyViewModel.phoneNumber = number.e164String
        val request: ListenableFuture<Unit> = when (type) {
            VerificationType.SMS -> verifyViewModel.requestSmsVerification(Locale.getDefault())
            VerificationType.CALL -> verifyViewModel.requestPhoneCallVerification(Locale.getDefault())
        }
        // The code section opens only once the request succeeds. On failure the number section
        // stays, with an error dialog.
        request.displayProgressWithDialog(this).addBoundGuiCallback(this,
                { activity, _ -> activity.showVerificationCodeSection(type) },
                { activity, error -> activity.showError(error) })
    }

    private fun showVerificationCodeSection(type: VerificationType) {
        val description = if (type == VerificationType.SMS) R.string.verification_code_sent_by_sms else R.string.verification_code_call_coming
        findView<TextView>(R.id.verification_description).text = getString(description, verifyViewModel.phoneNumber)
        sections.setCurrentView(verificationCodeSection)
    }

    /**
     * The code gives the account of the number, which is then logged in and remembered; the verified
     * number becomes the caller id.
     */
    private fun enterVerificationCode(code: String) {
        // Uses the number kept at request time or restored, not the current input.
        keku.apiClient.execute(EnterVerificationCode(verifyViewModel.phoneNumber, code))
                .mapAsync {
                    // Set before the login runs, so it is stored whatever status the login
                    // returns.
                    keku.userSettings.callerId = it.phoneNumber
                    keku.getAuthenticationManager().authenticateAndRememberAccount(it.credentials)
                }
                .displayProgressWithDialog(this)
                .addBoundGuiCallback(this,
                        { activity, status -> activity.loggedIn(status) },
                        { activity, error -> activity.showError(error) })
    }

    private fun loggedIn(status: AuthStatus) {
        when (status) {
            // The next screen is started before finish(), so back cannot return to sign-up.
            AuthStatus.AuthSuccess -> {
                trackEvent(events().successfullyConfirmedPhoneNumber(
                        verifyViewModel.verificationType.value.toConfirmationMethod(),
                        PhoneNumberVerificationScreen.SignInViaPhone))
                trackEvent(events().loggedIn(LoginMethod.PhoneAndPinCode))
                keku.pushNotificationsService.refreshToken()
                navigation.showMainActivity()
                finish()
            }
            AuthStatus.UserBlocked -> {
                navigation.showAccountBlockedActivity()
                finish()
            }
            // A failed login leaves the user on the code section with a dialog.
            AuthStatus.AuthFailed -> Dialogs.showUnexpectedServerErrorDialog(this)
        }
    }

    private fun showError(error: Throwable) {
        // null here covers both an error that is not a KekuApiException and one with no KekuError,
        // so both get the internet error dialog.
        when ((error as? KekuApiException)?.error) {
            null -> Dialogs.showInternetErrorDialog(this)
            KekuError.WrongActivationCode, KekuError.ActivationCodeInvalidated ->
                Dialogs.showErrorDialog(this, R.string.wrong_verification_code)
            KekuError.InvalidPhoneNumber, KekuError.BadPhoneNumber, KekuError.BarredPhoneNumber ->
                Dialogs.showInvalidNumberDialog(this)
            KekuError.VerificationRateLimited -> Dialogs.showErrorDialog(this, R.string.verification_rate_limited)
            else -> Dialogs.showUnexpectedServerErrorDialog(this)
        }
    }

    companion object {
        /**
         * Bundle key. Its presence alone means the code section was open.
         */
        private const val NUMBER_BEING_VERIFIED = "numberBeingVerified"
    }
}
