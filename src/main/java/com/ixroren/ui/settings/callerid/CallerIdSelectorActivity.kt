package com.ixroren.ui.settings.callerid

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.ixroren.KekuApplication
import com.ixroren.android.ActivityWithContract
import com.ixroren.android.AppCompatKekuActivity
import com.ixroren.api.http.request.v2.user.GetCallerIDList
import com.ixroren.api.http.request.v2.user.SetDefaultCallerId
import com.ixroren.api.struct.CallerID
import com.ixroren.api.struct.Greeting
import com.ixroren.api.type.Extension
import com.ixroren.core.model.callerid.extensions.ExtensionsManager
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.ui.Dialogs
import com.ixroren.ui.Navigation
import com.ixroren.utils.ContractObject
import com.ixroren.utils.Futures.addBoundGuiCallback
import com.ixroren.utils.Futures.displayProgressWithDialog
import com.ixroren.utils.IntentDataContract
import com.ixroren.utils.Option
import com.ixroren.utils.RxVal
import com.ixroren.utils.RxVar
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.toOption

import org.Keku.R

/**
 * Lists the caller ids of the account (GetCallerIDList) to pick the one calls and SMS go out
 * with; a virtual number's settings open CallerIdSettingsFragment, whose listener this is.
 */
class CallerIdSelectorActivity : ActivityWithContract<Unit, Unit>(), CallerIdSettingsFragment.Listener {

    /**
     * The future completes once the selection has been saved on the server and locally.
     */
    companion object Contract : ContractObject<Unit, Unit, CallerIdSelectorActivity>(CallerIdSelectorActivity::class) {
        override fun getInputCodec() = IntentDataContract.forUnit
        override fun getOutputCodec() = IntentDataContract.forUnit

        fun startSelectCallerIdActivity(navigation: Navigation<out AppCompatKekuActivity>): ListenableFuture<Unit> =
            startThisActivityForResult(navigation, Unit)
    }

    override val contract get() = Contract

    private val keku by lazy { KekuApplication.keku }
    private val adapter = CallerIdAdapter()

    /** The manager of the virtual number whose settings are shown; set before the fragment is. */
    private var extensionsManager: ExtensionsManager? = null
    private var managedCallerIdList: List<CallerID> = emptyList()

