/*
 * Lets the user listen to an existing greeting or record a new one by holding a button, then
 * returns the current greeting, or null, as the activity result. The input greeting seeds the
 * `greeting` RxVar, and each change to it re-renders the screen: the player and download for a
 * greeting, or the record section when there is none. Pressing the record button starts a
 * RecordingController session, and releasing it completes the recording and uploads it. The
 * upload's result is written back into `greeting`, which switches the screen to the player.
 * `finish` waits for any pending completion or upload before it sets the result.
 */
package com.ixroren.ui.settings.callerid.extensions

import com.ixroren.utils.guiThreadScheduler
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.os.Bundle
import android.support.annotation.StringRes
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.ixroren.KekuApplication
import com.ixroren.android.ActivityWithContract
import com.ixroren.android.AppCompatKekuActivity
import com.ixroren.api.http.request.v2.greetings.UploadGreeting
import com.ixroren.api.struct.Greeting
import com.ixroren.core.model.callerid.extensions.GreetingsManager
import com.ixroren.service.audio.recorder.RecordingProcess
import com.ixroren.service.audio.recorder.VoiceRecord
import com.ixroren.service.audio.recorder.VoiceRecorder
import com.ixroren.ui.Navigation
import com.ixroren.ui.PulseButton
import com.ixroren.ui.player.PlayerView
import com.ixroren.ui.utils.DateUtils
import com.ixroren.ui.utils.visible
import com.ixroren.utils.BundleCodec
import com.ixroren.utils.ContractObject
import com.ixroren.utils.Futures.completedFuture
import com.ixroren.utils.Futures.displayProgressWithDialog
import com.ixroren.utils.Futures.flatMapWithBoundGui
import com.ixroren.utils.Futures.successGuiFx
import com.ixroren.utils.IntentDataContract
import com.ixroren.utils.None
import com.ixroren.utils.Option
import com.ixroren.utils.millis
import com.ixroren.utils.second
import com.ixroren.utils.toOption
import com.ixroren.utils.RxVar
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.permissons.Permission
import com.ixroren.utils.permissons.PermissionRequest
import com.ixroren.utils.rx.Interval

import io.reactivex.disposables.Disposable

import java.io.File
import java.util.MissingResourceException
import java.util.concurrent.TimeUnit

import org.Keku.R

/**
 * Contract-driven activity whose input is Input and whose output is a Greeting read from the
 * result intent.
 */
class GreetingActivity : ActivityWithContract<GreetingActivity.Input, Greeting>() {
    override val contract: Contract = Contract

    companion object Contract : ContractObject<Input, Greeting, GreetingActivity>(GreetingActivity::class) {

        override fun getInputCodec() = IntentDataContract.fromBundleCodec(Input.bundleCodec)
        /**
         * The codec handles a nullable Greeting and is cast to the non-null type the contract
         * expects, because `finish` may encode null when no greeting exists.
         */
        @Suppress("UNCHECKED_CAST") override fun getOutputCodec() = IntentDataContract.fromBundleCodec(Greeting.nullableBundleCodec) as IntentDataContract<Greeting>

        /**
         * Passing a null greeting opens the screen in recording mode; the returned future carries
         * the activity's result.
         */
        fun startGreetingActivity(navigation: Navigation<out AppCompatKekuActivity>, greeting: Greeting?): ListenableFuture<Greeting> {
            return startThisActivityForResult(navigation, Input(greeting))
        }
    }

    //region permissions

    private val recordVoicePermissionRequest = PermissionRequest(
            Permission.Microphone,
            R.string.microphone_permission_rationale,
            R.string.cant_record_greeting_without_microphone)

    //endregion

    //region views

    private val recordButtonHolder = ViewHolder(this, R.id.record_button, PulseButton::class)
    private val recordButton by recordButtonHolder

    private val recordHintViewHolder = ViewHolder(this, R.id.record_hint_view, TextView::class)
    private val recordHintView by recordHintViewHolder

    private val recordNewGreetingButtonHolder = ViewHolder(this, R.id.record_new_greeting_button, Button::class)
    private val recordNewGreetingButton by recordNewGreetingButtonHolder

    private val recordSectionHolder = ViewHolder(this, R.id.record_section, RelativeLayout::class)
    private val recordSection by recordSectionHolder

    private val greetingPlayerViewHolder = ViewHolder(this, R.id.greeting_player, PlayerView::class)
    private val greetingPlayerView by greetingPlayerViewHolder

    //endregion

    //region other fields

    private val greetingsManager: GreetingsManager by lazy {
        KekuApplication.keku.greetingsManager
    }

