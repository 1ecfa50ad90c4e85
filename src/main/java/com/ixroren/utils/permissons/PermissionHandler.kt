package com.ixroren.utils.permissons

import com.ixroren.utils.concurrent.ListenableFuture

/**
 * Abstraction over standard permissions requesting mechanism.
 * Contract:
 * <ul>
 * <li>onRequestPermissionsResult() should be called from matching methods of activity or fragment that uses same instance of this handler.</li>
 * <li>onRequestPermissionsResult() should be called before first permission request</li>
 * <li>It is possible to queue many permission requests using this handler. They will be processed one by one.
 * Their order should be correct, but result of all permissions request will not be grouped by time,
 * so it is possible to have: 1 prompt - 3 prompt - 2 result - 4 request - 1 result - 4 result</li>
 * </ul>
 */
interface PermissionHandler {
    /**
     * The returned future completes once the request has been handled; requests queue and are
     * processed one at a time.
     */
    fun requestPermission(permissionsRequest: PermissionRequest): ListenableFuture<Unit>
    fun withPermission(permissionsRequest: PermissionRequest, action: () -> Unit)
    /**
     * Must be forwarded from the hosting activity or fragment, or queued requests never complete.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray)
    val permissionsManager: PermissionsManager
}
