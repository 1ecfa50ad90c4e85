/*
 * Holds shared Glide request options for contact avatars. Both option sets start from one 16-bit
 * RGB_565 base and show a default drawable while an image loads or when there is no image.
 */
package com.ixroren.ui

import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.ixroren.KekuApplication
import com.ixroren.ui.utils.image.AvatarHeaderTransformation
import org.Keku.R

internal object ImageLoadingParameters {

    private var defaultContactAvatar = R.drawable.contact_noimage_default
    private var defaultContactAvatarDetails = R.drawable.contact_noimage_default_listview

    /**
     * List avatars are cropped to a circle, and the compact default drawable covers placeholder
     * and fallback.
     */
    val contactListAvatars = requestOptions()
        .placeholder(defaultContactAvatar)
        .fallback(defaultContactAvatar)
        .transforms(CircleCrop())

    /**
     * The details header uses the list-view default drawable and a header transformation built
     * from the application context.
     */
    val contactDetailsAvatar = requestOptions()
        .placeholder(defaultContactAvatarDetails)
        .fallback(defaultContactAvatarDetails)
        .transforms(AvatarHeaderTransformation(KekuApplication.context))

    /**
     * RGB_565 roughly halves bitmap memory compared with ARGB_8888 but drops alpha.
     */
    private fun requestOptions() = RequestOptions().format(DecodeFormat.PREFER_RGB_565)
}
