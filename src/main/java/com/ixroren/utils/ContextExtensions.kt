/*
 * Small Context conveniences, each a thin wrapper over one platform call for resources, URIs,
 * system services or the package manager, plus a TelephonyManager property that normalizes the SIM
 * line number.
 */
@file:JvmName("ContextExtensions")

package com.ixroren.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.support.annotation.RawRes
import android.support.annotation.StringRes
import android.telephony.TelephonyManager
import android.text.Spanned
import android.view.LayoutInflater
import com.ixroren.ui.utils.html.toHtml
import java.util.Locale


val Context.locale: Locale get() = resources.configuration.locale
val Context.layoutInflater: LayoutInflater get() = LayoutInflater.from(this)


fun Context.getHtmlString(@StringRes string: Int): Spanned {
    return getString(string).toHtml(this)
}

fun Context.getHtmlString(@StringRes string: Int, vararg args: Any): Spanned {
    return getString(string, *args).toHtml(this)
}

fun Context.getResourceUri(@RawRes resource: Int): Uri {
    return Uri.parse("android.resource://$packageName/$resource")
}

inline fun <T> Context.getSystemService(systemService: SystemService<T>): T = systemService.get(this)




fun Context.checkPermission(permission: String): Boolean {
    val permissionCheck = packageManager.checkPermission(permission, packageName)
    // Asks about this app's own package, so the result says whether this app holds the permission.
    return permissionCheck == PERMISSION_GRANTED
}

private inline fun <reified T : Activity> Context.startActivity(intentBuilder: (Intent) -> Unit) {
    val intent = Intent(this, T::class.java)

    // The caller adds extras or flags here, before the intent is launched.
    intentBuilder(intent)

    startActivity(intent)
}

val TelephonyManager.simPhoneNumber: String?
    get() =
        line1Number?.takeIf { it.isNullOrBlank() == false }?.let {
            if (it.startsWith('+')) it else "+$it"
        }
