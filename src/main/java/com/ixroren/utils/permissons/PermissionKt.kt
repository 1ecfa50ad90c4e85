/*
 * Extension helpers that check, explain and request Permission entries on a Context or Activity,
 * each passing the entry's raw manifest string to the support library.
 */
@file:JvmName("PermissionKt")

package com.ixroren.utils.permissons

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

import com.ixroren.ui.utils.log

fun Context.isPermissionGranted(permission: Permission): Boolean =
    ContextCompat.checkSelfPermission(this, permission.raw) == PackageManager.PERMISSION_GRANTED

// fixme: move to UiExtensions
fun Activity.shouldShowRequestPermissionRationale(permission: Permission): Boolean =
    ActivityCompat.shouldShowRequestPermissionRationale(this, permission.raw)

/**
 * Logs the request, then asks the system with this code; the result arrives in this activity's
 * onRequestPermissionsResult.
 */
fun Activity.requestPermissions(requestCode: Int, permissions: Set<Permission>) {
    log.info("Show permissions dialog with request code {} and permissions {}", requestCode, permissions)
    ActivityCompat.requestPermissions(this, permissions.map { it.raw }.toTypedArray(), requestCode)
}
