package com.ixroren.core.calls

/**
 * Provides controls for ongoing call.
 */
interface CallSessionControls {

    /**
     * Listener for call state changes.
     */
    var listener: Listener?

    /** Terminate the call for any reason. */
    fun hangup(reason: HangupReason)

    /** Accepts the call. */
    fun accept()

    /** Rejects the call. */
    fun reject()

    /**
     * Sends the given DTMF tones over the ongoing call.
     */
    fun sendDTMF(tone: String)

    interface Listener {

        /** The call was accepted by the other party. */
        fun onAccepted()

        /** The call was rejected by the other party. */
        fun onRejected()

        /** The call was dropped by any party for any reason. */
        fun onFinished()

    }

    /**
     * Lowercase names are kept as they stand, since renaming changes what name and valueOf return.
     */
    enum class HangupReason {
        dropped,
        rejected,
        remoteDropped
    }

}
