/*
 * Shows a searchable, pinned list of countries built from typed fragment arguments and reports a
 * tapped country to a listener the host can set. onCreateView maps both argument lists to
 * CountryItem and hands them to a CountryAdapter bound to the pinned layout. It also feeds search
 * queries into the adapter's filter, and a data observer switches between the list and a
 * no-results text. The Arguments codec writes and reads both lists under separate keys in one
 * Bundle.
 */
package com.ixroren.ui.countrypicker

import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.gvillani.pinnedlist.PinnedListLayout
import com.ixroren.android.FragmentWithTypedArgs
import com.ixroren.core.model.country.Country
import com.ixroren.ui.search.KekuSearchView
import com.ixroren.ui.utils.ViewFlipper
import com.ixroren.ui.utils.castRequiredViewOrThrow
import com.ixroren.ui.utils.observeQueryChanges
import com.ixroren.utils.BundleCodec

import org.Keku.R

class CountryPickerFragment : FragmentWithTypedArgs<CountryPickerFragment.Arguments>() {
    override val argumentsCodec: BundleCodec<Arguments> = Arguments.bundleCodec

    /**
     * The host sets this after creating the fragment, and onDetach clears it. A click that arrives
     * while it is null is dropped.
     */
    var onCountrySelectedListener: OnCountrySelectedListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.country_picker_activity, container, false)
        val pinnedLayout = castRequiredViewOrThrow(R.id.pinned_layout,
                view.findViewById<View>(R.id.pinned_layout), PinnedListLayout::class)
        val searchView = castRequiredViewOrThrow(R.id.search_view,
                view.findViewById<View>(R.id.search_view), KekuSearchView::class)
        val noResults = castRequiredViewOrThrow(R.id.no_results,
                view.findViewById<View>(R.id.no_results), TextView::class)
        // Because it is lazy, the flipper is only built on the first onChanged call.
        val visibleViewFlipper by lazy { ViewFlipper.forViews(pinnedLayout, noResults) }

        // Destructuring follows the constructor order of Arguments: all countries first, then the
        // preferred ones.
        val (countryList, preferredList) = typedArguments
        val allCountries = countryList.map(::CountryItem)
        val preferredCountries = preferredList.map(::CountryItem)
        val adapter = CountryAdapter(
                rawList = allCountries,
                preferredCountries = preferredCountries,
                layout = pinnedLayout
        )

        adapter.itemClicked.uiSubscribe {
            onCountrySelectedListener?.onCountrySelected(it)
        }

        // Show the list while it has items, otherwise the "no results" text
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // Only full-change notifications swap the views. Range notifications leave the current
            // view as it is.
            override fun onChanged() {
                visibleViewFlipper.setCurrentView(if (adapter.itemCount > 0) pinnedLayout else noResults)
            }
        })

        pinnedLayout.recyclerView.adapter = adapter
        pinnedLayout.recyclerView.itemAnimator = DefaultItemAnimator()
        pinnedLayout.recyclerView.layoutManager = LinearLayoutManager(
                pinnedLayout.recyclerView.context,
                LinearLayoutManager.VERTICAL,
                false
        )

        // Tapping the search hint acts like pressing the back button.
        searchView.setHintClickListener(View.OnClickListener {
            activity?.onBackPressed()
        })

        searchView.observeQueryChanges().uiSubscribe {
            // Jumping back to the top lets the user see the filtered results from their start.
            pinnedLayout.recyclerView.scrollToPosition(0)
            adapter.filter.filter(it)
        }

        return view
    }

    /**
     * Dropping the listener stops clicks from reaching a host the fragment has left.
     */
    override fun onDetach() {
        onCountrySelectedListener = null
        super.onDetach()
    }

    data class Arguments(
            val allCountries: List<Country>,
            val preferredCountries: List<Country>
    ) {
        companion object {
            val bundleCodec: BundleCodec<Arguments> = object : BundleCodec<Arguments> {
                // Both codecs write into the same Bundle, so their keys must differ. Otherwise the
                // later write overwrites the earlier list.
                val countryListCodec: BundleCodec<List<Country>> = CountryListBundleCodec("countryList")
                val preferredListCodec: BundleCodec<List<Country>> = PreferredCountryListBundleCodec("preferredCountries")

                override fun writeBundle(value: Arguments, bundle: Bundle) {
                    countryListCodec.writeBundle(value.allCountries, bundle)
                    preferredListCodec.writeBundle(value.preferredCountries, bundle)
                }

                override fun readBundle(bundle: Bundle): Arguments {
                    // Each read throws if its key is missing, so the bundle must come from
                    // writeBundle.
                    val countryList = countryListCodec.readBundle(bundle)
                    val preferredList = preferredListCodec.readBundle(bundle)
                    return Arguments(countryList, preferredList)
                }
            }
        }
    }
}
