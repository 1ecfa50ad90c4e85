/*
 * Backs a RecyclerView that lists a contact's phone numbers followed by its emails, and exposes
 * row clicks as Observables. Setting contact copies both lists. Copying the numbers recomputes a
 * country name for each number, and the setter then redraws the list and, when there are numbers,
 * starts an asynchronous rate lookup. updateRates converts each number to server form and sends
 * one request for all of them. On the GUI executor it maps the returned rates back to the original
 * numbers, and setRates redraws the list. Positions below phoneNumbers.size are phone rows and the
 * rest are email rows, and every lookup by position depends on that split.
 */
package com.ixroren.ui.contacts

import com.ixroren.utils.guiThreadExecutor
import com.ixroren.infra.logger
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import com.ixroren.KekuApplication
import com.ixroren.api.http.request.v1.rates.GetRates
import com.ixroren.api.struct.Rates
import com.ixroren.api.type.Cents
import com.ixroren.service.db.ServSyncDbHandler
import com.ixroren.service.db.addressbook.Contact
import com.ixroren.utils.PhoneNumberUtils
import com.ixroren.utils.weakRef
import com.ixroren.utils.concurrent.ListenableFuture

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class ContactNumbersAdapter : RecyclerView.Adapter<ContactDetailsViewHolder>() {
    var contact: Contact? = null
        set(value) {
            field = value
            emails = value?.emails ?: emptyList()
            // calls setPhoneNumbers
            phoneNumbers = value?.phoneNumbers ?: emptyList()
            // The rows are redrawn at once with whatever rates are held; the fresh rates arrive
            // later through setRates, which triggers a second redraw.
            notifyDataSetChanged()
            if (phoneNumbers.isNotEmpty())
                updateRates()
        }

    private var emails: List<String> = emptyList()
    private var phoneNumbers: List<String> = emptyList()
        set(value) {
            field = value
            // Keeps countryNames index-aligned with phoneNumbers, which onBindViewHolder relies
            // on; the lookup runs for every number each time the list is assigned.
            countryNames = value.map(::getCountryNameFromNumber)
        }

    private var countryNames: List<String> = emptyList()
    /**
     * Keyed by the address-book form of the number, not the server form, so onBindViewHolder can
     * look up phoneNumbers entries directly; a number with no entry is bound with a null rate.
     */
    private var phoneNumberCallRates: Map<String, Cents> = emptyMap()
    private val log by logger(this::class)

    /**
     * Shared by every bound row of the matching kind; exposed below only as Observable so outside
     * code can subscribe but not emit.
     */
    private val emailClickedSubject = PublishSubject.create<String>()
    private val phoneClickedSubject = PublishSubject.create<String>()
    val onEmailClicked: Observable<String> = emailClickedSubject
    val onPhoneNumberClicked: Observable<String> = phoneClickedSubject

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactDetailsViewHolder {
        with(LayoutInflater.from(parent.context)) {
            return when (viewType) {
                PHONE_TYPE -> ContactDetailsViewHolder.PhoneNumber(parent, this)
                EMAIL_TYPE -> ContactDetailsViewHolder.Email(parent, this)
                else -> throw IllegalArgumentException("Unsupported view type: $viewType")
            }
        }
    }

    override fun onBindViewHolder(holder: ContactDetailsViewHolder, position: Int) {
        when (holder) {
            is ContactDetailsViewHolder.PhoneNumber -> {
                val phoneNumber = phoneNumbers[position]
                val rate = phoneNumberCallRates[phoneNumber]
                val countryName = countryNames[position]
                holder.bind(phoneNumber, countryName, rate, isFirst = position == 0, clicked = phoneClickedSubject)
            }
            is ContactDetailsViewHolder.Email -> {
                // Email rows come after all phone rows, so the phone count is subtracted: with 2
                // numbers and 3 emails, position 3 reads emails[1].
                val email = emails[position - phoneNumbers.size]
                // The first email row sits at position phoneNumbers.size, so only that row gets
                // the email icon.
                holder.bind(email, isFirst = position == phoneNumbers.size, clicked = emailClickedSubject)
            }
        }
    }

    override fun getItemCount(): Int = phoneNumbers.size + emails.size

    override fun getItemViewType(position: Int): Int {
        // With 2 numbers, positions 0–1 are PHONE_TYPE and 2 onward are EMAIL_TYPE;
        // onCreateViewHolder throws for any other type value.
        return when (position >= phoneNumbers.size) {
            true -> EMAIL_TYPE
            false -> PHONE_TYPE
        }
    }

    /**
     * Replaces the whole map rather than merging, so numbers missing from rates lose any earlier
     * price.
     */
    internal fun setRates(rates: Map<String, Cents>) {
        phoneNumberCallRates = rates
        notifyDataSetChanged()
    }

    fun updateRates(context: Context = KekuApplication.context) {
        // address-book number -> number in the form the server expects
        val abToE164PhoneMap =
            phoneNumbers
                .filter(String::isNotEmpty)
                .associate { it to PhoneNumberUtils.preparePhoneNumberForServerAPI(it, context.applicationContext) }
        // Blank server forms are left out of the request, but their entries stay in
        // abToE164PhoneMap and simply find no rate later.
        val phones = abToE164PhoneMap.values.map(::emptyToNull).filterNotNull()
        val ratesFuture = KekuApplication.keku.apiClient.execute(GetRates(phones))

        // The callbacks reach the adapter only through reference and skip their work when get()
        // returns null.
        val reference = weakRef(this)
        // Callbacks run on guiThreadExecutor, so setRates and its notifyDataSetChanged happen on
        // the GUI thread.
        ratesFuture.addCallback(
                object : ListenableFuture.Callback<Any?> {
                    override fun onSuccess(result: Any?) {
                        when (result) {
                            is List<*> -> {
                                reference.get()?.run {
                                    @Suppress("UNCHECKED_CAST")
                                    val ratesByPhone = (result as List<Rates>).associateBy(Rates::phoneNumber)
                                    abToE164PhoneMap
                                            .map { (phoneNumber, e164PhoneNumber) -> phoneNumber to ratesByPhone[e164PhoneNumber]?.callPrice }
                                            .mapNotNull { (phoneNumber, callPrice) -> callPrice?.let { phoneNumber to it } }
                                            .toMap().let { setRates(it) }
                                }
                            }
                            else -> {
                                // Any result that is not a List, including null, is logged as an
                                // error and is not applied.
                                val throwable: Throwable = NullPointerException("Non-null result expected, but result was null")
                                val adapter = reference.get()
                                if (adapter != null) {
                                    adapter.log.error("Failed to get rates: ", throwable)
                                }
                            }
                    }
                    }

                    override fun onFailure(throwable: Throwable) {
                        val adapter = reference.get()
                        if(adapter != null)
                            adapter.log.error("Failed to get rates: ", throwable)
                    }
                },
                guiThreadExecutor
        )
    }

    /**
     * Null input returns null; an empty string also becomes null, so filterNotNull removes
     * both.
     */
    private fun emptyToNull(s: String?): String? = when (s?.isEmpty() ?: true) {
        true -> null
        false -> s
    }

    /**
     * Formats the number first and looks the country name up from the formatted form; "Unknown" is
     * returned only when formatting yields null.
     */
    private fun getCountryNameFromNumber(phoneNumber: String): String {
        val context = KekuApplication.context
        return PhoneNumberUtils
                .getFormattedPhoneNumber(phoneNumber, context, true)
                ?.let { formattedPhoneNumber ->
                    ServSyncDbHandler.get(context)
                        .getCountryName(formattedPhoneNumber)
                        .also { countryName ->
                            log.debug("output of getCountryNameFromNumber({}) is {}", phoneNumber, countryName)
                        }
                    }
                ?: "Unknown"
    }

    companion object {
        /**
         * View type ids returned by getItemViewType and accepted by onCreateViewHolder; the two
         * values must differ.
         */
        private const val PHONE_TYPE = 0
        private const val EMAIL_TYPE = 1
    }
}
