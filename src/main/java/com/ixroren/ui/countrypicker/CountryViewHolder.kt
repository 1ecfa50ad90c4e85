/*
 * Shows one Country in a pinned-list row, with its name and code in two TextViews. A tap on the
 * row pushes that country into the Subject passed to bind, so clicks reach the caller as a stream.
 */
package com.ixroren.ui.countrypicker

import android.view.View
import android.widget.TextView

import com.gvillani.pinnedlist.PinnedViewHolder
import com.ixroren.core.model.country.Country
import com.ixroren.ui.utils.castRequiredViewOrThrow

import io.reactivex.subjects.Subject

import org.Keku.R

class CountryViewHolder (itemView: View):
        PinnedViewHolder(itemView){

    /**
     * Looked up on the first bind and reused for every later bind of this holder.
     */
    private val countryCodeView: TextView by lazy {
        castRequiredViewOrThrow(R.id.country_code_view, itemView.findViewById(R.id.country_code_view), TextView::class)
    }

    private val countryNameView: TextView by lazy {
        castRequiredViewOrThrow(R.id.country_name_view, itemView.findViewById(R.id.country_name_view), TextView::class)
    }

    /**
     * Each bind replaces the row's click listener, so a recycled row reports only the country it
     * was last bound to.
     */
    fun bind(country: Country, itemClicked: Subject<Country>) {
        itemView.setOnClickListener {
            itemClicked.onNext(country)
        }

        countryNameView.text = country.name
        countryCodeView.text = country.code.toString()

    }
}
