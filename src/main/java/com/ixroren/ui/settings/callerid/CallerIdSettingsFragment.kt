/*
 * Builds the caller ID settings screen from a typed argument bundle and ties its views to reactive
 * state held by the host activity. The activity must implement Listener, which supplies the
 * default extension variables, both extension lists and the click callbacks. Each view section
 * subscribes during onCreateView, and every resulting subscription goes into one
 * CompositeDisposable that onDestroyView clears. Forwarding number, greetings and voicemail
 * forwarding flow both ways between views and RxVar values, while the extension lists only flow
 * from the activity into the adapters.
 */
package com.ixroren.ui.settings.callerid

import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView

import com.ixroren.android.FragmentWithTypedArgs
import com.ixroren.api.struct.CallerID
import com.ixroren.api.struct.Greeting
import com.ixroren.api.type.Extension
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.ui.CallerIDParcel
import com.ixroren.ui.settings.callerid.extensions.ExtensionsAdapter
import com.ixroren.ui.settings.callerid.extensions.ForwardingInputController
import com.ixroren.ui.settings.callerid.extensions.GreetingInputController
import com.ixroren.ui.utils.castRequiredViewOrThrow
import com.ixroren.ui.utils.setVisible
import com.ixroren.utils.BundleCodec
import com.ixroren.utils.guiThreadScheduler
import com.ixroren.utils.None
import com.ixroren.utils.Option
import com.ixroren.utils.Parceler
import com.ixroren.utils.RxVal
import com.ixroren.utils.RxVar

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign

import org.Keku.R

class CallerIdSettingsFragment : FragmentWithTypedArgs<CallerIdSettingsFragment.Input>() {

    /**
     * Typed arguments are encoded and decoded through Input's codec, so setArguments(input) and
     * typedArguments round-trip one Input value.
     */
    override val argumentsCodec = Input.bundleCodec
    data class Input(
            val callerId: CallerID,
            val callerIDList: List<CallerID>) {
        companion object {
            /**
             * Writes both fields into the same Bundle: the caller ID through CallerID's own codec
             * and the list under the "callerIdList" key. Reading takes the values back by key, so
             * the order of the two reads does not matter.
             */
            val bundleCodec = object : BundleCodec<Input> {
                val callerIdCodec = CallerID.bundleCodec
                val callerIdListCodec = object: BundleCodec<List<CallerID>> {
                    override fun writeBundle(value: List<CallerID>, bundle: Bundle) {
                        // Each CallerID is wrapped in a CallerIDParcel and copied into an
                        // ArrayList, because putParcelableArrayList takes an ArrayList rather than
                        // any List.
                        bundle.putParcelableArrayList("callerIdList", ArrayList(value.map { CallerIDParcel(it) }))
                    }
                    override fun readBundle(bundle: Bundle): List<CallerID> {
                        // Reads the elements back as Parceler.Shell and unwraps data. The !!
                        // throws if the key is missing, so the bundle must come from writeBundle.
                        return bundle.getParcelableArrayList<Parceler.Shell<CallerID>>("callerIdList")!!.map { it.data }
                    }
                }

                override fun readBundle(bundle: Bundle) = Input(
                        callerIdCodec.readBundle(bundle),
                        callerIdListCodec.readBundle(bundle))

                override fun writeBundle(value: Input, bundle: Bundle) {
                    callerIdCodec.writeBundle(value.callerId, bundle)
                    callerIdListCodec.writeBundle(value.callerIDList, bundle)
                }
            }
        }
    }

    companion object {
        /**
         * Lets callers write CallerIdSettingsFragment(input), with the arguments set before the
         * fragment is returned.
         */
        operator fun invoke(input: Input): CallerIdSettingsFragment {
            val result = CallerIdSettingsFragment()
            result.setArguments(input)
            return result
        }
    }

    /**
     * Filled in onCreateView and cleared in onDestroyView, so subscriptions live only as long as
     * the view.
     */
    private val subscriptions = CompositeDisposable()

    /**
     * Kept as fields, so the same adapters are attached again when the view is recreated.
     */
    private val departmentExtensionsAdapter = ExtensionsAdapter()
    private val employeeExtensionsAdapter = ExtensionsAdapter()

    /**
     * Shared variables for the default extension, which this screen both reads and writes.
     */
    interface DefaultExtensionManager {
        val forwardingNumber : RxVar<Option<PhoneNumber>>
        val greeting : RxVar<Option<Greeting>>
        val voicemailGreeting : RxVar<Option<Greeting>>
        val voicemailForwarding : RxVar<Boolean>
    }

    /**
     * Implemented by the host activity, which owns the extension data and handles add, edit and
     * remove.
     */
    interface Listener {
        fun onAddEmployeeExtensionClicked(): Unit
        fun onAddDepartmentExtensionClicked(): Unit
        val defaultForwardingPhoneNumber: PhoneNumber
        val employeeExtensions: RxVal<List<Extension>>
        val departmentExtensions: RxVal<List<Extension>>
        val defaultExtensionManager: DefaultExtensionManager
        fun onEditExtensionClicked(extension: Extension): Unit
        fun onRemoveExtensionClicked(extension: Extension): Unit
    }

    /**
     * Evaluated on every access, so it fails when the fragment is detached or the activity does
     * not implement Listener.
     */
    private val listener get() = activity as Listener

