/*
 * Saves the preferred-country list into a Bundle under one key as CountryParcel wrappers. It reads
 * the list back by taking data from each Parceler.Shell entry in the stored list.
 */
package com.ixroren.ui.countrypicker

import android.os.Bundle

import com.ixroren.core.model.country.Country
import com.ixroren.core.model.country.CountryParcel
import com.ixroren.utils.BundleCodec
import com.ixroren.utils.Parceler

class PreferredCountryListBundleCodec(private val fieldName: String) : BundleCodec<List<Country>> {
    override fun writeBundle(value: List<Country>, bundle: Bundle) {
        bundle.putParcelableArrayList(
                fieldName,
                ArrayList(value.map { CountryParcel(it) })
        )
    }

    override fun readBundle(bundle: Bundle): List<Country> {
        // The !! throws an exception when no list is stored under fieldName.
        return bundle.getParcelableArrayList<Parceler.Shell<Country>>(fieldName)!!
                .map(Parceler.Shell<Country>::data)
    }
}
