/*
 * Lists phone numbers as their E.164 strings in a RecyclerView and reports the number the user
 * taps. Every view holder pushes its clicks into one shared PublishSubject, which callers read
 * through itemClicked. Assigning data replaces the whole list and redraws every row.
 */
package com.ixroren.ui.call.smartdial

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ixroren.core.model.type.PhoneNumber
import io.reactivex.Observer
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import org.Keku.R

class SmartdialAdapter : RecyclerView.Adapter<SmartdialAdapter.SmartdialViewHolder>() {
    /**
     * One subject is shared by all holders; as a PublishSubject, it only delivers clicks to
     * observers already subscribed when the click happens.
     */
    private val itemClickedSubject = PublishSubject.create<PhoneNumber>()

    var data = listOf<PhoneNumber>()
        set(value) {
            field = value
            // Redraws all rows, since the old and new lists are not compared.
            notifyDataSetChanged()
        }


    val itemClicked: Subject<PhoneNumber>
        get() = itemClickedSubject


    inner class SmartdialViewHolder(private val view: View,
                                    val itemClicked: Observer<PhoneNumber>) : RecyclerView.ViewHolder(view) {

        private val displayNameView = view.findViewById(R.id.smartdial_name_view) as TextView

        /**
         * Inflates the row from the parent's own context and passes it to the primary constructor.
         */
        constructor(parent: ViewGroup,
                    itemClicked: Observer<PhoneNumber>) : this(parent, LayoutInflater.from(parent.context), itemClicked)

        constructor(parent: ViewGroup, layoutInflater: LayoutInflater,
                    itemClicked: Observer<PhoneNumber>) :
                this(layoutInflater.inflate(R.layout.smartdial_list_element, parent, false), itemClicked)


        fun bind(item: PhoneNumber) {
            displayNameView.text = item.e164String
            // Each bind replaces the click listener, so a recycled row reports the number it now
            // shows.
            view.setOnClickListener {
                itemClicked.onNext(item)
            }
        }
    }

    override fun onBindViewHolder(holder: SmartdialViewHolder, position: Int) {
        holder.bind(data[position])
    }

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SmartdialViewHolder {
        return SmartdialViewHolder(parent, itemClickedSubject)
    }

}
