/*
 * Shows one recent call, looked up by id in the local call database. The screen shows the other
 * party's number or the matching contact's name, the avatar, the date, a rate and price summary, a
 * country flag and the other calls with the same number. onCreate fills the views in order and
 * then hands the call to displayRecording. displayRecording fetches either the call recording or
 * the voicemail through the API client into the player view. When only a preview recording comes
 * back, a player listener offers a subscription after playback ends and reloads the recording;
 * sharing without a public URL takes the same reload path.
 */
package com.ixroren.ui.recents

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.telephony.PhoneNumberUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.ixroren.KekuApplication
import com.ixroren.android.ActivityWithContract
import com.ixroren.android.AppCompatKekuActivity
import com.ixroren.android.tracking.MainScreenTab
import com.ixroren.android.tracking.PlayCallRecordingActions
import com.ixroren.api.http.request.v2.calls.GetVoicemail
import com.ixroren.api.http.request.v2.user.GetCallRecording
import com.ixroren.api.struct.CallRecording
import com.ixroren.api.struct.RecentCall
import com.ixroren.api.type.CallType
import com.ixroren.api.type.RecordingState
import com.ixroren.core.model.type.CallId
import com.ixroren.core.model.type.ContactId
import com.ixroren.core.model.type.getFlagDrawable
import com.ixroren.service.audio.player.Player
import com.ixroren.service.db.ContSyncDbHandler
import com.ixroren.service.db.ServSyncDbHandler
import com.ixroren.ui.Dialogs
import com.ixroren.ui.ImageLoadingParameters
import com.ixroren.ui.Navigation
import com.ixroren.ui.call.prompt.CallSelectorKekuPromptDialogFragment
import com.ixroren.ui.contacts.ContactNumbersAdapter
import com.ixroren.ui.player.PlayerView
import com.ixroren.ui.utils.DateUtils
import com.ixroren.ui.utils.findViewByIdOrThrow
import com.ixroren.ui.utils.setVisible
import com.ixroren.utils.ActivityContract
import com.ixroren.utils.BundleCodec
import com.ixroren.utils.Futures.addBoundGuiCallback
import com.ixroren.utils.Futures.cancelledFuture
import com.ixroren.utils.Futures.flatMapWithBoundGui
import com.ixroren.utils.Futures.mapWithBoundGui
import com.ixroren.utils.IntentDataContract
import com.ixroren.utils.millis
import com.ixroren.utils.milliseconds
import com.ixroren.utils.or
import com.ixroren.utils.weakRef
import com.ixroren.utils.concurrent.ListenableFuture

import org.Keku.R
import org.joda.time.LocalDateTime

/**
 * Takes an Input (call id plus whether to start playback at once) and returns no data to the
 * caller.
 */
class RecentCallDetailActivity : ActivityWithContract<RecentCallDetailActivity.Input, Unit>() {
    override val contract = Contract

    data class Input(val callId: CallId, val startPlay: Boolean) {
        companion object {
            /**
             * Writes and reads the same two keys, "entryID" and "startPlay". Renaming a key on one
             * side breaks the round trip, and a missing key reads back as 0 or false under the
             * usual Bundle defaults.
             */
            val bundleCodec: BundleCodec<Input> = object : BundleCodec<Input> {
                override fun writeBundle(value: Input, bundle: Bundle) {
                    bundle.putLong("entryID", value.callId.raw)
                    bundle.putBoolean("startPlay", value.startPlay)
                }

                override fun readBundle(bundle: Bundle): Input {
                    return Input(
                        callId = CallId.fromLong(bundle.getLong("entryID")),
                        startPlay = bundle.getBoolean("startPlay")
                    )
                }
            }
        }
    }

    /**
     * Delegates all intent encoding to an ActivityContract built from the Input codec and the unit
     * output.
     */
    object Contract : ActivityContract<Input, Unit> by ActivityContract(
        IntentDataContract.fromBundleCodec(Input.bundleCodec),
        IntentDataContract.forUnit
    ) {
        fun startRecentCallDetailActivity(navigation: Navigation<out AppCompatKekuActivity>,
            callId: CallId,
            startPlay: Boolean
        ): ListenableFuture<Unit> {
            val context = navigation.context
            val intent = Intent(context, RecentCallDetailActivity::class.java)
            writeInput(Input(callId = callId, startPlay = startPlay), intent)

            // If the finished activity returns no data intent, an empty Intent is decoded instead,
            // so the output read still gets a value.
            return context.startActivityForResult(intent).map { readOutput(it.data ?: Intent()) }
        }
    }

