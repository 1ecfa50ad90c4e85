package com.ixroren.ui.call.smartdial

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import com.ixroren.core.model.country.SmartdialRegion
import io.reactivex.Observer
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import org.Keku.R

/**
 * Lists the smartdial regions of a country; the filter keeps the regions whose name or area code
 * contains the query, ignoring case.
 */
class RegionAdapter : RecyclerView.Adapter<RegionAdapter.RegionViewHolder>(), Filterable {
    private val itemClickedSubject = PublishSubject.create<SmartdialRegion>()

    private var shown = listOf<SmartdialRegion>()
    /**
     * The last query published by the filter; a blank query shows every region.
     */
    private var query: CharSequence = ""

    var data = listOf<SmartdialRegion>()
        set(value) {
            field = value
            // The new list is filtered with the last query, so the shown rows still match what was
            // typed.
            shown = matching(value, query)
            notifyDataSetChanged()
        }

    val itemClicked: Subject<SmartdialRegion>
        get() = itemClickedSubject

    private fun matching(regions: List<SmartdialRegion>, query: CharSequence): List<SmartdialRegion> {
        // Surrounding spaces are ignored, so " 12 " matches area code "312".
        val text = query.trim()
        return if (text.isEmpty()) regions
        else regions.filter { it.name.contains(text, ignoreCase = true) || it.areaCode.contains(text, ignoreCase = true) }
    }

    private val regionFilter = object : Filter() {
        // Runs on the filter's worker thread and only reads data; shown and query change only in
        // publishResults, on the UI thread.
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val regions = matching(data, constraint ?: "")
            return FilterResults().apply {
                values = regions
                count = regions.size
            }
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            query = constraint ?: ""
            @Suppress("UNCHECKED_CAST")
            shown = results.values as List<SmartdialRegion>
            notifyDataSetChanged()
        }
    }

    override fun getFilter(): Filter = regionFilter

    inner class RegionViewHolder(private val view: View,
                                 private val itemClicked: Observer<SmartdialRegion>) : RecyclerView.ViewHolder(view) {

        private val regionNameView = view.findViewById(R.id.region_name_view) as TextView

        constructor(parent: ViewGroup, itemClicked: Observer<SmartdialRegion>) :
                this(LayoutInflater.from(parent.context).inflate(R.layout.smartdial_region_list_element, parent, false), itemClicked)

        fun bind(item: SmartdialRegion) {
            regionNameView.text = item.name
            // Binding again replaces the listener, so a recycled view reports its current item.
            view.setOnClickListener {
                itemClicked.onNext(item)
            }
        }
    }

    override fun onBindViewHolder(holder: RegionViewHolder, position: Int) {
        holder.bind(shown[position])
    }

    override fun getItemCount() = shown.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RegionViewHolder {
        // All holders share the one subject, so itemClicked emits taps from every row.
        return RegionViewHolder(parent, itemClickedSubject)
    }
}
