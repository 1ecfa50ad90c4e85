package com.ixroren.utils

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.annotation.RequiresPermission

/**
 * Dials phone using system dialer. Use with caution: if invoked with [callTo] method,
 * requires android.permission.CALL_PHONE. Use [dialNumber] variant for dialer form invoke.
 */
object SystemPhoneDialer {

    /**
     * ACTION_CALL places the call at once, without user confirmation.
     */
    private fun callToIntent(phoneNumber: String) = Intent(Intent.ACTION_CALL, Uri.parse("tel:$phoneNumber"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; the user still presses call.
     */
    private fun dialNumberIntent(phoneNumber: String) = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    @RequiresPermission(Manifest.permission.CALL_PHONE)
    fun callTo(context: Context, phoneNumber: String) = context.startActivity(callToIntent(phoneNumber))

    @RequiresPermission(Manifest.permission.CALL_PHONE)
    fun dialNumber(context: Context, phoneNumber: String) = context.startActivity(dialNumberIntent(phoneNumber))

}
