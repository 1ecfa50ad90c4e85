/*
 * Shows caller IDs as a list of radio rows where one can be selected, with a settings control only
 * on virtual ones. Assigning the list or the selection redraws every row. Tapping a row's radio
 * stores that caller ID as the selection. Tapping settings emits it through settingsClicked for a
 * subscriber to handle.
 */
package com.ixroren.ui.settings.callerid

import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton

import com.ixroren.api.struct.CallerID
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.ui.utils.setVisible
import com.ixroren.ui.utils.view
import com.ixroren.utils.or

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import org.Keku.R

class CallerIdAdapter : RecyclerView.Adapter<CallerIdAdapter.ViewHolder>() {
    /**
     * bind checks each row with == against this value, so after a change only the matching row
     * stays checked.
     */
    var selectedCallerId: CallerID? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    var callerIdList: List<CallerID> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * A PublishSubject has no replay, so only subscribers present at the tap receive it.
     */
    internal val settingsClickedSubject: PublishSubject<CallerID> = PublishSubject.create()
    /**
     * Exposed as a plain Observable so outside code can subscribe but cannot emit.
     */
    val settingsClicked: Observable<CallerID> get() = settingsClickedSubject

    override fun getItemCount(): Int = callerIdList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        return ViewHolder(parent, inflater)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(callerIdList[position])
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val callIdRadio: RadioButton by view.view(R.id.callid_radio)
        private val callIdSettings: View by view.view(R.id.callid_settings)
        private val callIdDivider: View by view.view(R.id.callid_divider)

        /**
         * attachToRoot is false because RecyclerView attaches the row itself.
         */
        constructor(parent: ViewGroup, layoutInflater: LayoutInflater) : this(layoutInflater.inflate(R.layout.callid_list_element, parent, false))

        fun bind(callerID: CallerID) {
            // Set on every bind because recycled holders keep the checked state of their previous
            // row.
            callIdRadio.isChecked = callerID == selectedCallerId
            callIdSettings.setVisible(callerID.isVirtual)
            callIdDivider.setVisible(callerID.isVirtual)

            val number: PhoneNumber = PhoneNumber.parse(callerID.phoneNumber).get()
            // The number is bold; a non-null description follows after a line break, and a null
            // description shows only the number.
            callIdRadio.text = Html.fromHtml("<b>${number.prettyString}</b>${callerID.description?.let { "<br/>$it" } ?: ""}".or(""))
            // Listeners are replaced on each bind so a recycled holder acts on its current caller
            // ID.
            callIdRadio.setOnClickListener {
                selectedCallerId = callerID
            }
            callIdSettings.setOnClickListener {
                settingsClickedSubject.onNext(callerID)
            }
        }
    }
}
