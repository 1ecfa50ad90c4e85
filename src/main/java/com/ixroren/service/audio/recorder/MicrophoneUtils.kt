/*
 * Probes the microphone by briefly opening a 16-bit PCM AudioRecord at 44100 Hz, starting it and
 * reading one minimum-size buffer. It returns true only when that read yields data, and any
 * exception is logged and reported as false.
 */
package com.ixroren.service.audio.recorder

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.ixroren.infra.createLogger

object MicrophoneUtils {
    private val log by lazy { createLogger(this::class.java) }
    private val channelConfig = AudioFormat.CHANNEL_IN_DEFAULT
    private val audioFormat = AudioFormat.ENCODING_PCM_16BIT
    private val sampleRate: Int = 44100


    fun isMicrophoneAvailable(): Boolean {
        fun impl(): Boolean {
            val minSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
            // A non-positive size means this configuration is unsupported or the query failed, so
            // no recorder is opened.
            if (minSize > 0) {
                val audioRecorder = AudioRecord(
                    MediaRecorder.AudioSource.MIC, sampleRate,
                    channelConfig, audioFormat, minSize
                )

                return try {
                    val audioData = ByteArray(minSize)

                    audioRecorder.startRecording()
                    val readBytes = audioRecorder.read(audioData, 0, audioData.size)
                    readBytes > 0
                } finally {
                    audioRecorder.stop()
                    audioRecorder.release()
                }
            }
            return false
        }

        return try {
            impl()
        } catch (ex: Exception) {
            log.warn("Microphone is unavailable ", ex)
            false
        }
    }
}
