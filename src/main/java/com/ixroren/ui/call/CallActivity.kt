/*
 * Runs the call screen. onCreate wires the contact, in-call button, incoming-panel and keypad
 * controllers, then does one of three things: shows the calls manager's current call, places a new
 * outgoing call once the microphone permission is granted, or closes. showCall keeps the call and
 * subscribes to its state, and render hands each state to showRinging, showInProgress or
 * showEnded; three flags let those run again without repeating one-time work. Between onResume and
 * onPause a proximity stream holds a screen-off wake lock and disables the buttons while something
 * is close. Subscriptions made through untilDestroyed end with the screen, and onDestroy cancels
 * the delayed close after hang-up.
 */
package com.ixroren.ui.call

import android.app.Activity
import android.arch.lifecycle.Lifecycle
import android.content.Context
import android.content.Intent
import android.hardware.SensorManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.ixroren.KekuApplication
import com.ixroren.android.AppCompatKekuActivity
import com.ixroren.api.type.KekuUserId
import com.ixroren.core.calls.Call
import com.ixroren.core.calls.IncomingCall
import com.ixroren.core.model.type.ContactId
import com.ixroren.service.db.addressbook.Contact
import com.ixroren.ui.Dialogs
import com.ixroren.ui.call.prompt.ContactDetails
import com.ixroren.ui.keypad.KeypadViewController
import com.ixroren.ui.utils.findView
import com.ixroren.ui.utils.inflateChild
import com.ixroren.ui.utils.setVisible
import com.ixroren.utils.Futures.addBoundGuiCallback
import com.ixroren.utils.guiThreadScheduler
import com.ixroren.utils.permissons.Permission
import com.ixroren.utils.permissons.PermissionRequest
import io.reactivex.Observable
import org.Keku.R
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * The internet call screen. Opened for a new outgoing call (accepted = true, the call to
 * remoteUser is placed here) or for the current call of the calls manager (an incoming call
 * ringing or answered from the notification, or a call already under way). It shows the other
 * party, the call state, duration and quality, and drives the call: answer or decline by sliding,
 * mute, speaker, DTMF keypad and hang-up. The proximity sensor blanks the screen and locks the
 * buttons while the phone is at the ear.
 */
class CallActivity : AppCompatKekuActivity() {

    companion object {
        private const val EXTRA_CONTACT_ID = "contactId"
        private const val EXTRA_CONTACT_NAME = "contactName"
        private const val EXTRA_REMOTE_USER = "remoteUser"
        private const val EXTRA_ACCEPTED = "accepted"
        private const val EXTRA_LAUNCHED_FROM_ANSWER_NOTIFICATION = "launchedFromAnswerNotification"

        // "Call ended" stays on screen this long before the screen closes.
        private const val CALL_ENDED_DISPLAY_MILLIS = 1500L

        /**
         * Shared by placing a call and answering one, so both paths ask for the microphone with
         * the same rationale and denial texts.
         */
        private val microphonePermissionRequest = PermissionRequest(Permission.Microphone,
                R.string.microphone_rationale_for_calls, R.string.microphone_required_for_calls)

        /**
         * Both flags default to false, so a plain intent only shows an existing call. The contact
         * id and name are stored as given; showContact later parses the id with toLongOrNull.
         */
        @JvmStatic
        fun startIntent(context: Context, contact: ContactDetails, remoteUser: String, accepted: Boolean = false,
                        launchedFromAnswerNotification: Boolean = false): Intent =
                Intent(context, CallActivity::class.java)
                        .putExtra(EXTRA_CONTACT_ID, contact.contactId)
                        .putExtra(EXTRA_CONTACT_NAME, contact.contactName)
                        .putExtra(EXTRA_REMOTE_USER, remoteUser)
                        .putExtra(EXTRA_ACCEPTED, accepted)
                        .putExtra(EXTRA_LAUNCHED_FROM_ANSWER_NOTIFICATION, launchedFromAnswerNotification)

        /**
         * This overload never sets the answer-notification flag; only direct startIntent callers
         * can.
         */
        @JvmStatic
        fun start(activity: Activity, contact: ContactDetails, remoteUser: String, accepted: Boolean) {
            activity.startActivity(startIntent(activity, contact, remoteUser, accepted))
        }

        @JvmStatic
        fun start(activity: Activity, contact: Contact, remoteUser: String, accepted: Boolean) {
            // The raw id is turned into a string so that showContact can parse it back into a
            // ContactId.
            start(activity, ContactDetails(contact.id.raw.toString(), contact.name, null, remoteUser), remoteUser, accepted)
        }
    }

