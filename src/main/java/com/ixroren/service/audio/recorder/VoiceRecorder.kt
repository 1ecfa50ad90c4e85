/*
 * Records microphone audio to an AAC ADTS file through MediaRecorder. The companion picks a
 * timestamped file in the app temp directory on the disk-IO thread, builds and prepares the
 * recorder, and attaches listeners that stop and release it on error or info events. An instance
 * holds at most one active recorder: recordVoice checks the microphone, starts recording and
 * returns a RecordingProcess, and completeRecording clears, stops and converts it.
 */
package com.ixroren.service.audio.recorder

import android.media.MediaRecorder
import com.ixroren.KekuApplication
import com.ixroren.core.Threads
import com.ixroren.infra.createLogger
import com.ixroren.utils.AppFileDirectories
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.withMkdirs
import io.reactivex.MaybeEmitter
import java.io.File
import java.io.IOException
import java.util.MissingResourceException
import java.util.concurrent.Callable

class VoiceRecorder(
    val targetFile: File
) {
    companion object {
        private val log by lazy { createLogger(VoiceRecorder::class.java) }

        const val AUDIO_ENCODING_BIT_RATE = 48_000
        const val AUDIO_CHANNELS = 2
        const val AUDIO_SAMPLING_RATE = 44_100

        const val OUTPUT_FORMAT = MediaRecorder.OutputFormat.AAC_ADTS
        const val AUDIO_SOURCE = MediaRecorder.AudioSource.DEFAULT

        // fixme avoid hardcoding encoder (consistent with extension)
        const val AUDIO_ENCODER = MediaRecorder.AudioEncoder.AAC
        private const val FILE_EXTENSION = "aac"
        const val MIN_DURATION_MILLIS = 1_000L

        /**
         * File creation runs off the caller's thread, and the future yields a recorder bound to
         * that file that is not yet recording.
         */
        fun prepare(): ListenableFuture<VoiceRecorder> {
            return tempVoiceRecordFile().map { VoiceRecorder(targetFile = it) }
        }

        fun tempVoiceRecordFile(): ListenableFuture<File> {
            return Threads.diskIO.submit(Callable {
                val cacheDir = AppFileDirectories.getTempDir(KekuApplication.context)
                val serviceDir = File(cacheDir, "__voice__").withMkdirs()
                // Two calls within the same millisecond produce the same file name.
                File(serviceDir, "${System.currentTimeMillis()}.$FILE_EXTENSION")
            })
        }

        @Throws(IOException::class)
        private fun createRecorder(outputFile: File): MediaRecorder {
            // MediaRecorder expects this order: source, output format, encoder, then parameters
            // and output file, with prepare last, which can throw IOException.
            return MediaRecorder().apply {
                setAudioSource(AUDIO_SOURCE)
                setOutputFormat(OUTPUT_FORMAT)
                setAudioEncoder(AUDIO_ENCODER)

                setAudioChannels(AUDIO_CHANNELS)
                setAudioEncodingBitRate(AUDIO_ENCODING_BIT_RATE)
                setAudioSamplingRate(AUDIO_SAMPLING_RATE)

                setOutputFile(outputFile.absolutePath)

                prepare()
            }.withListeners()
        }

        private fun MediaRecorder.withListeners(): MediaRecorder {
            val rec = this

            rec.setOnErrorListener { _, what, extra ->
                stopRecorder(rec)
                val errMessage = "Recorder error (what: $what, extra: $extra)"
                log.error(errMessage)
            }

            rec.setOnInfoListener { _, what, extra ->
                log.warn("onInfo: (what: $what, extra: $extra)")
                stopRecorder(rec)
            }

            return rec
        }

        /**
         * Release sits in finally so the recorder is freed whether stop succeeded, was illegal in
         * its current state or failed otherwise.
         */
        private fun stopRecorder(recorder: MediaRecorder) {
            try {
                recorder.stop()
            } catch (criticalFail: IllegalStateException) {
                // recorder was not started or is already stopped
            } catch (e: Exception) {
                log.error("Failed to stop record: ", e)
            } finally {
                recorder.release()
            }
        }
    }

    private val log by lazy { createLogger(VoiceRecorder::class.java) }

    private var emitter: MaybeEmitter<VoiceRecord>? = null
    /**
     * Non-null while recording, and both isRecording and the guard in recordVoice read it.
     */
    private var recorder: MediaRecorder? = null
        set(value) {
            if (value == null) {
                log.info("Recorder removed")
            } else {
                log.info("New recorder created")
            }
            field = value
        }

    @Throws(IOException::class)
    fun recordVoice(): RecordingProcess {
        // The microphone probe opens and releases its own AudioRecord before any MediaRecorder is
        // created here.
        if (recorder != null) throw IllegalStateException("Already recording")
        if (!MicrophoneUtils.isMicrophoneAvailable()) throw MissingResourceException(
            "Microphone is busy",
            "MicrophoneUtils",
            "mic"
        )

        // fixme should we avoid recorder usage on Main thread ?
        createRecorder(targetFile).let {
            it.start()
            // Assigned only after start returns, so a start that throws leaves the instance
            // reporting not recording.
            recorder = it
            return RecordingProcess(targetFile)
        }
    }

    fun completeRecording(recordingProcess: RecordingProcess): VoiceRecord? {
        fun completeRecord(recorder: MediaRecorder): VoiceRecord? {
            // Clearing the field first makes a second call find no recorder and return null.
            this.recorder = null
            stopRecorder(recorder)
            return recordingProcess.toVoiceRecord()
        }

        log.error("Complete recording")
        // Null when nothing is recording, or when the take lasted 1000 ms or less.
        return recorder?.let(::completeRecord)
    }

    fun isRecording(): Boolean {
        return recorder != null
    }

}
