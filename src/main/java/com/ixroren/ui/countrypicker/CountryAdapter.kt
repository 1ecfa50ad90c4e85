/*
 * Backs a pinned, alphabetically grouped country list that can be narrowed by text search and
 * reports taps as a stream of Country values. The base adapter's mListWrapper holds the grouping:
 * the constructor gives it a plain alphabetic wrapper, and creating countryFilter then replaces it
 * with one that adds a preferred-countries group. A search runs through CountryFilter, whose
 * published result rebuilds the wrapper.
 */
package com.ixroren.ui.countrypicker

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable

import com.gvillani.pinnedlist.PinnedAdapter
import com.gvillani.pinnedlist.PinnedListLayout
import com.ixroren.core.model.country.Country

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import org.Keku.R

class CountryAdapter(
        private val rawList: List<CountryItem>,
        private val preferredCountries: List<CountryItem>,
        layout: PinnedListLayout) : PinnedAdapter(GroupListWrapperFactory.createAlphabeticListWrapper(rawList), layout), Filterable {

    /**
     * Handed to every bound CountryViewHolder with its country; itemClicked exposes it typed as an
     * Observable.
     */
    private val itemClickedSubject = PublishSubject.create<Country>()
    private val countryFilter: Filter = CountryFilter(rawList)

    val itemClicked: Observable<Country>
        get() = itemClickedSubject

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.view_country_item, parent, false)
        return CountryViewHolder(getRowLayout(view))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CountryViewHolder) {
            holder.bind(getCountryItem(position).country, itemClickedSubject)
        }
        super.onBindViewHolder(holder, position)
    }

    private fun getCountryItem(position: Int): CountryItem {
        // Positions index the current wrapper, so they shift whenever a filter result replaces it.
        return mListWrapper.getItem(position) as CountryItem
    }

    private fun updateListWrapper(items: List<CountryItem>, constraint: CharSequence?) {
        // An empty or null query restores the preferred group; any other query shows matches in
        // plain alphabetic grouping.
        mListWrapper =
                if (constraint.isNullOrEmpty()) {
                    GroupListWrapperFactory.createAlphabeticListWithPreferredGroup(items, preferredCountries)
                } else {
                    GroupListWrapperFactory.createAlphabeticListWrapper(items)
                }
        // A full refresh, since the whole grouping may change.
        notifyDataSetChanged()
    }

    override fun getFilter(): Filter {
        return countryFilter
    }

    private inner class CountryFilter(currentItems: List<CountryItem>) : Filter() {
        init {
            // Runs during adapter construction, so the first list shown already has the preferred
            // group.
            updateListWrapper(currentItems, null)
        }

        override fun performFiltering(constraint: CharSequence): Filter.FilterResults {
            return FilterResults().apply {
                // Android's Filter runs this off the main thread; matching always starts from the
                // full rawList, so widening a query works as well as narrowing it.
                val list = filterContent(rawList, constraint)
                values = list
                count = list.size
            }
        }

        private fun filterContent(rawList: List<CountryItem>, constraint: CharSequence?): List<CountryItem> =
                if (constraint.isNullOrEmpty()) {
                    rawList
                } else {
                    rawList
                            .filter {
                                // A query matches on name, ISO or dialing code, as decided by
                                // CountryItem.contains.
                                it.contains(constraint.toString())
                            }.toMutableList()
                }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence, results: Filter.FilterResults) {
            // publishResults runs on the main thread, so swapping the wrapper and notifying are
            // safe to do here.
            updateListWrapper(results.values as List<CountryItem>, constraint)
        }
    }

}