    /**
     * Read from the application on every access rather than cached in the screen.
     */
    private val callsManager get() = KekuApplication.keku.callsManager

    /**
     * These lazy views are looked up on first use, which must come after setContentView in
     * onCreate.
     */
    private val statusView by lazy { findView<TextView>(R.id.call_status_view) }
    private val timerView by lazy { findView<TextView>(R.id.call_timer_view) }
    private val qualityLayout by lazy { findView<View>(R.id.call_quality_layout) }
    private val qualityIcon by lazy { findView<ImageView>(R.id.call_quality_icon) }
    private val qualityText by lazy { findView<TextView>(R.id.call_quality_text) }
    private val inCallControls by lazy { findView<View>(R.id.in_call_controls) }
    private val incomingCallPanel by lazy { findView<ViewGroup>(R.id.incoming_call_panel) }
    private val dialpad by lazy { findView<View>(R.id.call_dialpad) }
    private val dtmfDigitsView by lazy { findView<TextView>(R.id.dtmf_digits_view) }
    private val endCallButton by lazy { findView<View>(R.id.end_call_button) }

    private lateinit var contactDetailsController: CallContactDetailsViewController
    private lateinit var buttonsController: InCallButtonsController
    private lateinit var incomingCallPanelController: IncomingCallDialogPanelController
    private lateinit var keypadController: KeypadViewController
    /**
     * Assigned in onCreate; onPause, onDestroy and showEnded release it only when it is held.
     */
    private lateinit var proximityWakeLock: PowerManager.WakeLock

    /**
     * Only carries the delayed finish posted by showEnded; onDestroy clears it.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** The call shown; null until an outgoing call has been placed. */
    private var call: Call? = null
    /**
     * Makes startRinging run once, even if the state stream repeats WaitingForAnswer.
     */
    private var ringingStarted = false
    /**
     * Lets the timer and quality subscriptions start on the first InProgress render only.
     */
    private var inProgressShown = false
    /**
     * Once set, the proximity handler and onPause keep the buttons disabled.
     */
    private var callEnded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so that it is already in effect when the
        // layout is inflated.
        setTheme(R.style.CallScreenTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.call_activity)

        contactDetailsController = CallContactDetailsViewController(this)
        // Gets the in-call controls container, so its buttons are looked up inside that view.
        buttonsController = InCallButtonsController(inCallControls)
        incomingCallPanelController = IncomingCallDialogPanelController(this, incomingCallPanel)
        keypadController = KeypadViewController(dialpad)
        // The hide button is inflated into the keypad footer first, so the findView on the next
        // line can find it. Clicking it sets dialpadOn to false, and the subscription made in bind
        // hides the dialpad.
        keypadController.footerRow.inflateChild(R.layout.call_hide_dialpad_button, true)
        findView<View>(R.id.call_hide_dialpad_button).setOnClickListener { buttonsController.hideDialpad() }
        // While held, this kind of lock turns the screen off when the proximity sensor reports
        // something near.
        proximityWakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Keku:CallProximity")

        showContact()

        val currentCall = callsManager.currentCall.value.nullable
        // A live call takes precedence over the accepted extra, so reopening the screen during a
        // call never places a second call.
        when {
            currentCall != null -> showCall(currentCall)
            // A recreated screen whose call is gone has nothing left to show.
            savedInstanceState == null && intent.getBooleanExtra(EXTRA_ACCEPTED, false) -> placeOutgoingCall()
            else -> finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The intent is replaced so that later reads of its extras, such as the answer flag in
        // showRinging, see the new values.
        setIntent(intent)
        // The notification's Answer action reuses a screen that is already on top.
        val currentCall = call
        if (currentCall is IncomingCall && intent.getBooleanExtra(EXTRA_LAUNCHED_FROM_ANSWER_NOTIFICATION, false)) {
            answer(currentCall)
        }
    }

