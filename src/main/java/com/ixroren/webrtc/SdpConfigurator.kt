/*
 * Rewrites SDP text line by line for WebRTC audio negotiation. selectPreferredCodec moves the
 * ISAC/16000 payload type and payload type 0 to the front of the audio m-line, in an order set by
 * useHqCodecs. removeCrypto drops a=crypto lines and blank lines, and tuneG722 returns its input
 * as given. The functions share no state besides the logger.
 */
package com.ixroren.webrtc

import com.ixroren.infra.logger
import java.util.regex.Pattern

@Suppress("SpellCheckingInspection", "SENSELESS_COMPARISON")
object SdpConfigurator {
    private val log by logger()

    @JvmStatic
    @JvmOverloads
    fun selectPreferredCodec(sdpDescription: String, useHqCodecs: Boolean = true): String {
        val lines = sdpDescription.split("\n").dropLastWhile { it.isEmpty() }.toTypedArray()
        var mLineIndex = -1
        var isac16kRtpMap: String? = null
        val isac16kRegex = Pattern.compile("^a=rtpmap:(\\d+) ISAC/16000[\r]?$")
        var i = 0
        // Stops once both an m=audio line and an ISAC/16000 rtpmap are known; another m=audio line
        // met before the rtpmap replaces the index.
        while (i < lines.size && (mLineIndex == -1 || isac16kRtpMap == null)) {
            if (lines[i].startsWith("m=audio ")) {
                mLineIndex = i++
                continue
            }
            val isac16kMatcher = isac16kRegex.matcher(lines[i])
            if (isac16kMatcher.matches()) {
                isac16kRtpMap = isac16kMatcher.group(1)
            }
            i++
        }
        if (mLineIndex == -1) {
            log.debug("No m=audio line, so can't prefer iSAC")
            return sdpDescription
        }
        if (isac16kRtpMap == null) {
            log.debug("No ISAC/16000 line, so can't prefer iSAC")
            return sdpDescription
        }
        // Trimming the carriage return keeps the last payload token comparable; the first three
        // tokens (media, port, protocol) are copied unchanged.
        val origLineParts = lines[mLineIndex].trimEnd('\r').split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()
        val newMLine = StringBuilder()
        var origPartIndex = 0
        newMLine.append(origLineParts[origPartIndex++]).append(" ")
        newMLine.append(origLineParts[origPartIndex++]).append(" ")
        newMLine.append(origLineParts[origPartIndex++]).append(" ")
        // For "m=audio 9 RTP/SAVPF 111 103 0 8" with ISAC as 103, true yields "m=audio 9 RTP/SAVPF
        // 103 0 111 8 " and false yields "m=audio 9 RTP/SAVPF 0 103 111 8 "; 0 is added even if it
        // was absent.
        if (useHqCodecs) {
            newMLine.append(isac16kRtpMap).append(" ")
            newMLine.append("0").append(" ")
        } else {
            newMLine.append("0").append(" ")
            newMLine.append(isac16kRtpMap).append(" ")
        }
        while (origPartIndex < origLineParts.size) {
            if (origLineParts[origPartIndex] != isac16kRtpMap && origLineParts[origPartIndex] != "0") {
                newMLine.append(origLineParts[origPartIndex]).append(" ")
            }
            ++origPartIndex
        }
        lines[mLineIndex] = newMLine.toString()
        val newSdpDescription = StringBuilder()
        for (line in lines) {
            newSdpDescription.append(line).append("\n")
        }
        log.debug("prefered codec: {}", newSdpDescription.toString())
        return newSdpDescription.toString()
    }

    @JvmStatic
    fun tuneG722(sdp: String, targetAudioFrequency: Int): String {
        return sdp
    }

    @JvmStatic
    fun removeCrypto(sdp: String): String {
        // lines() also splits on "\r\n", so the output uses bare "\n" and ends with one.
        return sdp.lines()
            .filter {
                log.debug("Processing line [{}] for containing crypto or blank", it)
                !it.startsWith("a=crypto") && !it.isBlank()
            }
            .joinToString(prefix = "", separator = "\n", postfix = "\n")
    }

}
