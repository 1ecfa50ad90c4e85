/*
 * Measures a recording's elapsed time from construction and converts it to a VoiceRecord only
 * above VoiceRecorder.MIN_DURATION_MILLIS, so exactly 1000 ms gives null.
 */
package com.ixroren.service.audio.recorder

import java.io.File

class RecordingProcess(private val targetFile: File) {
    private var startTime: Long = System.currentTimeMillis()

    val duration: Long
        get() = System.currentTimeMillis() - startTime

    internal fun toVoiceRecord(): VoiceRecord? {
        val currentDuration = duration
        return if (currentDuration > VoiceRecorder.MIN_DURATION_MILLIS)
            VoiceRecord(targetFile, currentDuration)
        else
            null
    }
}
