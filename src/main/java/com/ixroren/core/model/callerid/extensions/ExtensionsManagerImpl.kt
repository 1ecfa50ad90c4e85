/*
 * Keeps an in-memory list of call-forwarding rules for one caller ID and derives every extension
 * list and settings object from it. Changes send a request through the API client and swap in a
 * new list inside the mapping step of the returned future. start fetches the rules before the
 * manager exists, so every other method reads that fetched list. A root-extension rule with no
 * forwarding number, greeting or voicemail setting is never stored: adding one sends no request,
 * and updating a rule to that state removes it.
 */
package com.ixroren.core.model.callerid.extensions

import com.ixroren.api.http.KekuApiClient
import com.ixroren.api.http.request.v2.virtualnumbers.AddCallForwardingRule
import com.ixroren.api.http.request.v2.virtualnumbers.GetCallForwardingRuleList
import com.ixroren.api.http.request.v2.virtualnumbers.RemoveCallForwardingRule
import com.ixroren.api.http.request.v2.virtualnumbers.UpdateCallForwardingRule
import com.ixroren.api.struct.CallForwardingRule
import com.ixroren.api.struct.Greeting
import com.ixroren.api.type.Extension
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.utils.Futures.completedFuture
import com.ixroren.utils.Futures.failedFuture
import com.ixroren.utils.concurrent.ListenableFuture

import java.util.NoSuchElementException

/**
 * callForwardingRules is a var that each change replaces with a new list rather than editing, and
 * every getter here reads it.
 */
