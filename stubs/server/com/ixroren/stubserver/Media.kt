// Stand-in of the app's own Keku server (not rebuilt): its media: reading a multipart/form-data
// upload (greetings), the length of an uploaded greeting (AAC ADTS as the app records, or WAV), and the
// WAV files it serves for call recordings and voicemails (silence of the call's length: no audio
// passes through the stand-in).
package com.ixroren.stubserver

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

class Part(val name: String, val fileName: String?, val contentType: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)
}

object Media {
    /** The parts of a multipart body whose Content-Type header is [contentType]. */
    fun parseMultipart(contentType: String, body: ByteArray): List<Part> {
        val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType)?.groupValues?.get(1) ?: return emptyList()
        val delimiter = "--$boundary".toByteArray()
        val parts = mutableListOf<Part>()
        var start = indexOf(body, delimiter, 0)
        while (start >= 0) {
            val headersStart = start + delimiter.size + 2 // past the CRLF after the delimiter
            if (headersStart > body.size || body[start + delimiter.size] == '-'.code.toByte()) break
            val headersEnd = indexOf(body, "\r\n\r\n".toByteArray(), headersStart)
            val next = indexOf(body, "\r\n".toByteArray() + delimiter, headersEnd)
            if (headersEnd < 0 || next < 0) break
            val headers = String(body, headersStart, headersEnd - headersStart, Charsets.UTF_8).split("\r\n")
            val disposition = headers.firstOrNull { it.startsWith("Content-Disposition", true) }.orEmpty()
            val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: ""
            val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            val type = headers.firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim()
            parts += Part(name, fileName, type, body.copyOfRange(headersEnd + 4, next))
            start = next + 2
        }
        return parts
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        if (from < 0) return -1
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }

    /** (MIME type, whole seconds) of an AAC ADTS or WAV file, or null for another format. */
    fun audioLength(bytes: ByteArray): Pair<String, Int>? = when {
        bytes.size > 44 && String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF" && String(bytes, 8, 4, Charsets.US_ASCII) == "WAVE" -> {
            val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val byteRate = header.getInt(28)
            if (byteRate <= 0) null else "audio/wav" to ((bytes.size - 44) / byteRate)
        }
        bytes.size > 7 && (bytes[0].toInt() and 0xFF) == 0xFF && (bytes[1].toInt() and 0xF6) == 0xF0 -> adtsSeconds(bytes)?.let { "audio/aac" to it }
        else -> null
    }

    private val adtsRates = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)

    /** Counts the ADTS frames (1024 samples each, frame length in the header) at the stream's sample rate. */
    private fun adtsSeconds(bytes: ByteArray): Int? {
        var offset = 0
        var samples = 0L
        var rate = 0
        while (offset + 7 <= bytes.size) {
            val b = { i: Int -> bytes[offset + i].toInt() and 0xFF }
            if (b(0) != 0xFF || (b(1) and 0xF0) != 0xF0) return null
            rate = adtsRates.getOrNull((b(2) shr 2) and 0x0F) ?: return null
            val frameLength = ((b(3) and 0x03) shl 11) or (b(4) shl 3) or (b(5) shr 5)
            if (frameLength < 7) return null
            samples += 1024L * ((b(6) and 0x03) + 1)
            offset += frameLength
        }
        return if (rate == 0) null else (samples / rate).toInt()
    }

    /** A WAV file of [seconds] of silence, 8 kHz, 8-bit mono. */
    fun silentWav(seconds: Int): ByteArray {
        val dataSize = 8000 * seconds.coerceAtLeast(0)
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        header.put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVE".toByteArray())
        header.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
        header.put("data".toByteArray()).putInt(dataSize)
        return ByteArrayOutputStream().apply {
            write(header.array())
            write(ByteArray(dataSize) { 0x80.toByte() })
        }.toByteArray()
    }
}
