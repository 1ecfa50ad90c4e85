/*
 * Routes Html image requests to the delegate registered for the source URI's scheme; each delegate
 * then parses the rest of the URI itself.
 */
package com.ixroren.ui.utils.html

import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.Html

class HtmlImageGetter private constructor(private val delegates: Map<String, HtmlImageGetter.Delegate>) :
        Html.ImageGetter {

    /**
     * If two delegates share a scheme, the later one replaces the earlier.
     */
    constructor(vararg delegates: Delegate) : this(delegates.associateBy { it.scheme })

    override fun getDrawable(source: String?): Drawable? =
            source?.let {
                val uri = Uri.parse(source)
                getDrawable(uri)
            }

    private fun getDrawable(uri: Uri): Drawable? {
        // A null or unregistered scheme yields a null drawable.
        val delegate = delegates[uri.scheme]
        return delegate?.getDrawable(uri)
    }

    interface Delegate {

        fun getDrawable(uri: Uri): Drawable?

        fun getRawUriWithoutScheme(uri: Uri) =
                uri.toString().substring("${scheme}://".length)

        val scheme: String
    }
}
