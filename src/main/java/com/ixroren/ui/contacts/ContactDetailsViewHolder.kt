/*
 * Defines two RecyclerView row holders for a contact's details, one for a phone number and one for
 * an email, under a sealed base so an adapter can switch over them exhaustively. Each subclass
 * inflates its own row layout without attaching it to the parent, looks its child views up once at
 * construction, and fills them in bind. Clicking a bound row pushes that row's phone number or
 * email into the Subject passed to bind, so the caller owns the click stream and decides where it
 * goes.
 */
package com.ixroren.ui.contacts

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.ixroren.api.type.Cents
import com.ixroren.utils.or

import io.reactivex.subjects.Subject

import org.Keku.R

sealed class ContactDetailsViewHolder(protected val view: View) : RecyclerView.ViewHolder(view) {
    class PhoneNumber(parent: ViewGroup, layoutInflater: LayoutInflater)
        : ContactDetailsViewHolder(layoutInflater.inflate(R.layout.contact_phone_list_element, parent, false)) {

        private val phoneNumberView: TextView = view.findViewById(R.id.phone_number_view) as TextView
        private val phoneTypeView: TextView = view.findViewById(R.id.phone_type_view) as TextView
        private val countryAndRateView: TextView = view.findViewById(R.id.country_and_rate_view) as TextView
        private val phoneIconImageView: ImageView = view.findViewById(R.id.call_icon_image_view) as ImageView

        fun bind(phoneNumber: String, countryName: String, callRate: Cents?, isFirst: Boolean, clicked: Subject<String>) {
            val rate = callRate?.asCentsString() or "?"
            // Only the first row of the group shows the icon; INVISIBLE rather than GONE keeps the
            // icon's space, so the text of every row starts at the same place.
            phoneIconImageView.visibility = if (isFirst) View.VISIBLE else View.INVISIBLE
            phoneNumberView.text = phoneNumber
            phoneTypeView.text = ""
            countryAndRateView.text = "$countryName, $rate"
            // Each bind replaces the previous listener, so a recycled row only ever emits the
            // value it currently shows.
            view.setOnClickListener { clicked.onNext(phoneNumber) }
        }
    }

    class Email(parent: ViewGroup, layoutInflater: LayoutInflater)
        : ContactDetailsViewHolder(layoutInflater.inflate(R.layout.contact_email_list_element, parent, false)) {
        private val emailView: TextView = view.findViewById(R.id.email_view) as TextView
        private val emailIconImageView: ImageView = view.findViewById(R.id.email_icon_image_view) as ImageView

        fun bind(email: String, isFirst: Boolean, clicked: Subject<String>) {
            emailIconImageView.visibility = if (isFirst) View.VISIBLE else View.INVISIBLE
            emailView.text = email
            view.setOnClickListener { clicked.onNext(email) }
        }
    }
}
