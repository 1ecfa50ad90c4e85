/*
 * Context accessors for the shared PermissionsManager; Java sees the property getter as
 * permissionsManagerOf.
 */
@file:JvmName("PermissionsManagerKt")

package com.ixroren.utils.permissons

import android.content.Context

fun Context.getPermissionsManager(): PermissionsManager = PermissionsManager.obtain(this)

val Context.permissionsManager: PermissionsManager
    @JvmName("permissionsManagerOf") get() = getPermissionsManager()
