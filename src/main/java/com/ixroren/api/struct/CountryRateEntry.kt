/*
 * Holds one destination's id, name and price, which may be absent.
 */
package com.ixroren.api.struct

import com.ixroren.api.type.Cents

data class CountryRateEntry(val id: Long, val destinationName: String, val price: Cents?)
