/*
 * Wraps an Int country number that Jackson writes bare and reads from a numeric string; the
 * private constructor leaves the raw factories as the only way to build one.
 */
package com.ixroren.core.model.type

import android.content.Context
import android.support.annotation.DrawableRes
import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonValue
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

data class CountryId private constructor(@get:JsonValue override val raw: Int) : Id<Int> {

	companion object {
		@JvmStatic
		fun raw(raw: Int) = CountryId(raw)

		@JvmField
		val US = raw(223)

		@JvmStatic
		@JsonCreator
		fun raw(raw: String) = CountryId(raw.toInt())

		/**
		 * Gives 0 when the id is null or when no matching flag resource exists.
		 */
		@DrawableRes
		@JvmStatic
		fun flagDrawable(context: Context, countryId: CountryId?) = countryId?.getFlagDrawable(context) ?: 0
	}
}
