/*
 * Parses an HTML string into a Spanned, resolving image sources through the resource and flag
 * delegates.
 */
package com.ixroren.ui.utils.html

import android.content.Context
import android.text.Html
import android.text.Spanned

fun String.toHtml(context: Context): Spanned {
    val imageGetter = HtmlImageGetter(
            ResourcesImageGetter(context),
            CountryFlagImageGetter(context)
    )
    return Html.fromHtml(this, imageGetter, null)
}
