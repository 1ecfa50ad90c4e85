/*
 * Contract for reading and changing caller-ID extensions. The caller ID, the department and
 * employee extension lists and their default settings are read directly. Adding, updating and
 * removing return futures that complete with Unit. The default-extension update is a default
 * method built on updateExtension, so implementers supply only that method.
 */
package com.ixroren.core.model.callerid.extensions

import com.ixroren.api.struct.Greeting
import com.ixroren.api.type.Extension
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.utils.concurrent.ListenableFuture

interface ExtensionsManager {

    val callerID: PhoneNumber
    val departmentDefaultExtensionSettings: ExtensionSettings
    val departmentExtensions: List<Extension>
    val employeeDefaultExtensionSettings: ExtensionSettings
    val employeeExtensions: List<Extension>

    fun addExtension(extension: Extension,
                     forwardingNumber: PhoneNumber?,
                     greeting: Greeting?,
                     voicemailForwarding: Boolean,
                     voicemailGreeting: Greeting?): ListenableFuture<Unit>

    fun getExtensionSettings(extension: Extension): ExtensionSettings

    fun updateExtension(extensionUpdate: Pair<Extension, Extension>,
                        forwardingNumber: PhoneNumber?,
                        greeting: Greeting?,
                        voicemailForwarding: Boolean,
                        voicemailGreeting: Greeting?): ListenableFuture<Unit>

    /**
     * Passes the root extension as both elements of the pair, so only forwarding, greetings and
     * the voicemail flag change and the extension stays root.
     */
    fun updateDefaultExtension(forwardingNumber: PhoneNumber?,
                               greeting: Greeting?,
                               voicemailForwarding: Boolean,
                               voicemailGreeting: Greeting?): ListenableFuture<Unit> =
            updateExtension(Pair(Extension.rootExtension, Extension.rootExtension),
                    forwardingNumber, greeting, voicemailForwarding, voicemailGreeting)

    fun removeExtension(extension: Extension): ListenableFuture<Unit>

}
