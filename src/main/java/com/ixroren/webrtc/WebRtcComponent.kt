/*
 * Performs one-time, process-wide setup of the WebRTC peer connection factory the first time any
 * instance is constructed. Hardware video acceleration is turned off during that setup.
 */
package com.ixroren.webrtc

import android.content.Context
import org.webrtc.PeerConnectionFactory

open class WebRtcComponent(context: Context) {

    init {
        initWebRtc(context)
    }

    private companion object {
        private var webrtcInitialized = false

        fun initWebRtc(context: Context) {
            // The lock on the companion object lets only one thread run the setup. Later calls see
            // the flag and return, even if they come from other instances or subclasses.
            synchronized(this) {
                if (!webrtcInitialized) {
                    initWebRtcImpl(context)
                    webrtcInitialized = true
                }
            }
        }

        private fun initWebRtcImpl(context: Context) {
            val initOpts = PeerConnectionFactory.InitializationOptions
                .builder(context)
                .setEnableVideoHwAcceleration(false)
                .createInitializationOptions()

            PeerConnectionFactory.initialize(initOpts)
        }
    }
}