    /**
     * None means no greeting is recorded; every assignment re-runs the uiBind block in onCreate
     * and changes whether the options menu is shown.
     */
    private var greeting = RxVar<Option<Greeting>>(None)

    /**
     * Built during activity construction, so `VoiceRecorder.prepare()` starts before onCreate.
     */
    private val recordingController = RecordingController()

    //endregion

    //region lifecycle

    init {
        // Runs at construction time and registers each of the five holders declared above.
        registerViewHolder(recordButtonHolder)
        registerViewHolder(recordHintViewHolder)
        registerViewHolder(recordNewGreetingButtonHolder)
        registerViewHolder(recordSectionHolder)
        registerViewHolder(greetingPlayerViewHolder)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.add_greeting)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A null input greeting becomes None, so the record section is shown first.
        greeting.value = input.greeting.toOption()

        // With a greeting, the player and the re-record button are shown and the record section is
        // hidden; with None it is the reverse. invalidateOptionsMenu makes onCreateOptionsMenu run
        // again so the delete item follows the state.
        greeting.uiBind {
            val greeting = it.nullable

            greetingPlayerView.visible = greeting != null
            recordNewGreetingButton.visible = greeting != null
            recordSection.visible = greeting == null

            invalidateOptionsMenu()

            if (greeting != null) {
                // Fetches the greeting's file behind a progress dialog, then points the player at
                // the local path once it succeeds.
                greetingsManager.downloadGreeting(greeting.fileId).displayProgressWithDialog(this)
                        .successGuiFx(greetingPlayerView) { greetingFile ->
                            greetingPlayerView.player.mediaUrl = greetingFile.absolutePath
                        }
            }
        }

        recordNewGreetingButton.setOnClickListener {
            deleteGreetingAndStartOver()
        }

