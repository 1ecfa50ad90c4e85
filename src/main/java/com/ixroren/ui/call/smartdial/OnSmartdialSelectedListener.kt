package com.ixroren.ui.call.smartdial

/**
 * Implemented by the activity hosting SmartdialPickerFragment, which reports the tapped number here.
 */
interface OnSmartdialSelectedListener {
    /**
     * CreateNewSmartdialActivity answers by saving the chosen number on the server.
     */
    fun onSmartdialSelected(result: SmartdialPickerFragment.Result)
}
