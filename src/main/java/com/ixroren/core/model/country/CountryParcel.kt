/*
 * Wraps a Country as a Parcelable by deriving its parcel codec from Country's bundle codec, so
 * both paths share one format.
 */
package com.ixroren.core.model.country

import android.os.Parcelable
import com.ixroren.utils.ParcelCodec
import com.ixroren.utils.Parceler

/**
 * Allows to pass Country object via Parcel bundle.
 */
class CountryParcel(override val data: Country) : Parceler.Shell<Country>(parcelCodec) {
  companion object {
    @JvmField
    val parcelCodec = ParcelCodec.fromBundleCodec(Country.bundleCodec)

    /**
     * JvmField exposes CREATOR as a static field, which Android's Parcelable mechanism looks up by
     * name.
     */
    @JvmField
    val CREATOR: Parcelable.Creator<CountryParcel> = Parceler.creator(parcelCodec) {
      CountryParcel(it)
    }
  }
}
