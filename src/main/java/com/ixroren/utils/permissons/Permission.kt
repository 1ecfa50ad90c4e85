/*
 * Maps each supported Android permission to its manifest string and turns the arrays from a
 * permission-result callback into the set of granted entries.
 */
package com.ixroren.utils.permissons

import android.content.pm.PackageManager

enum class Permission(
        /**
         * Value used in AndroidManifest.xml
         */
        internal val raw: String
) {

    Microphone("android.permission.RECORD_AUDIO"),
    ContactsAccess("android.permission.READ_CONTACTS"),
    ContactsWrite("android.permission.WRITE_CONTACTS"),
    ReadGsmParams("android.permission.READ_PHONE_STATE"),
    AccessCoarseLocation("android.permission.ACCESS_COARSE_LOCATION"),
    MakeCalls("android.permission.CALL_PHONE");

    companion object {

        /**
         * Scans the entries one by one and returns null for any string not listed here.
         */
        fun find(raw: String): Permission? {
            return values().find { it.raw == raw }
        }

        fun granted(permissions: Array<out String>, results: IntArray): Set<Permission> {
            // Pairs names with results by position, so extras in the longer array are ignored. A
            // non-denied result for an unknown name is also dropped, so [RECORD_AUDIO, x] with
            // both granted yields {Microphone}.
            val grantedPermissions = permissions.zip(results.asList())
                    .map { (permission, result) ->
                        when (result) {
                            PackageManager.PERMISSION_DENIED -> null
                            else -> Permission.find(permission)
                        }
                    }
                    .filterNotNull()
            return grantedPermissions.toSet()
        }
    }
}
