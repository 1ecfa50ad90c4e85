/*
 * Dialog actions whose value strings are sent as analytics property values.
 */
package com.ixroren.android.tracking

enum class CallRecordingDialogActions(override val value: String) : Property.StringValue {

    ScreenDismissed("Screen dismissed"),
    BuyButtonTapped("Buy button tapped");

}
