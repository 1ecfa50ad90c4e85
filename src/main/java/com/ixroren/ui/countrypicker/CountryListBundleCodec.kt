/*
 * Stores a list of countries in a Bundle under one key by wrapping each in CountryParcel, and
 * restores it by reading the stored list as Parceler.Shell entries and unwrapping their data.
 */
package com.ixroren.ui.countrypicker

import android.os.Bundle

import com.ixroren.core.model.country.Country
import com.ixroren.core.model.country.CountryParcel
import com.ixroren.utils.BundleCodec
import com.ixroren.utils.Parceler

class CountryListBundleCodec(private val fieldName: String) : BundleCodec<List<Country>> {
    override fun writeBundle(value: List<Country>, bundle: Bundle) {
        bundle.putParcelableArrayList(
                fieldName,
                ArrayList(value.map { CountryParcel(it) })
        )
    }

    override fun readBundle(bundle: Bundle): List<Country> {
        val list = bundle.getParcelableArrayList<Parceler.Shell<Country>>(fieldName)
        // The !! throws when nothing was stored under fieldName, so the bundle must have been
        // written by writeBundle first.
        return list!!.map { it.data }
    }
}
