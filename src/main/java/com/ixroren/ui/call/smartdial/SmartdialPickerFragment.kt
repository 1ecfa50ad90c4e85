/*
 * Shows the smartdial numbers available for a region passed in through typed arguments, and
 * reports the user's pick to the host activity. onAttach requires the host to be both an
 * AppCompatActivity and an OnSmartdialSelectedListener. onCreateView installs the toolbar as the
 * action bar and starts the GetAvailableSmartdialList request behind a progress dialog. It then
 * hands the outcome to SmartdialListCallback on the GUI thread. Adapter item clicks become a
 * Result carrying the input region and country. onDestroyView and onDetach release the action bar
 * and the host references.
 */
package com.ixroren.ui.call.smartdial

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ixroren.KekuApplication
import com.ixroren.android.FragmentWithTypedArgs
import com.ixroren.api.http.request.v2.smartdial.GetAvailableSmartdialList
import com.ixroren.core.model.country.Country
import com.ixroren.core.model.country.SmartdialRegion
import com.ixroren.core.model.type.CountryISO
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.ui.utils.castRequiredViewOrThrow
import com.ixroren.utils.BundleCodec
import com.ixroren.utils.Futures.displayProgressWithDialog
import com.ixroren.utils.guiThreadExecutor
import com.ixroren.utils.weakRef

import org.Keku.R

class SmartdialPickerFragment : FragmentWithTypedArgs<RegionPickerFragment.Result>() {

    /**
     * Pairs the chosen number with the region and country it was listed for; this is what the
     * listener receives.
     */
    data class Result(val smartdial: PhoneNumber, val region: SmartdialRegion, val country: Country)

    override val argumentsCodec: BundleCodec<RegionPickerFragment.Result> = RegionPickerFragment.Result.bundleCodec
    private var onSmartdialSelectedListener: OnSmartdialSelectedListener? = null
    private var hostActivity: AppCompatActivity? = null

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Both casts throw if the host lacks either type; a null context fails the first cast as
        // well.
        hostActivity = context as AppCompatActivity
        onSmartdialSelectedListener = context as OnSmartdialSelectedListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.smartdial_list, container, false)
        val list = castRequiredViewOrThrow(R.id.smartdial_view_list, view.findViewById<View>(R.id.smartdial_view_list), RecyclerView::class)
        val toolbar = castRequiredViewOrThrow(R.id.toolbar, view.findViewById<View>(R.id.toolbar), Toolbar::class)
        hostActivity?.setSupportActionBar(toolbar)
        hostActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { hostActivity?.onBackPressed() }
        val (inputRegion, inputCountry) = typedArguments
        toolbar.title = inputRegion.name
        val smartdialAdapter = SmartdialAdapter()
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = smartdialAdapter
        // US and Canada regions are looked up by area code, all others by name
        val filter = if (inputRegion.countryISO == CountryISO.US || inputRegion.countryISO == CountryISO.CA) inputRegion.areaCode else inputRegion.name
        smartdialAdapter.itemClicked.subscribe { number ->
            onSmartdialSelectedListener?.onSmartdialSelected(Result(number, inputRegion, inputCountry))
        }
        val listFuture = KekuApplication.keku.apiClient.execute(GetAvailableSmartdialList(filter, inputRegion.countryISO))
        // Both weak references point at this fragment, so the callback's guards check whether the
        // fragment is alive. activity!! requires the fragment to be attached at this point.
        listFuture.displayProgressWithDialog(activity!!).addCallback(SmartdialListCallback(weakRef(this), weakRef(this), smartdialAdapter, inputRegion), guiThreadExecutor)
        return view
    }

    override fun onDestroyView() {
        // Without this, the activity keeps this view's toolbar as its action bar after the view is
        // destroyed.
        hostActivity?.setSupportActionBar(null)
        super.onDestroyView()
    }

    override fun onDetach() {
        // Once these are cleared, clicks in the subscribe lambda reach no listener, and the
        // fragment no longer holds the activity.
        hostActivity = null
        onSmartdialSelectedListener = null
        super.onDetach()
    }
}
