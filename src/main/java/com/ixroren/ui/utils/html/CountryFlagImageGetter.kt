/*
 * Resolves flag URIs from HTML image tags into country flag drawables, taking the country id from
 * the URI text after the scheme; createUri builds the matching source string.
 */
package com.ixroren.ui.utils.html

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import com.ixroren.core.model.type.CountryId
import com.ixroren.core.model.type.getFlagDrawableImage

class CountryFlagImageGetter(private val context: Context) : HtmlImageGetter.Delegate {

    override val scheme = SCHEME

    override fun getDrawable(uri: Uri): Drawable? {
        val countryId = CountryId.raw(getRawUriWithoutScheme(uri))
        return countryId.getFlagDrawableImage(context, withShadow = true)?.apply {
            // Bounds are set to the intrinsic size because Html draws the image within them.
            setBounds(0, 0, intrinsicWidth, intrinsicHeight)
        }
    }

    companion object {

        private const val SCHEME = "flag"

        fun createUri(countryId: CountryId) = "$SCHEME://${countryId.raw}"
    }
}