internal class ExtensionsManagerImpl(
    private val apiClient: KekuApiClient,
    override val callerID: PhoneNumber,
    private var callForwardingRules: List<CallForwardingRule>
) : ExtensionsManager {

    companion object {
        /**
         * The manager is built only from the rule list the server returns for managedCallerId, so
         * the returned future fails if that request fails.
         */
        fun start(apiClient: KekuApiClient, managedCallerId: PhoneNumber): ListenableFuture<ExtensionsManager> {
            val request = GetCallForwardingRuleList(managedCallerId)
            return apiClient.execute(request)
                .map { ExtensionsManagerImpl(apiClient, managedCallerId, it) }
        }
    }

    /**
     * Recomputed on each read from the current rules, so it reflects the most recent add, update
     * or remove.
     */
    override val departmentExtensions: List<Extension> get() {
        val possibleDepartExtensions = callForwardingRules
            .filter { it.extension.isDepartmentExtension() }
            .map { it.extension }

        // The default fallback extension is always included even when no rule exists for it, and
        // it goes at the end: rules for department extensions 1 and 3 give [1, 3, fallback].
        return if (!possibleDepartExtensions.contains(Extension.defaultFallbackExtension)) {
            possibleDepartExtensions + listOf(Extension.defaultFallbackExtension)
        } else {
            possibleDepartExtensions
        }
    }

    override val employeeExtensions: List<Extension> get() {
        return callForwardingRules
            .filter { it.extension.isEmployeeExtension() }
            .map { it.extension }
    }

    /**
     * A missing root rule gives ExtensionSettings.default, and a missing fallback rule gives
     * locally built settings. Any other missing extension throws NoSuchElementException instead of
     * returning a failed future.
     */
    override fun getExtensionSettings(extension: Extension) : ExtensionSettings {
        val callForwardingRule = getCallForwardingRuleForExtension(extension)
        if (callForwardingRule == null && extension == Extension.rootExtension) {
            return ExtensionSettings.default
        }

        if (callForwardingRule == null && extension == Extension.defaultFallbackExtension) {
            // don't send a request to server for a default extension
            return getDepartmentDefaultDefaultExtensionSettings()
        }

        if (callForwardingRule == null) {
            throw NoSuchElementException("No such extension ${extension.raw}")
        }

        return ExtensionSettings(
            extension = extension,
            forwardingNumber = callForwardingRule.forwardPhoneNumber,
            greeting = callForwardingRule.greeting,
            availableExtensions = getAvailableExtensions(extension),
            voicemailForwarding = callForwardingRule.voicemailForwarding,
            voicemailGreeting = callForwardingRule.voicemailGreeting
        )
    }

    /**
     * A department or employee extension gets the free numbers of its range plus its own raw
     * value, so its current number stays a choice. The fallback gets only itself, and any other
     * extension gets an empty list.
     */
    private fun getAvailableExtensions(extension: Extension): List<String> {
        if (extension.isDepartmentExtension()) {
            return getDepartmentAvailableExtensions() + listOf(extension.raw)
        }
        if (extension.isEmployeeExtension()) {
            return getEmployeeAvailableExtensions() + listOf(extension.raw)
        }
        if (extension == Extension.defaultFallbackExtension) {
            return listOf(extension.raw)
        }
        return emptyList()
    }

    /**
     * This is a template for a new employee entry, so it lists only free numbers from 700 to 799.
     */
    override val employeeDefaultExtensionSettings: ExtensionSettings get() {
        return ExtensionSettings(
            extension = Extension.rootExtension,
            forwardingNumber = null,
            greeting = null,
            availableExtensions = getEmployeeAvailableExtensions(),
            voicemailForwarding = false,
            voicemailGreeting = null
        )
    }

    /**
     * This is a template for a new department entry, so it lists only free numbers from 1 to 6.
     */
    override val departmentDefaultExtensionSettings: ExtensionSettings get() {
        return ExtensionSettings(
            extension = Extension.rootExtension,
            forwardingNumber = null,
            greeting = null,
            availableExtensions = getDepartmentAvailableExtensions(),
            voicemailForwarding = false,
            voicemailGreeting = null
        )
    }

    /**
     * Used when the fallback extension has no rule; its only choice is "0".
     */
    fun getDepartmentDefaultDefaultExtensionSettings(): ExtensionSettings {
        return ExtensionSettings(
            extension = Extension.defaultFallbackExtension,
            forwardingNumber = null,
            greeting = null,
            availableExtensions = listOf("0"),
            voicemailForwarding = false,
            voicemailGreeting = null
        )
    }

    override fun addExtension(
        extension: Extension,
        forwardingNumber: PhoneNumber?,
        greeting: Greeting?,
        voicemailForwarding: Boolean,
        voicemailGreeting: Greeting?
    ): ListenableFuture<Unit> {
        // A duplicate is reported as a failed future rather than thrown, and no request is sent.
        val existingExtension = getCallForwardingRuleForExtension(extension)
        if (existingExtension != null) {
            return failedFuture(ExtensionAlreadyExistsException(extension))
        }
        // An empty root configuration completes without a request and without a new rule, so
        // getExtensionSettings keeps returning ExtensionSettings.default for root.
        if (
            extension == Extension.rootExtension &&
            forwardingNumber == null &&
            greeting == null &&
            !voicemailForwarding &&
            voicemailGreeting == null
        ) {
            return completedFuture(Unit)
        }

        val addCallForwardingRule = AddCallForwardingRule(
            srcPhoneNumber = callerID,
            forwardPhoneNumber = forwardingNumber,
            extension = extension,
            fileId = greeting?.fileId,
            voicemailForwarding = voicemailForwarding,
            vmGreetingFile = voicemailGreeting?.fileId
        )

        // The id from the server becomes the new rule's id. The request carried only greeting file
        // ids, but the stored rule keeps the full Greeting objects.
        return apiClient.execute(addCallForwardingRule)
            .map { id ->
                val newCallForwardingRule = CallForwardingRule(
                    id = id,
                    srcPhoneNumber = callerID,
                    forwardPhoneNumber = forwardingNumber,
                    extension = extension,
                    greeting = greeting,
                    voicemailForwarding = voicemailForwarding,
                    voicemailGreeting = voicemailGreeting
                )
                callForwardingRules = callForwardingRules + newCallForwardingRule
            }
    }

    override fun updateExtension(
        extensionUpdate: Pair<Extension, Extension>,
        forwardingNumber: PhoneNumber?,
        greeting: Greeting?,
        voicemailForwarding: Boolean,
        voicemailGreeting: Greeting?
    ): ListenableFuture<Unit> {
        val oldExtension = extensionUpdate.first
        val newExtension = extensionUpdate.second

        val oldForwardRule = getCallForwardingRuleForExtension(oldExtension)
        val newForwardRule = getCallForwardingRuleForExtension(newExtension)
        // The update below targets oldForwardRule.id. Renaming onto an extension that another rule
        // already holds is therefore refused, while old and new being the same rule passes.
        if (
            oldForwardRule != null &&
            newForwardRule != null &&
            oldForwardRule.id != newForwardRule.id
        ) {
            return failedFuture(
                IllegalArgumentException("It's illegal to change 'CallForwardingRuleId'")
            )
        }

        // With no rule for the old extension this becomes an add of the new one, which still fails
        // if the new extension is taken.
        if (oldForwardRule == null) {
            return addExtension(
                extension = newExtension,
                forwardingNumber = forwardingNumber,
                greeting = greeting,
                voicemailForwarding = voicemailForwarding,
                voicemailGreeting = voicemailGreeting
            )
        }

        // Clearing every setting on the root rule deletes it rather than storing an empty rule.
        if (
            oldExtension == Extension.rootExtension &&
            forwardingNumber == null &&
            greeting == null &&
            !voicemailForwarding &&
            voicemailGreeting == null
        ) {
            return removeExtension(Extension.rootExtension)
        }

        val updateCallForwardingRule = UpdateCallForwardingRule(
            ruleId = oldForwardRule.id,
            forwardPhoneNumber = forwardingNumber,
            extension = newExtension,
            greetingFileId = greeting?.fileId,
            voicemailForwarding = voicemailForwarding,
            vmGreetingFile = voicemailGreeting?.fileId
        )

        return apiClient.execute(updateCallForwardingRule)
            .map {
                val newCallForwardingRule = oldForwardRule.copy(
                    forwardPhoneNumber = forwardingNumber,
                    extension = newExtension,
                    greeting = greeting,
                    voicemailForwarding = voicemailForwarding,
                    voicemailGreeting = voicemailGreeting
                )
                // The updated rule replaces the old one by id and moves to the end of the list.
                callForwardingRules = callForwardingRules.filter { it.id != oldForwardRule.id } + newCallForwardingRule
            }
    }

    override fun removeExtension(extension: Extension): ListenableFuture<Unit> {
        val existingExtension = getCallForwardingRuleForExtension(extension)
        // Removing an absent extension succeeds without a request.
        if (existingExtension == null) {
            // No such extension exists
            return completedFuture(Unit)
        }

        return apiClient.execute(RemoveCallForwardingRule(existingExtension.id))
            .map {
                callForwardingRules = callForwardingRules - existingExtension
            }
    }

    /**
     * Walks from to to inclusively and keeps numbers that no rule uses as its raw extension value,
     * stopping after max hits. For example, from 1 to 6 with rules using "2" and "5" gives [1, 3,
     * 4, 6]. A reversed range gives an empty list.
     */
    private fun getAvailableExtensions(
        from: Int,
        to: Int,
        max: Int
    ): List<String> {
        val result = mutableListOf<String>()
        if (from > to) {
            return result
        }

        for (i in from..to) {
            if (!callForwardingRules.map { it.extension.raw }.contains(i.toString())) {
                result.add(i.toString())
            }
            // The size is checked after the add, so with max 10 the scan stops right after the
            // tenth free number.
            if (result.size >= max) {
                break
            }
        }
        return result
    }

    private fun getEmployeeAvailableExtensions(): List<String> {
        return getAvailableExtensions(700, 799, 10)
    }

    private fun getDepartmentAvailableExtensions(): List<String> {
        return getAvailableExtensions(1, 6, 10)
    }

    /**
     * Matches by Extension equality and returns the first rule found, or null when none matches.
     */
    private fun getCallForwardingRuleForExtension(extension: Extension): CallForwardingRule? {
        return callForwardingRules.firstOrNull { it.extension == extension }
    }
}
