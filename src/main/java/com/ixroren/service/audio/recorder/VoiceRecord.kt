/*
 * Pairs a recorded audio file with its duration in milliseconds.
 */
package com.ixroren.service.audio.recorder

import java.io.File

data class VoiceRecord(
    val file: File,
    val duration: Long = 0L
)
