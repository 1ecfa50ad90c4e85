/*
 * Turns "res" URIs into drawable resources, looking up the name in the app's own package and
 * sizing the drawable to its intrinsic dimensions. The name is the text after the scheme and
 * "://", with one trailing slash removed. A failed lookup is logged and returns null.
 */
package com.ixroren.ui.utils.html

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.net.Uri
import android.support.v4.content.ContextCompat
import com.ixroren.infra.createLogger

class ResourcesImageGetter(private val context: Context) : HtmlImageGetter.Delegate {

    override val scheme = SCHEME

    override fun getDrawable(uri: Uri): Drawable? {
        val resName = getResourceName(uri.toString())

        // getIdentifier returns 0 for an unknown name, and loading ID 0 throws the
        // NotFoundException caught below.
        val id = context.resources.getIdentifier(resName, DRAWABLE_RESOURCE, context.packageName)
        try {
            return ContextCompat.getDrawable(context, id)?.apply {
                setBounds(0, 0, intrinsicWidth, intrinsicHeight)
            }.also {
                log.debug("For ID {} we found icon: {}, size: {}, {}", id, it, it?.minimumWidth, it?.minimumHeight)
            }
        } catch (e: Resources.NotFoundException) {
            log.error("Failed to find soundUri with ID {}", id, e)
        }
        return null
    }

    companion object {

        private val log by lazy { createLogger(ResourcesImageGetter::class.java) }

        /**
         * E.g. a URI of the form <code>res://drawable/your_resource_name</code>
         */
        const val SCHEME_FULL = "res://"
        const val SCHEME = "res"

        const val DRAWABLE_RESOURCE = "drawable"

        private fun getResourceName(source: String): String {
            val idWithSlash = source.substring(SCHEME.length + 3)
            return idWithSlash.removeSuffix("/")
        }
    }
}
