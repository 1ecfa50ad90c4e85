/*
 * Runs after the caller id check for internet calls. If the network is connected right now, it
 * starts CallActivity with the contact number and finishes the calling activity when the handler
 * asks for that. Otherwise it shows the internet error dialog.
 */
package com.ixroren.ui.call

import com.ixroren.service.NetworkConnectivityListener
import com.ixroren.ui.Dialogs

internal object InternetCallAction : (com.ixroren.ui.call.CallSelectionHandler) -> Unit {

    override fun invoke(handler: CallSelectionHandler) {
        if (NetworkConnectivityListener.isNetworkConnectedNow) {
            val contactNumber = handler.contactDetails.contactNumber
            CallActivity.start(handler.activity, handler.contactDetails, contactNumber, true)
            if (handler.finishThisActivityAfterwards) {
                handler.activity.finish()
            }
        } else {
            Dialogs.showInternetErrorDialog(handler.activity)
        }
    }

}
