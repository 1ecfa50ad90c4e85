/*
 * Tracks which Permission entries the app holds by keeping a snapshot set in a reactive variable
 * that is built at construction. The snapshot changes only when refreshGrantedPermissions
 * re-checks every entry, while isPermissionGranted asks the context live, so the two can disagree
 * until a refresh. Instances come only from the companion invoke, which creates one and returns it
 * afterwards.
 */
package com.ixroren.utils.permissons

import android.content.Context

import com.ixroren.utils.RxVal
import com.ixroren.utils.RxVar

import io.reactivex.Observable

import org.slf4j.Logger

class PermissionsManagerImpl private constructor(private val context: Context) : PermissionsManager {

    private val grantedPermissionsImpl: RxVar<Set<Permission>> = RxVar(detectGrantedPermissions(context), true)

    override val grantedPermissions: RxVal<Set<Permission>>
        get() = grantedPermissionsImpl

    override fun isPermissionGranted(permission: Permission): Boolean = context.isPermissionGranted(permission)

    override fun refreshGrantedPermissions() {
        grantedPermissionsImpl.value = detectGrantedPermissions(context)
    }

    /**
     * Adds logging to the inherited stream, which uses distinct, so each subscription sees true
     * and false at most once each.
     */
    override fun observePermission(permission: Permission): Observable<Boolean> =
            super.observePermission(permission)
                    .doOnNext { enabled -> log.info("Permissions state change {} enabled = {}", permission.name, enabled) }

    companion object {
        private val log: Logger by lazy { com.ixroren.infra.createLogger(PermissionsManager::class.java) }
        private var permissionsManagerInstance: PermissionsManager? = null

        private val initMonitor = Object()

        operator fun invoke(context: Context): PermissionsManager =
                synchronized(initMonitor) {
                    permissionsManagerInstance ?: PermissionsManagerImpl(context).also { permissionsManagerInstance = it }
                }

        /**
         * Checks every enum entry against the context, so with only RECORD_AUDIO granted the
         * result is {Microphone}.
         */
        private fun detectGrantedPermissions(context: Context): Set<Permission> {
            return Permission.values()
                    .filter { context.isPermissionGranted(it) }
                    .toSet()
                    .also { log.info("Detected permissions: {}", it) }
        }
    }
}
