package com.ixroren.ui.call.smartdial

/**
 * Implemented by the activity hosting RegionPickerFragment, which reports the tapped region here.
 */
interface OnRegionSelectedListener {
    /**
     * CreateNewSmartdialActivity answers by showing the number picker for the region.
     */
    fun onRegionSelected(result: RegionPickerFragment.Result)
}