        recordButton.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // The permission flow may ask for microphone access;
                        // tryStartRecordingVoice still checks the grant before it starts
                        // recording.
                        withPermission(recordVoicePermissionRequest) {
                            recordingController.tryStartRecordingVoice()
                        }
                    }
                    // If no recording was started, this returns an already completed future and
                    // nothing is uploaded.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        recordingController.completeRecordingVoice()
                    }
                }
                // Returning false leaves the event unconsumed, so the button still handles the
                // touch itself.
                return false
            }
        })
    }

    /**
     * Any recording in progress is completed first, and the result is set only when that future
     * finishes, so a greeting uploaded at this point is included in the result.
     */
    override fun finish() {
        recordingController
                .completeRecordingVoice()
                .addListener { setResult(RESULT_OK, IntentDataContract.fromBundleCodec(Greeting.nullableBundleCodec).encodeData(greeting.value.nullable)); super.finish() }
    }

    //endregion

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The menu with the delete item is inflated only when a greeting exists; returning true
        // still displays the (possibly empty) menu.
        if (greeting.value != None) {
            menuInflater.inflate(R.menu.greeting_menu, menu)
        }
        return true
    }

    //region private methods

    private fun uploadGreeting(voiceRecord: VoiceRecord): ListenableFuture<Unit> {
        val uploadGreetingRequest = UploadGreeting(File(voiceRecord.file.toString()))
        // Sends the recorded file with a progress dialog; on success the returned greeting becomes
        // current, which triggers uiBind to show the player.
        return KekuApplication.keku.apiClient.execute(uploadGreetingRequest)
                .displayProgressWithDialog(this)
                .flatMapWithBoundGui(this) { _, greeting ->
                    this.greeting.value = greeting.toOption()
                    completedFuture(Unit)
                }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val menuId = item.itemId
        if (menuId == R.id.menu_delete_greeting) {
            deleteGreetingAndStartOver()
        }
        return false
    }

    /**
     * After confirmation, Yes sets the greeting to None, which brings back the record section;
     * this method only changes local state.
     */
    private fun deleteGreetingAndStartOver() {
        val message = getString(R.string.greetings_erase_existing)

        AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(android.R.string.yes) { dialog, id ->
                    dialog.cancel()
                    this@GreetingActivity.greeting.value = None
                }
                .setNegativeButton(android.R.string.no) { dialog, id ->
                    dialog.cancel()
                }
                .show()
    }

    /**
     * Owns the active RecordingProcess and the timer that updates the hint text while recording.
     */
    private inner class RecordingController {
        private var recording: RecordingProcess? = null
        private var durationSubscription: Disposable? = null

        /**
         * Preparation starts at construction; `voiceRecorder` waits up to one second on first use
         * for it to finish.
         */
        val voiceRecorderPreparation: ListenableFuture<VoiceRecorder> = VoiceRecorder.prepare()
        private val voiceRecorder: VoiceRecorder by lazy {
            voiceRecorderPreparation[1, TimeUnit.SECONDS]
        }

        val isRecordingVoice: Boolean
            get() = voiceRecorder.isRecording()

        fun tryStartRecordingVoice() {
            if (permissionsManager.isPermissionGranted(Permission.Microphone)) {
                startRecordingVoice()
            }
        }

        /**
         * State is cleared first, so the button animation stops and the hint resets. With no
         * recording the result is completed at once. If the recorder returned no record, an error
         * toast appears only when the recording lasted over 1000 ms and the microphone is still
         * granted: a 600 ms tap stays silent. Otherwise the record is uploaded.
         */
        fun completeRecordingVoice(): ListenableFuture<Unit> {
            val recording = this.recording
            val voiceRecord = if (recording != null) voiceRecorder.completeRecording(recording) else null
            log.info("Recording completed. Voice record = {}", voiceRecord)
            setRecordingState(null)

            return when {
                recording == null -> completedFuture(Unit)
                voiceRecord == null -> {
                    if (recording.duration > 1000 && permissionsManager.isPermissionGranted(Permission.Microphone)) {
                        displayErrorToUser(R.string.failed_to_record_greeting)
                    }
                    completedFuture(Unit)
                }
                else -> uploadGreeting(voiceRecord)
            }
        }

        /**
         * A leftover session is completed and its record dropped before a new one starts; if
         * starting fails, the state becomes null.
         */
        private fun startRecordingVoice() {
            recording?.let {
                voiceRecorder.completeRecording(it)
            }
            setRecordingState(startRecordingImpl())
        }

        private fun setRecordingState(recordingProcess: RecordingProcess?) {
            recording = recordingProcess

            // The `&&` short-circuits, so the recorder is queried only when a process exists.
            val isRecordingVoice = recordingProcess != null && isRecordingVoice

            log.debug("Recording mode: recording {}, isRecording {}", recordingProcess != null, isRecordingVoice)

            recordButton.setAnimationEnabled(recordingProcess != null)

            if (recordingProcess != null) {
                durationSubscription?.dispose()
                // The previous ticker is disposed first so only one updates the hint. startWith
                // emits immediately, then Interval emits every second on the GUI scheduler,
                // showing the elapsed duration formatted by DateUtils.
                durationSubscription = Interval(1.second, guiThreadScheduler).startWith(Unit).subscribe {
                    recordHintView.text = DateUtils.displayDuration(recordingProcess.duration.millis)
                }
            } else {
                durationSubscription?.dispose()
                recordHintView.text = getString(R.string.greetings_record_hint)
            }
        }

        /**
         * A MissingResourceException is reported as a busy microphone and any other exception as a
         * recording failure; both return null so no recording state is kept.
         */
        private fun startRecordingImpl(): RecordingProcess? {
            return try {
                voiceRecorder.recordVoice()
            } catch (e: MissingResourceException) {
                log.error("Microphone seems to be busy: ", e)
                displayErrorToUser(R.string.microphone_busy)
                null
            } catch (e: Exception) {
                log.error("Failure to record voice: ", e)
                displayErrorToUser(R.string.failed_to_record_greeting)
                null
            }
        }

        private fun displayErrorToUser(@StringRes error: Int) {
            Toast.makeText(this@GreetingActivity, error, Toast.LENGTH_LONG).show()
        }
    }

    //endregion

    //region input/output

    /**
     * @param greeting null means that recorded greeting should be created
     */
    data class Input(val greeting: Greeting?) {
        companion object {
            /**
             * The greeting is written under the "greeting" key only when it is non-null, and an
             * absent key reads back as Input(null), so a null greeting survives the round trip.
             */
            val bundleCodec: BundleCodec<Input> = object : BundleCodec<Input> {
                val greetingCodec: BundleCodec<Greeting> = Greeting.bundleCodec

                override fun writeBundle(value: Input, bundle: Bundle) {
                    if (value.greeting != null) {
                        bundle.putBundle("greeting", greetingCodec.createBundle(value.greeting))
                    }
                }

                override fun readBundle(bundle: Bundle): Input {
                    val greetingBundle = bundle.getBundle("greeting")
                    val greeting = if (greetingBundle != null) greetingCodec.readBundle(greetingBundle) else null
                    return Input(greeting)
                }
            }
        }
    }

    //endregion
}
