package com.ixroren.ui.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect

/**
 * Builds the header image of a contact: the avatar scaled to cover a width x height strip,
 * centred, with what overflows cut off.
 */
object BitmapAvatarHeaderBuilder {
    @JvmStatic
    fun build(context: Context, avatar: Bitmap, height: Int, width: Int): Bitmap {
        val header = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // The part of the avatar with the header's aspect ratio, as large as the avatar allows
        val srcWidth = minOf(avatar.width, avatar.height * width / maxOf(height, 1))
        val srcHeight = minOf(avatar.height, avatar.width * height / maxOf(width, 1))
        val left = (avatar.width - srcWidth) / 2
        val top = (avatar.height - srcHeight) / 2
        Canvas(header).drawBitmap(avatar, Rect(left, top, left + srcWidth, top + srcHeight),
                Rect(0, 0, width, height), Paint(Paint.FILTER_BITMAP_FLAG))
        return header
    }
}