    override val employeeExtensions = RxVar<List<Extension>>(emptyList())
    override val departmentExtensions = RxVar<List<Extension>>(emptyList())
    override lateinit var defaultExtensionManager: CallerIdSettingsFragment.DefaultExtensionManager
    override lateinit var defaultForwardingPhoneNumber: PhoneNumber

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.callerid_selector)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val listView = findViewById<RecyclerView>(R.id.callerid_list_view)
        listView.layoutManager = LinearLayoutManager(this)
        listView.adapter = adapter

        adapter.settingsClicked.uiSubscribe { showSettings(it) }
        findViewById<View>(R.id.callerid_done_button).setOnClickListener { saveSelection() }

        // A load error closes the screen when its dialog is dismissed, since there is nothing to
        // pick. On success the preselected caller id is the one matching the locally stored id,
        // else the one marked default, else none.
        keku.apiClient.execute(GetCallerIDList())
            .displayProgressWithDialog(this)
            .addBoundGuiCallback(this,
                onSuccess = { activity, callerIds ->
                    activity.adapter.callerIdList = callerIds
                    val current = keku.userSettings.callerId
                    activity.adapter.selectedCallerId = callerIds.find { it.phoneNumber == current }
                        ?: callerIds.find { it.isDefault }
                },
                onFailure = { activity, error ->
                    Dialogs.showApiErrorHandlingMessageDialog(activity, error).setOnDismissListener { activity.finish() }
                })
    }

    /** The chosen caller id becomes the default on the server and in the user settings. */
    private fun saveSelection() {
        val selected = adapter.selectedCallerId
        // Nothing is selected when the list is empty, or when nothing matched and no entry is
        // default.
        if (selected == null) {
            Dialogs.showErrorDialog(this, R.string.select_caller_id)
            return
        }
        // The local caller id changes only after the server accepts it. A failed request leaves
        // both sides as they were.
        keku.apiClient.execute(SetDefaultCallerId(selected.phoneNumber))
            .displayProgressWithDialog(this)
            .addBoundGuiCallback(this,
                onSuccess = { activity, _ ->
                    keku.userSettings.callerId = selected.phoneNumber
                    activity.finishWithResult(Unit)
                },
                onFailure = { activity, error -> Dialogs.showApiErrorHandlingMessageDialog(activity, error) })
    }

    private fun showSettings(callerId: CallerID) {
        val phoneNumber = PhoneNumber.parse(callerId.phoneNumber).get()
        keku.startExtensionManager(phoneNumber)
            .displayProgressWithDialog(this)
            .addBoundGuiCallback(this,
                onSuccess = { activity, manager -> activity.openSettingsFragment(callerId, manager) },
                onFailure = { activity, error -> Dialogs.showApiErrorHandlingMessageDialog(activity, error) })
    }

    private fun openSettingsFragment(callerId: CallerID, manager: ExtensionsManager) {
        // Order matters here. The manager, the list and both lateinit properties are assigned
        // before the fragment is added, because the fragment reads them through Listener, and an
        // unassigned lateinit would throw.
        extensionsManager = manager
        managedCallerIdList = adapter.callerIdList
        // Forwarding starts from the user's own (not virtual) number when there is one.
        defaultForwardingPhoneNumber = managedCallerIdList
            .filter { !it.isVirtual }
            .mapNotNull { PhoneNumber.parse(it.phoneNumber).orNull() }
            .firstOrNull() ?: manager.callerID
        defaultExtensionManager = DefaultExtension(manager)
        refreshExtensions()
        setCurrentFragment(R.id.callerid_settings_container,
            CallerIdSettingsFragment(CallerIdSettingsFragment.Input(callerId, managedCallerIdList)), addToBackStack = true)
    }

    private fun refreshExtensions() {
        // Before any settings have been opened there is no manager and nothing to refresh.
        val manager = extensionsManager ?: return
        employeeExtensions.value = manager.employeeExtensions
        departmentExtensions.value = manager.departmentExtensions
    }

    /** Runs a change of the extensions and shows the lists as they are afterwards. */
    private fun applyChange(change: ListenableFuture<Unit>) {
        // The lists are re-read only on success. After a failure they keep their last values.
        change.displayProgressWithDialog(this)
            .addBoundGuiCallback(this,
                onSuccess = { activity, _ -> activity.refreshExtensions() },
                onFailure = { activity, error -> Dialogs.showApiErrorHandlingMessageDialog(activity, error) })
    }

    /** Offers the free extension numbers; the picked one is handed to onPicked. */
    private fun pickExtension(available: List<String>, onPicked: (Extension) -> Unit) {
        // An empty list gets an error dialog instead of an empty chooser.
        if (available.isEmpty()) {
            Dialogs.showErrorDialog(this, R.string.no_free_extensions)
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.choose_extension)
            .setItems(available.toTypedArray()) { _, which -> onPicked(Extension.raw(available[which])) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    override fun onAddEmployeeExtensionClicked() {
        val manager = extensionsManager ?: return
        pickExtension(manager.employeeDefaultExtensionSettings.availableExtensions) {
            // Both add handlers pass the same arguments and differ only in the numbers offered.
            applyChange(manager.addExtension(it, null, null, false, null))
        }
    }

    override fun onAddDepartmentExtensionClicked() {
        val manager = extensionsManager ?: return
        pickExtension(manager.departmentDefaultExtensionSettings.availableExtensions) {
            applyChange(manager.addExtension(it, null, null, false, null))
        }
    }

    /** Moves the extension to another free number, keeping its settings. */
    override fun onEditExtensionClicked(extension: Extension) {
        val manager = extensionsManager ?: return
        val settings = manager.getExtensionSettings(extension)
        // The old extension is paired with the picked one. The other four settings are passed on
        // unchanged.
        pickExtension(settings.availableExtensions) {
            applyChange(manager.updateExtension(extension to it, settings.forwardingNumber, settings.greeting,
                settings.voicemailForwarding, settings.voicemailGreeting))
        }
    }

    override fun onRemoveExtensionClicked(extension: Extension) {
        val manager = extensionsManager ?: return
        // Removal runs only after this confirmation.
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.remove_extension_question, extension.displayedName(this)))
            .setPositiveButton(R.string.remove) { _, _ -> applyChange(manager.removeExtension(extension)) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * The settings of the virtual number itself (its root extension); every change is sent to
     * the server with the other three values as they are.
     */
    private inner class DefaultExtension(private val manager: ExtensionsManager) : CallerIdSettingsFragment.DefaultExtensionManager {
        /**
         * The settings are read once, when the fragment opens. From then on the RxVars hold the
         * edited values.
         */
        private val settings = manager.getExtensionSettings(Extension.rootExtension)
        override val forwardingNumber = RxVar(settings.forwardingNumber.toOption())
        override val greeting = RxVar(settings.greeting.toOption())
        override val voicemailGreeting = RxVar(settings.voicemailGreeting.toOption())
        override val voicemailForwarding = RxVar(settings.voicemailForwarding)

        init {
            // A change to any of the four sends all four, so each request carries the full current
            // state.
            listOf<RxVal<*>>(forwardingNumber, greeting, voicemailGreeting, voicemailForwarding).forEach { value ->
                value.valueUpdates.uiSubscribe { save() }
            }
        }

        private fun save() {
            // The argument order differs from the properties: voicemailForwarding comes before
            // voicemailGreeting.
            applyChange(manager.updateDefaultExtension(
                forwardingNumber.value.nullable,
                greeting.value.nullable,
                voicemailForwarding.value,
                voicemailGreeting.value.nullable))
        }
    }
}
