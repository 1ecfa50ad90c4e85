/*
 * Collects the app's analytics events in one object. Fixed events are built once as properties.
 * Events that depend on a tab, screen, method or purchase are built by functions that take
 * Property arguments. Everything goes through Event.custom or Event.create, so no AnswersEvent
 * exists until FabricEvent.impl is read.
 */
package com.ixroren.android.tracking

import com.crashlytics.android.answers.LoginEvent
import com.ixroren.android.tracking.Event.Companion.create
import com.ixroren.android.tracking.Event.Companion.custom
import com.ixroren.api.type.BundleId
import java.math.BigDecimal
import java.util.Currency

/**
 * Analytics events reported to Fabric Answers.
 */
object Events {

    /**
     * Each string is the reported event name, so editing one reports the event under a different
     * name.
     */
    val tappedGetIntoTheApp: Event = custom("Tapped \"Get into the App\"")
    val tappedResendSMS: Event = custom("Tapped \"Resend SMS\"")
    val tappedCallMe: Event = custom("Tapped \"Call Me\"")
    val tappedLoginUsingExistingAccount: Event = custom("Tapped \"Login using existing account\"")
    val tappedLoginViaFacebook: Event = custom("Tapped \"Login via Facebook\"")
    val loggedInViaFacebook: Event = custom("Logged in via Facebook")
    val enteredPhoneNumberAfterLoggingIn: Event = custom("Entered a phone number after logging in")
    val tappedConfirmPhoneButton: Event = custom("Tapped confirm phone number")
    val changedTheCountryForAPhoneNumber: Event = custom("Changed the country for a phone number")
    val tappedAddContact: Event = custom("Tapped Add Contact")
    val addedContact: Event = custom("Added contact")
    val updatedContact: Event = custom("Updated contact")

    fun madeFirstCall(via: CallVia): Event
        = custom("Made first call", Property("Via", via))

    fun outgoingCall(via: CallVia, tab: MainScreenTab): Event
        = custom("Outgoing Call", Property("Via", via), Property("Top-Level Screen", tab))

    fun openedTheApp(tab: MainScreenTab): Event =
        custom("Opened the app", Property("Screen", tab))

    /**
     * Uses Answers' built-in LoginEvent rather than a custom event, and records loginMethod.value
     * as the method.
     */
    fun loggedIn(loginMethod: LoginMethod): Event =
        create {
            LoginEvent()
                .putMethod(loginMethod.value)
        }

    fun successfullyConfirmedPhoneNumber(
        confirmationMethod: PhoneNumberConfirmationMethod,
        screen: PhoneNumberVerificationScreen): Event =

        custom(
            "Successfully confirmed the phone number",
            Property("Method", confirmationMethod), Property("Screen", screen))

    /**
     * The event name stays fixed and the chosen action goes into the property, so both dialog
     * outcomes are reported under one event.
     */
    fun callRecordingDialogAction(action: CallRecordingDialogActions): Event =
        custom(
            "Get Full Call Recordings screen",
            Property("Action taken", action))


    fun tappedPlayCallRecording(action: PlayCallRecordingActions): Event =
        custom(
            "Tapped Play Call Recording",
            Property("Screen", action))

    fun newFeatureCallRecording(action: RecordingCallsActions): Event =
        custom(
            "New Feature: Call Recording screen",
            Property("Call Recording", action))

    /**
     * A null bundleId is reported as item id 0. currency must be an ISO 4217 code, or
     * Currency.getInstance throws IllegalArgumentException. Example: a BundleId with raw 12 and
     * "EUR" gives item id "12" priced in euros.
     */
    fun madePurchase(bundleId: BundleId?, description: String, amountBeforeTax: BigDecimal, currency: String): Event =
        Event.purchase( bundleId?.raw ?: 0, description, amountBeforeTax, Currency.getInstance(currency) )

}
