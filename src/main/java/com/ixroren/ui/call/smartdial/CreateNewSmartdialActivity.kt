package com.ixroren.ui.call.smartdial

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment
import com.ixroren.KekuApplication
import com.ixroren.android.ActivityWithContract
import com.ixroren.core.model.country.Country
import com.ixroren.core.model.smartdial.Smartdial
import com.ixroren.core.model.type.PhoneNumber
import com.ixroren.ui.Dialogs
import com.ixroren.ui.call.CallSelectionHandler
import com.ixroren.ui.countrypicker.CountryPickerFragment
import com.ixroren.ui.countrypicker.OnCountrySelectedListener
import com.ixroren.utils.ContractObject
import com.ixroren.utils.Futures.displayProgressWithDialog
import com.ixroren.utils.IntentDataContract
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.guiThreadExecutor
import com.ixroren.utils.weakRef
import org.Keku.R

/**
 * Lets the user pick a new smartdial (local access number) for the phone number given as input:
 * the region of the user's country first, then a number in that region. The choice is saved on the
 * server and dialed after the usual local-number confirmation. When the user's current country is
 * unknown, the country is picked first.
 */
class CreateNewSmartdialActivity : ActivityWithContract<PhoneNumber, Unit>(),
        OnCountrySelectedListener, OnRegionSelectedListener, OnSmartdialSelectedListener {

    /**
     * The input is the phone number to dial through the new smartdial; the activity returns no
     * value.
     */
    companion object Contract : ContractObject<PhoneNumber, Unit, CreateNewSmartdialActivity>(CreateNewSmartdialActivity::class) {
        override fun getInputCodec() = IntentDataContract.fromBundleCodec(PhoneNumber.bundleCodec)
        override fun getOutputCodec() = IntentDataContract.forUnit

        fun startActivity(activity: Activity, phoneNumber: PhoneNumber) = startThisActivity(activity, phoneNumber)
    }

    override val contract get() = Contract

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the theme applies to the views the activity creates.
        setTheme(R.style.CallScreenTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.create_new_smartdial_activity)
        // After a recreation the fragment manager restores the picker that was showing.
        if (savedInstanceState == null) {
            val countryRepository = KekuApplication.keku.countryRepository
            // The detected ISO code may match no country in the repository; that also leads to the
            // country picker.
            val currentCountry = KekuApplication.keku.locationDetector.currentCountry?.let { countryRepository.findCountryByISO(it) }
            if (currentCountry != null) {
                // Not on the back stack: as the first screen, back from it leaves the activity.
                showRegionPicker(currentCountry, addToBackStack = false)
            } else {
                val picker = CountryPickerFragment()
                picker.setArguments(CountryPickerFragment.Arguments(countryRepository.allCountries, countryRepository.preferredCountries))
                setCurrentFragment(R.id.smartdial_fragment_container, picker)
            }
        }
    }

    override fun onAttachFragment(fragment: Fragment) {
        super.onAttachFragment(fragment)
        if (fragment is CountryPickerFragment) {
            // Set on every attach, including a picker restored after recreation, since the
            // restored fragment comes without this listener. The other pickers report through the
            // activity's interfaces instead.
            fragment.onCountrySelectedListener = this
        }
    }

    override fun onCountrySelected(country: Country) {
        // On the back stack, so back returns to the country list.
        showRegionPicker(country, addToBackStack = true)
    }

    private fun showRegionPicker(country: Country, addToBackStack: Boolean) {
        val picker = RegionPickerFragment()
        picker.setArguments(country)
        setCurrentFragment(R.id.smartdial_fragment_container, picker, addToBackStack)
    }

    override fun onRegionSelected(result: RegionPickerFragment.Result) {
        val picker = SmartdialPickerFragment()
        picker.setArguments(result)
        setCurrentFragment(R.id.smartdial_fragment_container, picker, addToBackStack = true)
    }

    override fun onSmartdialSelected(result: SmartdialPickerFragment.Result) {
        // Held weakly so the pending save doesn't keep a closed activity alive; its callbacks then
        // do nothing.
        val activityRef = weakRef(this)
        KekuApplication.keku.smartdialManager
                .saveSmartdial(input, result.smartdial, result.region.countryISO)
                .displayProgressWithDialog(this)
                .addCallback(object : ListenableFuture.Callback<Smartdial?> {
                    override fun onSuccess(result: Smartdial?) {
                        val activity = activityRef.get() ?: return
                        // A null result means no smartdial came back; it shows the same message as
                        // a failure.
                        if (result != null) {
                            CallSelectionHandler.dialSmartdialWithConfirmation(activity, result, true)
                        } else {
                            Dialogs.showMessageDialog(activity, activity.getString(R.string.cannot_create_local_number))
                        }
                    }

                    override fun onFailure(error: Throwable) {
                        val activity = activityRef.get() ?: return
                        Dialogs.showMessageDialog(activity, activity.getString(R.string.cannot_create_local_number))
                    }
                }, guiThreadExecutor)
    }
}