    /**
     * Set in onCreate only after the call is found. The premium listener and the sharing flow read
     * it later to reload the recording.
     */
    private lateinit var displayedRecentCall: RecentCall
    /**
     * Builds a view holder for the layout id and the requested view class, and registers it with
     * the activity. Each view property below delegates to one such holder.
     */
    private inline fun <reified T : View> ViewHolder(id: Int) = ViewHolder(this, id, T::class).also { registerViewHolder(it) }
    private val callListView: RecyclerView by ViewHolder(R.id.recent_calls_list_view)
    private val recentNumber: TextView by ViewHolder(R.id.recentNumber)
    private val recentImage: ImageView by ViewHolder(R.id.recentImage)
    private val recentName: TextView by ViewHolder(R.id.recentName)
    private val recentCallDate: TextView by ViewHolder(R.id.recentCallDate)
    private val recentCallRateAndPrice: TextView by ViewHolder(R.id.call_rate_and_price_info)
    private val countryFlag: ImageView by ViewHolder(R.id.recentCountryImage)
    private val contactDetailRecyclerView: RecyclerView by ViewHolder(R.id.contact_details_list_view)
    val callRecordingPlayerView: PlayerView by ViewHolder(R.id.call_recording_player)
    private val callButtonView: ImageView by ViewHolder(R.id.call_button)
    private val otherCallsLabelView: TextView by ViewHolder(R.id.other_calls_label)
    val shareButton: ImageView by ViewHolder(R.id.share_recording_view)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.recent_contact_details)
        setContentView(R.layout.recent_call_details)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        callListView.isNestedScrollingEnabled = false

        val contactsManager = KekuApplication.keku.contactsManager
        // Tapping play here only records a tracking event tagged with the CallDetails action.
        callRecordingPlayerView.onPlayClicked = {
            trackEvent(events().tappedPlayCallRecording(PlayCallRecordingActions.CallDetails))
        }
        val callSyncDb = ContSyncDbHandler.get(this)
        val recentCall = callSyncDb.findRecentCall(input.callId)
        // An unknown call id closes the screen at once, before any view is filled and before
        // displayedRecentCall is set.
        if (recentCall == null) {
            finish()
            return
        }

        displayedRecentCall = recentCall

        // Outgoing calls use the destination number; every other direction, incoming or missed,
        // uses the caller's number.
        val recentDestinationNumber = when (recentCall.direction) {
            CallType.outgoing -> recentCall.destNumber
            else -> recentCall.fromNumber
        }

        val contact = contactsManager.findByPhoneNumber(recentDestinationNumber)

        // With no number there is nothing to match, so the history lookup is skipped.
        val recentCalls = if (recentDestinationNumber.isNotEmpty()) callSyncDb.getRecentCallsForNumber(recentDestinationNumber) else emptyList()

        // Name and number both start as the raw number; a matched contact then replaces only the
        // name.
        if (recentDestinationNumber.isNotEmpty()) {
            recentName.text = recentDestinationNumber
            recentNumber.text = recentDestinationNumber
            callButtonView.setOnClickListener {
                val dialog =
                    CallSelectorKekuPromptDialogFragment.newInstance(recentDestinationNumber, MainScreenTab.Calls)
                dialog.show(supportFragmentManager, dialog.tag)
            }
        } else {
            // The number field stays empty here, which also leaves the flag lookup below with
            // empty text.
            recentName.text = getString(R.string.unknown_number)
            callButtonView.setVisible(false)
        }

        if (contact != null) {

            recentName.text = contact.name
            contactId = contact.id

            // The contact details list stays hidden unless the contact has at least one phone
            // number or email.
            if (contact.phoneNumbers.isNotEmpty() || contact.emails.isNotEmpty()) {
                val adapter = ContactNumbersAdapter()
                adapter.contact = contact
                contactDetailRecyclerView.adapter = adapter
                contactDetailRecyclerView.layoutManager = LinearLayoutManager(this)
                contactDetailRecyclerView.visibility = View.VISIBLE
            }

            Glide.with(recentImage)
                .load(contact.id.uri)
                .apply(ImageLoadingParameters.contactListAvatars)
                .into(recentImage)
        }

        recentCallRateAndPrice.text = getCallRateAndPrice(recentCall)
        val recentCallDateTime = LocalDateTime(recentCall.date.toDateTime())
        recentCallDate.text = DateUtils.getDisplayDate(this, recentCallDateTime)
        // Other calls with the same number, without the displayed one
        val numberCalls = recentCalls.filter { it.entryID != recentCall.entryID }
        // With no other calls the label is hidden and the list gets no adapter.
        if (numberCalls.isEmpty()) {
            otherCallsLabelView.setVisible(false)
        } else {
            callListView.adapter = RecentCallDetailsAdapter(numberCalls, navigation)
            callListView.layoutManager = LinearLayoutManager(this)
        }
        displayRecording(recentCall)
        val numberService = ServSyncDbHandler.get(this)
        // The flag follows the number shown on screen. When no country is found, resource id 0 is
        // used instead of a flag drawable.
        val number = PhoneNumberUtils.formatNumber(recentNumber.text.toString())
        val countryFlagDrawableId = numberService.getCountryId(number)
            ?.let { it.getFlagDrawable(this) }
            ?: 0
        countryFlag.setImageResource(countryFlagDrawableId)
    }

    /**
     * A ready call recording takes priority over a ready voicemail; the player stays hidden when
     * neither is ready. The premium listener is removed first so that none stays attached from an
     * earlier load.
     */
    private fun displayRecording(recentCall: RecentCall) {
        val callRecordingAvailable = recentCall.recordingState == RecordingState.Ready
        val voicemailAvailable = recentCall.voicemailState == RecordingState.Ready

        callRecordingPlayerView.setVisible(callRecordingAvailable || voicemailAvailable)
        callRecordingPlayerView.player.stateListeners.remove(showPremiumDialogPlayerListener)

        if (callRecordingAvailable) {
            displayCallRecord(recentCall)
        } else if (voicemailAvailable) {
            displayVoicemail(recentCall)
        }
    }

    /**
     * The returned future is not kept. The mapping runs with the player view passed in as view,
     * and starts playback only when the screen was opened with startPlay.
     */
    private fun displayVoicemail(recentCall: RecentCall) {
        KekuApplication.keku.apiClient.execute(GetVoicemail(recentCall.entryID))
            .mapWithBoundGui(callRecordingPlayerView) { view, voicemail ->
                log.debug("Voicemail loaded. ")
                val url = voicemail.file.url
                view.player.mediaUrl = url
                // The player's maximum duration comes from the voicemail file's duration.
                view.overrideMaxDuration = voicemail.file.duration.milliseconds
                if (input.startPlay) {
                    view.player.play()
                }
                voicemail
            }

    }

    /**
     * Returns the loaded recording so that the subscription and sharing flows can chain on it.
     * When the recording is not ready, those chains receive a cancelled future. Removing the
     * listener first keeps repeated calls from stacking duplicate listeners.
     */
    fun displayCallRecord(recentCall: RecentCall): ListenableFuture<CallRecording> {
        val callRecordingAvailable = recentCall.recordingState == RecordingState.Ready
        callRecordingPlayerView.player.stateListeners.remove(showPremiumDialogPlayerListener)

        return when {
            callRecordingAvailable -> {
                KekuApplication.keku.apiClient.execute(GetCallRecording(recentCall.entryID))
                    .mapWithBoundGui(callRecordingPlayerView) { view, callRecording ->
                        val hasFullCallRecording = callRecording.full.url != null
                        log.debug("Call recording loaded. Is full recording available? {}", hasFullCallRecording)
                        // Plays the full recording when its URL exists, and otherwise the preview.
                        val callRecordingUrl = callRecording.full.url.or(callRecording.preview.url)
                        view.player.mediaUrl = callRecordingUrl
                        // The maximum duration is the full recording's length even when only the
                        // preview URL is loaded.
                        view.overrideMaxDuration = callRecording.full.duration.milliseconds
                        // Sharing becomes clickable only after a recording has loaded, and it
                        // shares that loaded recording.
                        shareButton.setOnClickListener {
                            displaySharingDialog(callRecording)
                        }
                        if (input.startPlay) {
                            view.player.play()
                        }
                        // Only the preview is playable, offer the subscription when it ends
                        if (!hasFullCallRecording) {
                            view.player.stateListeners.add(showPremiumDialogPlayerListener)
                        }
                        callRecording
                    }
            }
            else -> cancelledFuture()
        }
    }

    /**
     * Only the end of playback acts. After the subscription dialog completes, the recording is
     * fetched again, then the player seeks to the preview's length and plays, so listening
     * continues where the preview stopped.
     */
    val showPremiumDialogPlayerListener = object : Player.StateListener {
        override fun onPlaying() { }
        override fun onPaused() { }
        override fun onStopped() { }
        override fun onBuffering() { }
        override fun onPlaybackFinished() {
            Dialogs.showBuyCallRecordingSubscriptionDialog(this@RecentCallDetailActivity)
                .flatMapWithBoundGui(this@RecentCallDetailActivity) { activity, _ ->
                    activity.displayCallRecord(activity.displayedRecentCall)
                }
                .addBoundGuiCallback(this) { _, callRecording ->
                    callRecordingPlayerView.apply {
                        player.seekTo(callRecording.preview.duration.millis)
                        player.play()
                    }
                }
        }
    }

    /**
     * Set only when the number matched a contact; it stays null otherwise.
     */
    private var contactId : ContactId? = null

    /**
     * With a public URL, the share template text is sent out. Without one, the subscription dialog
     * is shown, the recording is reloaded, and this method runs again with the new result. If that
     * result still has no public URL, the dialog appears again.
     */
    fun displaySharingDialog(callRecording: CallRecording) {

        // We are allowed to show call share url
        if (callRecording.full.publicUrl != null) {
            val intent = navigation.intents.shareTextGlobally(getString(R.string.call_recording_share_template, callRecording.full.publicUrl))
            // Assigning flags replaces any flags already on the share intent with just NEW_TASK.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        } else {
            Dialogs.showBuyCallRecordingSubscriptionDialog(this)
                .flatMapWithBoundGui(this) { activity, _ ->
                    activity.displayCallRecord(activity.displayedRecentCall)
                }
                .addBoundGuiCallback(this) { activity, result ->
                    activity.displaySharingDialog(result)
                }
        }
    }

    /**
     * The player view is released after the base teardown.
     */
    override fun onDestroy() {
        super.onDestroy()
        callRecordingPlayerView.release()
    }

    override fun onResume() {
        super.onResume()
        callRecordingPlayerView.resume()
    }

    /**
     * The player pauses before the base pause runs, mirroring the resume order above.
     */
    override fun onPause() {
        callRecordingPlayerView.pause()
        super.onPause()
    }

    /**
     * Looks up the email text inside the clicked row and opens a mail app addressed to it. It
     * throws if the row has no email view.
     */
    fun emailElementClick(v: View) {
        val emailView = v.findViewByIdOrThrow<TextView>(R.id.email_view)
        startActivity(
            Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailView.text.toString(), null))
        )
    }

    /**
     * Opens the same call selector dialog as the call button, for the number shown in the clicked
     * row.
     */
    fun phoneElementClick(v: View) {
        val phoneNumberView = v.findViewByIdOrThrow<TextView>(R.id.phone_number_view)
        val dialog =
            CallSelectorKekuPromptDialogFragment.newInstance(phoneNumberView.text.toString(), MainScreenTab.Calls)
        dialog.show(supportFragmentManager, dialog.tag)
    }


    /**
     * Whole minutes come from integer division, so 119 billable seconds show as 1 minute. The cost
     * is divided by 100 and shown with three decimals: a cost of 1234 becomes "12.340". That
     * formatting uses the default locale, so the decimal separator can differ.
     */
    private fun getCallRateAndPrice(recentCall: RecentCall): String {
        val billableDuration = recentCall.billingDuration
        val billableMinutes = billableDuration / 60
        val priceUSD = String.format("%.3f", recentCall.cost.toDouble() / 100)

        // The when has no else branch, so it compiles only while missed, incoming and outgoing
        // cover every CallType value. Incoming calls add a duration only when at least one whole
        // minute was billed; missed calls show just the label.
        return when (recentCall.direction) {
            CallType.missed -> getString(R.string.missed_call)

            CallType.incoming -> {
                getString(R.string.incoming_call).let {
                    if (billableMinutes > 0) {
                        "$it. ${getString(R.string.billable_duration, billableMinutes)}"
                    } else {
                        it
                    }
                }
            }

            CallType.outgoing -> {
                "${getString(R.string.outgoing_call)}. ${getString(
                    R.string.billable_rate,
                    recentCall.rate
                )} x ${getString(R.string.billable_duration, billableMinutes)} = ${"$"}$priceUSD"
            }
        }

    }
}