    override fun onResume() {
        super.onResume()
        // The sensor is watched only while the screen is in front, and released again in onPause.
        (getSystemService(Context.SENSOR_SERVICE) as SensorManager).observeProximitySensor().subscribeUntil(Lifecycle.Event.ON_PAUSE) { proximity ->
            val close = proximity == Proximity.Close
            // Disables the buttons while the phone is at the ear. They are enabled again when it
            // moves away, unless the call has ended.
            if (close) proximityWakeLock.acquire() else proximityWakeLock.safeRelease()
            buttonsController.enabled = !close && !callEnded
        }
    }

    override fun onPause() {
        // The sensor stream stops at ON_PAUSE and would not release the lock any more. Buttons
        // that a Close reading left disabled are enabled again here, unless the call has ended.
        proximityWakeLock.safeRelease()
        buttonsController.enabled = !callEnded
        super.onPause()
    }

    override fun onDestroy() {
        // Drops the pending finish from showEnded if the screen is destroyed first.
        handler.removeCallbacksAndMessages(null)
        proximityWakeLock.safeRelease()
        super.onDestroy()
    }

    /**
     * Shows the name passed by the caller; without one (an incoming call), the address-book contact
     * that belongs to the remote Keku user.
     */
    private fun showContact() {
        // A missing remote user becomes empty, which skips the lookup and leaves the name to the
        // controller's fallback.
        val remoteUser = intent.getStringExtra(EXTRA_REMOTE_USER) ?: ""
        var contactId = intent.getStringExtra(EXTRA_CONTACT_ID)?.toLongOrNull()?.let { ContactId(it) }
        var contactName = intent.getStringExtra(EXTRA_CONTACT_NAME)
        if (contactName == null && remoteUser.isNotEmpty()) {
            val contactsManager = KekuApplication.keku.contactsManager
            // Lookup order: the passed contact id, else the contact that kekuUsers maps the remote
            // user to, both resolved by findById; if that yields nothing, the remote user is tried
            // as a phone number.
            val contact = (contactId ?: contactsManager.kekuUsers[KekuUserId(remoteUser)])?.let { contactsManager.findById(it) }
                    ?: contactsManager.findByPhoneNumber(remoteUser)
            // The found contact's id wins; otherwise the passed id is kept. The name may stay
            // null.
            contactId = contact?.id ?: contactId
            contactName = contact?.name
        }
        contactDetailsController.bind(remoteUser, contactId, contactName)
    }

    private fun placeOutgoingCall() {
        statusView.setText(R.string.call_status_calling)
        incomingCallPanel.setVisible(false)
        val remoteUser = intent.getStringExtra(EXTRA_REMOTE_USER) ?: ""
        // The callbacks reach the screen through their first argument. A denied permission closes
        // the screen, a placed call is shown, and a failed one goes to onCallFailed.
        requestPermission(microphonePermissionRequest).addBoundGuiCallback(this,
                { activity, _ ->
                    activity.callsManager.makeCall(remoteUser).addBoundGuiCallback(activity,
                            { boundActivity, outgoingCall -> boundActivity.showCall(outgoingCall) },
                            { boundActivity, error -> boundActivity.onCallFailed(error) })
                },
                { activity, _ -> activity.finish() })
    }

    private fun onCallFailed(error: Throwable) {
        log.error("Failed to start the call: ", error)
        // The screen stays open until the error dialog is dismissed.
        Dialogs.showErrorDialog(this, R.string.call_failed).setOnDismissListener { finish() }
    }

    private fun showCall(call: Call) {
        // Stored so that onNewIntent can answer an incoming call.
        this.call = call
        buttonsController.bind(call) { visible -> dialpad.setVisible(visible) }
        // Each key pressed on the keypad is both sent to the call as a DTMF string and appended to
        // the digits shown.
        keypadController.dtmfKeysStream(KekuApplication.toneGenerator).untilDestroyed { key ->
            call.sendDTMF(key.dtmfString)
            dtmfDigitsView.append(key.dtmfString)
        }
        endCallButton.setOnClickListener { call.hangup() }
        // Every state emitted is passed to render for as long as the screen exists.
        call.state.observableValue.untilDestroyed { state -> render(call, state) }
    }

