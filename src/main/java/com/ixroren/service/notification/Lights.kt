/*
 * Wraps a notification light color as Lights and applies it to a platform channel on Android O and
 * later, or to a compat builder as 300 ms on, 300 ms off.
 */
package com.ixroren.service.notification

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.support.annotation.ColorRes
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat

interface Lights {

    val color: Int

    companion object {
        /**
         * The color resource is resolved once, when the object is created, so later reads of color
         * never touch the Context.
         */
        operator fun invoke(context: Context, @ColorRes colorRes : Int) =
                object : Lights {
                    override val color: Int = ContextCompat.getColor(context, colorRes)
                }
    }
}

@TargetApi(Build.VERSION_CODES.O)
fun android.app.NotificationChannel.setLights(lights: Lights) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        enableLights(true)
        lightColor = lights.color
    }
}

fun NotificationCompat.Builder.setLights(lights: Lights) =
        setLights(lights.color, 300, 300)!!
