/*
 * Holds the call settings for one extension and converts them to and from an Android Bundle. The
 * companion offers a default value and a codec. The codec writes each field under its own key and
 * reads them back in constructor order. Nested extension, phone number and greeting values go
 * through their own codecs.
 */
package com.ixroren.core.model.callerid.extensions

import android.os.Bundle
import com.ixroren.api.struct.Greeting
import com.ixroren.api.type.Extension
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.utils.BundleCodec
import com.ixroren.utils.getBundle
import com.ixroren.utils.putBundle
import com.ixroren.utils.Collections.toArrayList

data class ExtensionSettings(
        var extension: Extension,
        var forwardingNumber: PhoneNumber?,
        var greeting: Greeting?,
        var availableExtensions: List<String>,
        var voicemailForwarding: Boolean,
        var voicemailGreeting: Greeting?) {

    companion object {

        private const val EXTENSION_FIELD = "extension"
        private const val AVAILABLE_EXTENSIONS = "available_extensions"
        private const val GREETING_FIELD = "greeting"
        private const val PHONE_NUMBER_FIELD = "forwarding_phone_number"
        private const val VOICEMAIL_FORWARD = "voicemail_forward"
        private const val VOICEMAIL_GREETING = "voicemail_greeting"

        /**
         * This is a getter, not a stored value, so each access builds a fresh instance and callers
         * can change the var fields without affecting later defaults. It uses the root extension
         * with no forwarding number, no greetings, an empty available list and voicemail
         * forwarding off.
         */
        val default: ExtensionSettings
            get() = ExtensionSettings(
                    Extension.rootExtension,
                    null,
                    null,
                    emptyList(),
                    false,
                    null
            )

        val bundleCodec: BundleCodec<ExtensionSettings> = object : BundleCodec<ExtensionSettings> {

            val extensionCodec = Extension.bundleCodec
            val phoneNumberCodec = PhoneNumber.bundleCodec
            val greetingCodec = Greeting.bundleCodec

            // Keys must match the ones readBundle uses. The available list is turned into an
            // ArrayList because putStringArrayList accepts only that type.
            override fun writeBundle(value: ExtensionSettings, bundle: Bundle) {
                bundle.putBundle(EXTENSION_FIELD, value.extension, extensionCodec)
                bundle.putBundle(PHONE_NUMBER_FIELD, value.forwardingNumber, phoneNumberCodec)
                bundle.putBundle(GREETING_FIELD, value.greeting, greetingCodec)
                bundle.putStringArrayList(AVAILABLE_EXTENSIONS, value.availableExtensions.toArrayList())
                bundle.putBoolean(VOICEMAIL_FORWARD, value.voicemailForwarding)
                bundle.putBundle(VOICEMAIL_GREETING, value.voicemailGreeting, greetingCodec)
            }

            // The extension and the available-extensions list are required, and the !! throws
            // NullPointerException if either is missing. A missing voicemail flag reads as false,
            // since that is the Bundle.getBoolean default.
            override fun readBundle(bundle: Bundle): ExtensionSettings = ExtensionSettings(
                    bundle.getBundle(EXTENSION_FIELD, extensionCodec)!!,
                    bundle.getBundle(PHONE_NUMBER_FIELD, phoneNumberCodec),
                    bundle.getBundle(GREETING_FIELD, greetingCodec),
                    bundle.getStringArrayList(AVAILABLE_EXTENSIONS)!!,
                    bundle.getBoolean(VOICEMAIL_FORWARD),
                    bundle.getBundle(VOICEMAIL_GREETING, greetingCodec)
            )
        }


    }
}
