/*
 * Wraps a CallerID as a Parcelable by reusing CallerID's bundle codec for parcel encoding, and
 * CREATOR rebuilds the wrapper through that same codec.
 */
package com.ixroren.ui

import android.os.Parcelable
import com.ixroren.api.struct.CallerID
import com.ixroren.utils.ParcelCodec
import com.ixroren.utils.Parceler

class CallerIDParcel(override val data: CallerID) : Parceler.Shell<CallerID>(parcelCodec) {
    companion object {
        @JvmField val parcelCodec = ParcelCodec.fromBundleCodec(CallerID.bundleCodec)
        @JvmField val CREATOR: Parcelable.Creator<CallerIDParcel> = Parceler.creator(parcelCodec, ::CallerIDParcel)
    }
}
