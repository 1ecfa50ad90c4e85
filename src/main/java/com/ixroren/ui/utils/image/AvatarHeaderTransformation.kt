/*
 * A Glide bitmap transformation that hands each loaded bitmap to BitmapAvatarHeaderBuilder to
 * produce the result. Its disk cache key is only the class's canonical name, so all instances
 * share one key whatever Context they hold.
 */
package com.ixroren.ui.utils.image

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.ixroren.ui.utils.BitmapAvatarHeaderBuilder
import java.security.MessageDigest

class AvatarHeaderTransformation(val context: Context) : BitmapTransformation() {
  private val id = javaClass.canonicalName!!
  /**
   * Encoded once per instance so that updateDiskCacheKey feeds the same bytes on every call
   * without re-encoding the name.
   */
  private val idBytes = id.toByteArray(Key.CHARSET)

  override fun updateDiskCacheKey(messageDigest: MessageDigest) {
    messageDigest.update(idBytes)
  }

  override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
    return BitmapAvatarHeaderBuilder.build(context, toTransform, outHeight, outWidth)
  }

}