    private fun render(call: Call, state: Call.State) {
        when (state) {
            // While an outgoing call waits for the other side, the in-call controls stay usable
            // and the answer panel is hidden.
            Call.State.WaitingForAnswer -> if (call is IncomingCall) showRinging(call) else {
                statusView.setText(R.string.call_status_calling)
                incomingCallPanel.setVisible(false)
                inCallControls.setVisible(true)
            }
            Call.State.InProgress -> showInProgress()
            Call.State.Hangup -> showEnded()
        }
    }

    private fun showRinging(call: IncomingCall) {
        statusView.setText(R.string.call_status_incoming)
        inCallControls.setVisible(false)
        incomingCallPanel.setVisible(true)
        if (intent.getBooleanExtra(EXTRA_LAUNCHED_FROM_ANSWER_NOTIFICATION, false)) {
            // Answered in the notification, but the microphone permission was still missing there.
            answer(call)
        } else if (!ringingStarted) {
            ringingStarted = true
            // A rejected call is expected to move to Hangup, which showEnded then shows.
            incomingCallPanelController.startRinging(onCallAccepted = { answer(call) }, onCallRejected = { call.reject() })
        }
    }

    private fun answer(call: IncomingCall) {
        // accept runs only after the permission is granted. A denial is logged and leaves the call
        // unanswered.
        requestPermission(microphonePermissionRequest).addBoundGuiCallback(this,
                { _, _ -> call.accept() },
                { activity, error -> activity.log.warn("Call not answered: ", error) })
    }

    private fun showInProgress() {
        statusView.setText(R.string.call_status_connected)
        incomingCallPanel.setVisible(false)
        inCallControls.setVisible(true)
        // The status and panels are updated on every InProgress render; everything below runs
        // once.
        if (inProgressShown) return
        inProgressShown = true

        // The clock starts at the first InProgress render and uses elapsedRealtime, which is
        // unaffected by wall-clock changes.
        val since = SystemClock.elapsedRealtime()
        timerView.setVisible(true)
        // The first tick comes at once, so the timer shows immediately. For example, 125 s gives
        // 125/60 = 2 and 125%60 = 5, shown as "02:05". Minutes are not wrapped into hours, so 3725
        // s shows as "62:05". Locale.US fixes the digits used.
        Observable.interval(0, 1, TimeUnit.SECONDS).untilDestroyed {
            val seconds = (SystemClock.elapsedRealtime() - since) / 1000
            timerView.text = String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
        }
        qualityLayout.visibility = View.VISIBLE
        // Each access to callQuality builds a fresh stream that starts at Good.
        CallQualityMeter.callQuality.untilDestroyed { quality ->
            qualityIcon.setImageResource(quality.icon)
            qualityText.setText(quality.description)
        }
    }

    private fun showEnded() {
        // Set first so that a later proximity reading or onPause leaves the buttons disabled.
        callEnded = true
        statusView.setText(R.string.call_status_ended)
        incomingCallPanel.setVisible(false)
        buttonsController.enabled = false
        endCallButton.isEnabled = false
        // Released so the screen can come back on while "Call ended" is shown.
        proximityWakeLock.safeRelease()
        handler.postDelayed({ finish() }, CALL_ENDED_DISPLAY_MILLIS)
    }

    /**
     * Unlike uiSubscribe, which ends at the lifecycle event matching the state at subscribe time
     * (onPause when subscribed from a callback while resumed), these subscriptions last until the
     * screen is destroyed.
     */
    private fun <T> Observable<T>.untilDestroyed(consumer: (T) -> Unit) = subscribeUntil(Lifecycle.Event.ON_DESTROY, consumer)

    private fun <T> Observable<T>.subscribeUntil(event: Lifecycle.Event, consumer: (T) -> Unit) {
        // The stream completes at the given lifecycle event and delivers on the GUI thread, so
        // consumers may touch views.
        compose(rxLifecycle.bindUntilEvent<T>(event))
                .observeOn(guiThreadScheduler)
                .subscribe { consumer(it) }
    }
}

/**
 * Releases only a held lock, because WakeLock.release throws when the lock is not held.
 */
private fun PowerManager.WakeLock.safeRelease() {
    if (isHeld) release()
}
