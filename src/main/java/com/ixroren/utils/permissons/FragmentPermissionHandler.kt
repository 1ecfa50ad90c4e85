/*
 * Requests permissions through a fragment, so the system delivers the result to that fragment
 * rather than directly to its activity.
 */
package com.ixroren.utils.permissons

import android.app.Activity
import android.support.v4.app.Fragment

class FragmentPermissionHandler(private val fragment: Fragment) : AbstractPermissionHandler() {
    /**
     * Throws IllegalStateException when the fragment is detached.
     */
    override val activity: Activity get() = fragment.activity
            ?: error("Can't request permission - not attached to activity")

    override fun permissionRequestImpl(requestCode: Int, permissions: Set<Permission>) {
        fragment.requestPermissions(permissions.map { it.raw }.toTypedArray(), requestCode)
    }
}
