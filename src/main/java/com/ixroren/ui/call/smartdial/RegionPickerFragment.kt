/*
 * Shows the regions of one country as a searchable list and hands the user's choice to the host
 * activity. The country comes from the fragment's typed arguments, and the regions are fetched
 * from the API while a progress dialog is shown. Search queries filter the adapter, and a tapped
 * region is paired with the country into a Result passed to the activity's
 * OnRegionSelectedListener. If the country has no regions, an error dialog is shown and cancelling
 * it goes back.
 */
package com.ixroren.ui.call.smartdial

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ixroren.KekuApplication
import com.ixroren.android.FragmentWithTypedArgs
import com.ixroren.api.http.request.v2.smartdial.GetRegionList
import com.ixroren.core.model.country.Country
import com.ixroren.core.model.country.SmartdialRegion
import com.ixroren.ui.Dialogs
import com.ixroren.ui.search.KekuSearchView
import com.ixroren.ui.utils.getRequiredViewById
import com.ixroren.ui.utils.observeQueryChanges
import com.ixroren.utils.BundleCodec
import com.ixroren.utils.Futures.addBoundGuiCallback
import com.ixroren.utils.Futures.displayProgressWithDialog
import org.Keku.R

class RegionPickerFragment : FragmentWithTypedArgs<Country>() {
    override val argumentsCodec = Country.bundleCodec

    private var onRegionSelectedListener: OnRegionSelectedListener? = null

    val adapter = RegionAdapter()

    /**
     * The region and country chosen together, with a codec that stores each one as a nested bundle
     * under the keys "region" and "country".
     */
    data class Result(val region: SmartdialRegion, val country: Country) {
        companion object {
            val bundleCodec: BundleCodec<Result> = object : BundleCodec<Result> {
                override fun writeBundle(value: Result, bundle: Bundle) {
                    bundle.putBundle("region", SmartdialRegion.bundleCodec.createBundle(value.region))
                    bundle.putBundle("country", Country.bundleCodec.createBundle(value.country))
                }

                // Both nested bundles must be present, because the !! throws a
                // NullPointerException when either key is missing.
                override fun readBundle(bundle: Bundle): Result {
                    return Result(
                            region = SmartdialRegion.bundleCodec.readBundle(bundle.getBundle("region")!!),
                            country = Country.bundleCodec.readBundle(bundle.getBundle("country")!!))
                }
            }
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The host must implement OnRegionSelectedListener, or this cast throws and the fragment
        // cannot attach.
        onRegionSelectedListener = context as OnRegionSelectedListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val country = typedArguments
        val view = inflater.inflate(R.layout.smartdial_region_list, container, false)
        // Fails with IllegalStateException if the view is created while the fragment has no
        // activity.
        val activity = this.activity ?: throw IllegalStateException()
        val regionListView = view.getRequiredViewById<RecyclerView>(R.id.region_view_list)
        regionListView.layoutManager = LinearLayoutManager(activity)
        regionListView.adapter = adapter

        val searchView = view.getRequiredViewById<KekuSearchView>(R.id.search_view)
        // Tapping the search view's hint acts as the back button.
        searchView.setHintClickListener(View.OnClickListener { activity.onBackPressed() })

        // Every query change is passed to the adapter's filter, so the list narrows as the user
        // types.
        searchView.observeQueryChanges().uiSubscribe { query -> adapter.filter.filter(query) }

        // The listener is read when the click arrives, so after onDetach has cleared it a click
        // sends nothing.
        adapter.itemClicked.uiSubscribe { itemClicked ->
            onRegionSelectedListener?.let { it.onRegionSelected(Result(itemClicked, country)) }
        }

        // The list starts empty and stays empty until the region request returns.
        adapter.data = listOf()

        // Requests the regions for the country's ISO code, showing a progress dialog while the
        // request is pending.
        KekuApplication.keku.apiClient.execute(GetRegionList(country.ISO))
                .displayProgressWithDialog(activity)
                .addBoundGuiCallback(this) { _, regions ->
                    if (regions.isNotEmpty()) {
                        adapter.data = regions
                    } else {
                        // No regions for this country: report it and leave the picker once the dialog is cancelled
                        this.activity?.let {
                            Dialogs.showErrorDialog(
                                    it,
                                    it.resources.getString(R.string.smartdial_not_available, country.name))
                                    .setOnCancelListener { _ -> it.onBackPressed() }
                        }
                    }
                }
        return view
    }

    /**
     * Drops the reference to the activity, so no selection is delivered to a host that is no
     * longer attached.
     */
    override fun onDetach() {
        onRegionSelectedListener = null
        super.onDetach()
    }
}
