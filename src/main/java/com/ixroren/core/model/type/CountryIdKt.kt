/*
 * Finds a country's flag among the app's drawables by a name built from its number, and loads it
 * either plain or wrapped in a FlagDrawable.
 */
@file:JvmName("CountryIdKt")

package com.ixroren.core.model.type

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.annotation.DrawableRes
import android.support.v4.content.ContextCompat
import com.ixroren.ui.country.FlagDrawable

/**
 * Id 223 gives the name "f223".
 */
val CountryId.flagDrawableName: String get() = "f$raw"

/**
 * Looks the resource up by name at run time; getIdentifier returns 0 when no such drawable exists.
 */
@DrawableRes
fun CountryId.getFlagDrawable(context: Context) = context.resources.getIdentifier("drawable/$flagDrawableName", null, context.packageName)

fun CountryId.getFlagDrawableImage(context: Context, withShadow: Boolean): Drawable? {
	val drawable = ContextCompat.getDrawable(context, getFlagDrawable(context))
	return if (withShadow) FlagDrawable(context, this) else drawable
}
