package com.ixroren.utils.permissons

import android.content.Context

import com.ixroren.utils.RxVal

import io.reactivex.Observable

/**
 * Keeps track of permissions for current application.
 * User can manually revoke access permission in settings - this manager should notify when this happens.
 * Permission can be granted by user or software method - this manager should notify if it's possible.
 */
interface PermissionsManager {

    val grantedPermissions: RxVal<Set<Permission>>

    fun isPermissionGranted(permission: Permission): Boolean

    fun refreshGrantedPermissions()

    /**
     * distinct drops any value already emitted, so each state is reported at most once per
     * subscription, not on every later change.
     */
    fun observePermission(permission: Permission): Observable<Boolean> =
            grantedPermissions.observableValue
                    .map { grantedPermissions -> permission in grantedPermissions }
                    .distinct()

    /**
     * Seeds with a direct system check so the state is known before the observable emits.
     */
    fun permissionState(permission: Permission): RxVal<Boolean> =
            RxVal.memoizeOf(isPermissionGranted(permission), observePermission(permission))

    companion object {
        private var singleton: PermissionsManager? = null
        // Checked locking: the unsynchronized read is repeated inside the lock so only one
        // instance is ever created here.
        internal fun obtain(context: Context): PermissionsManager =
                singleton ?: synchronized(this) {
                    if (singleton == null)
                        // The application context is stored so the long-lived singleton does not
                        // hold an activity.
                        singleton = PermissionsManagerImpl(context.applicationContext)
                    singleton!!
                }
    }
}