    override fun onCreate(savedInstanceState: Bundle?) = super.onCreate(savedInstanceState)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.manage_phonenumber, container, false)

        val voicemailForwardingSwitch = castRequiredViewOrThrow(R.id.voicemail_forwarding_switch,
                view.findViewById(R.id.voicemail_forwarding_switch), Switch::class)
        val extensionsLayout = castRequiredViewOrThrow(R.id.extensions_layout,
                view.findViewById(R.id.extensions_layout), View::class)
        val forwardingSectionView = castRequiredViewOrThrow(R.id.forwarding_section,
                view.findViewById(R.id.forwarding_section), View::class)
        val forwardingSectionController = ForwardingInputController(forwardingSectionView)
        val greetingSectionController = GreetingInputController.forCallGreeting(castRequiredViewOrThrow(R.id.greeting_section,
                view.findViewById(R.id.greeting_section), View::class))
        val voicemailGreetingSectionController = GreetingInputController.forVoicemailGreeting(castRequiredViewOrThrow(R.id.voicemail_greeting_section,
                view.findViewById(R.id.voicemail_greeting_section), View::class))
        // Unlike the sections above, this view is not checked, and it is only used for toggling
        // visibility.
        val voicemailGreetingLayout = view.findViewById<View>(R.id.voicemail_greeting_layout)

        val forwardingNumberVar = listener.defaultExtensionManager.forwardingNumber
        val greetingVar = listener.defaultExtensionManager.greeting
        val voicemailGreetingVar = listener.defaultExtensionManager.voicemailGreeting
        val voicemailForwardingVar = listener.defaultExtensionManager.voicemailForwarding

        // Each bind returns a disposable that is added to subscriptions. The forwarding section
        // also receives the default phone number.
        subscriptions += forwardingSectionController.bind(forwardingNumberVar, listener.defaultForwardingPhoneNumber)
        subscriptions += greetingSectionController.bind(greetingVar)
        subscriptions += voicemailGreetingSectionController.bind(voicemailGreetingVar)

        // Extensions can only be managed while no forwarding number is set
        subscriptions += forwardingNumberVar.observableValue.observeOn(guiThreadScheduler).subscribe {
            // Runs on the GUI thread because it touches views. For example, an emitted
            // Some(number) hides the extensions layout and None shows it.
            extensionsLayout.setVisible(it == None)
        }

        // Carries the value from the variable to the switch and the voicemail greeting layout. The
        // opposite direction is wired by the listener set on the switch further down.
        subscriptions += voicemailForwardingVar.observableValue.observeOn(guiThreadScheduler).subscribe {
            voicemailForwardingSwitch.isChecked = it
            voicemailGreetingLayout.setVisible(it)
        }

        val descriptionView = castRequiredViewOrThrow(R.id.phone_description,
                view.findViewById(R.id.phone_description), TextView::class)
        // Filled once from the fragment arguments and not observed.
        descriptionView.text = typedArguments.callerId.description

        // run scopes extensionsListView so the employee block below can reuse the name.
        run {
            val extensionsListView = castRequiredViewOrThrow(R.id.department_extensions_list_view,
                    view.findViewById(R.id.department_extensions_list_view), RecyclerView::class)
            extensionsListView.layoutManager = LinearLayoutManager(activity)
            extensionsListView.adapter = departmentExtensionsAdapter
            extensionsListView.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))

            castRequiredViewOrThrow(R.id.add_department_extension_button,
                    view.findViewById(R.id.add_department_extension_button), View::class)
                    .setOnClickListener { listener.onAddDepartmentExtensionClicked() }

            // Both lists report clicks through the same edit and remove callbacks, so the activity
            // tells the lists apart only by the Extension passed.
            subscriptions += departmentExtensionsAdapter.itemClicked.subscribe { listener.onEditExtensionClicked(it) }
            subscriptions += departmentExtensionsAdapter.removeClicked.subscribe { listener.onRemoveExtensionClicked(it) }
            subscriptions += listener.departmentExtensions.observableValue.observeOn(guiThreadScheduler).subscribe {
                // Each emission replaces the adapter data with a copy sorted by raw. For example,
                // raws 300 and 101 are shown as 101 then 300.
                departmentExtensionsAdapter.data = it.sortedBy { it.raw }
            }
        }

        run {
            val extensionsListView = castRequiredViewOrThrow(R.id.employee_extensions_list_view,
                    view.findViewById(R.id.employee_extensions_list_view), RecyclerView::class)
            extensionsListView.layoutManager = LinearLayoutManager(activity)
            extensionsListView.adapter = employeeExtensionsAdapter
            extensionsListView.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))

            castRequiredViewOrThrow(R.id.add_employee_extension_button,
                    view.findViewById(R.id.add_employee_extension_button), View::class)
                    .setOnClickListener { listener.onAddEmployeeExtensionClicked() }

            // Writes every toggle of the switch into the shared variable, which then emits back to
            // the subscriber above.
            voicemailForwardingSwitch.setOnCheckedChangeListener { _, value ->
                voicemailForwardingVar.value = value
            }
            subscriptions += employeeExtensionsAdapter.itemClicked.subscribe { listener.onEditExtensionClicked(it) }
            subscriptions += employeeExtensionsAdapter.removeClicked.subscribe { listener.onRemoveExtensionClicked(it) }
            subscriptions += listener.employeeExtensions.observableValue.observeOn(guiThreadScheduler).subscribe {
                // Same sorting as the department list, applied on the GUI thread.
                employeeExtensionsAdapter.data = it.sortedBy { it.raw }
            }
        }

        return view
    }

    override fun onDestroyView() {
        // clear disposes the current subscriptions but leaves the container usable, so the next
        // onCreateView can add new ones. dispose would make later additions be disposed at once.
        subscriptions.clear()
        super.onDestroyView()
    }
}
