/*
 * Turns permission requests for an activity into futures. requestPermission resolves at once when
 * the permission is already granted. When the platform suggests a rationale and one is set, it
 * first shows a rationale dialog; otherwise it asks the platform directly. Each platform request
 * gets a fresh request code, and its promise waits in a SparseArray until the owner forwards
 * onRequestPermissionsResult, which completes or fails the promise and removes the entry. On
 * denial an optional failure message appears as a dialog or snackbar, with a settings shortcut
 * when the user has blocked further prompts.
 */
package com.ixroren.utils.permissons

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.support.annotation.StringRes
import android.support.design.widget.Snackbar
import android.support.v7.app.AlertDialog
import android.util.SparseArray
import android.view.View
import com.ixroren.ui.utils.showIfSafe
import com.ixroren.utils.Futures.completedFuture
import com.ixroren.utils.Futures.promise
import com.ixroren.utils.Futures.addBoundGuiCallback
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.concurrent.Promise
import java.util.concurrent.atomic.AtomicInteger
import org.Keku.R

/** Helper for working with permissions */
abstract class AbstractPermissionHandler : PermissionHandler {

    companion object {
        /**
         * Created on first use and tagged with the PermissionHandler interface, not this class.
         */
        val log by lazy { com.ixroren.infra.createLogger(PermissionHandler::class.java) }

        /**
         * The future completes only when OK is pressed, and is cancelled on cancel or dismiss;
         * requestPermission chains the platform request after it.
         */
        internal fun showRationaleDialog(activity: Activity, @StringRes rationale: Int): ListenableFuture<Unit> {
            val rationaleDiscardedPromise: Promise<Unit> = promise()
            AlertDialog.Builder(activity)
                .setTitle(activity.title)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok) { _, _ -> rationaleDiscardedPromise.complete(Unit) }
                .setOnCancelListener { rationaleDiscardedPromise.cancel() }
                .setOnDismissListener { rationaleDiscardedPromise.cancel() }
                .show()
            return rationaleDiscardedPromise.future
        }
    }

    internal abstract val activity: Activity

    /**
     * Read from the activity on each access, not cached here.
     */
    override val permissionsManager get() = activity.getPermissionsManager()

    /**
     * Codes start at 0 and rise by one per platform request, so pending entries never share a key.
     */
    private val nextRequestCode = AtomicInteger()
    /**
     * Pending promises keyed by request code, each removed once its result is handled.
     */
    private val permissionCallbacks = SparseArray<PermissionRequestWithResult>()

    override fun requestPermission(permissionsRequest: PermissionRequest): ListenableFuture<Unit> {
        return when {
            activity.isPermissionGranted(permissionsRequest.permission) -> {
                log.info("Permission was already granted, invoking action")
                completedFuture(Unit)
            }
            // A rationale of 0 means no string resource, so the dialog is skipped and the request
            // falls through to the platform branch.
            activity.shouldShowRequestPermissionRationale(permissionsRequest.permission) && permissionsRequest.rationale != 0 -> {
                log.info("Should explain rationale of permission")
                showRationaleDialog(activity, permissionsRequest.rationale)
                    .mapAsync { requestForPermissionImpl(permissionsRequest) }
            }
            else -> {
                log.info("Should ask for permission")
                requestForPermissionImpl(permissionsRequest)
            }
        }
    }

    /**
     * The callback ignores both of its arguments, so action is not gated here on whether the
     * permission was granted.
     */
    override fun withPermission(permissionsRequest: PermissionRequest, action: () -> Unit) {
        val future = requestPermission(permissionsRequest)
        future.addBoundGuiCallback(this) { _, _ ->
            action()
        }
    }

    private fun requestForPermissionImpl(permissionRequest: PermissionRequest): ListenableFuture<Unit> {
        log.info("Request for permission {} and run action", permissionRequest.permission)
        // The promise is stored before asking, so a result arriving for this code finds its entry.
        val requestCode = nextRequestCode.getAndIncrement()
        val result = PermissionRequestWithResult(permissionRequest)
        permissionCallbacks.put(requestCode, result)
        // Only the single requested permission is sent, as a one-element set.
        permissionRequestImpl(requestCode, setOf(permissionRequest.permission))
        return result.promise.future
    }

    /**
     * Open so subclasses can route the platform request elsewhere; by default the activity asks.
     */
    protected open fun permissionRequestImpl(requestCode: Int, permissions: Set<Permission>) {
        activity.requestPermissions(requestCode, permissions)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Cached grant state is refreshed even when the request code is unknown.
        permissionsManager.refreshGrantedPermissions()
        permissionCallbacks.get(requestCode)?.let { callback ->
            val granted = Permission.granted(permissions, grantResults)
            handlePermissionsResults(callback.permissionsRequest, granted, callback.promise)
        }
        // Removal always runs, so a second result for the same code finds no entry and is ignored.
        permissionCallbacks.remove(requestCode)
    }

    private fun handlePermissionsResults(permissionsRequest: PermissionRequest, granted: Set<Permission>, result: Promise<Unit>) {
        // A grant completes the future normally. With a non-zero failureMessage, the future fails
        // with PermissionNotGrantedException only after the failure UI reports done. Otherwise it
        // fails at once.
        when {
            granted.contains(permissionsRequest.permission) -> result.complete(Unit)
            permissionsRequest.failureMessage != 0 -> {
                // After a denial, a false rationale answer means the user chose not to be asked
                // again, so the UI offers a route to settings.
                val isWhyRationaleNotShownBecauseUserRejectedPermissionNeverAsk = !activity.shouldShowRequestPermissionRationale(permissionsRequest.permission)
                displayPermissionFailure(permissionsRequest, isWhyRationaleNotShownBecauseUserRejectedPermissionNeverAsk)
                    .addListener { result.completeWithError(PermissionNotGrantedException()) }
            }
            else -> result.completeWithError(PermissionNotGrantedException())
        }
    }

    /**
     * Opens the system details screen for this app's own package.
     */
    private fun openAppSettings() {
        activity.startActivity(
            Intent()
                .setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.fromParts("package", activity.packageName, null))
        )
    }

    private fun displayPermissionFailure(request: PermissionRequest, askToFixIt: Boolean): ListenableFuture<Unit> {
        // With showFailureOnlyToFixIt set, a denial where askToFixIt is false shows nothing and
        // resolves immediately.
        return if (request.showFailureOnlyToFixIt && !askToFixIt) completedFuture(Unit) else when (request.useDialogForFailure) {
            true -> displayFailureDialog(request, askToFixIt)
            false -> displayFailureSnackbar(request, askToFixIt)
        }
    }

    /**
     * Completes on the dismiss button or on dismissal. When askToFixIt is true, it also completes
     * after the settings button opens settings.
     */
    private fun displayFailureDialog(request: PermissionRequest, askToFixIt: Boolean): ListenableFuture<Unit> {
        val dialogCompletionPromise: Promise<Unit> = promise()
        val builder = AlertDialog.Builder(activity)
            .setMessage(request.failureMessage)
            .setNegativeButton(R.string.dismiss) { _, _ -> dialogCompletionPromise.complete(Unit) }
            .setOnDismissListener { dialogCompletionPromise.complete(Unit) }
        if (askToFixIt) {
            builder.setPositiveButton(R.string.go_to_settings) { _, _ ->
                openAppSettings()
                dialogCompletionPromise.complete(Unit)
            }
        }
        builder.showIfSafe()

        return dialogCompletionPromise.future
    }

    /**
     * The returned future is already complete, so the request fails without waiting for the
     * snackbar or its action.
     */
    private fun displayFailureSnackbar(request: PermissionRequest, askToFixIt: Boolean): ListenableFuture<Unit> {
        val snackbar = Snackbar.make(getSnackbarParent(activity), request.failureMessage, Snackbar.LENGTH_LONG)

        if (askToFixIt) {
            snackbar.setAction(R.string.go_to_settings) {
                openAppSettings()
            }
        }

        snackbar.show()
        return completedFuture(Unit)
    }

    /**
     * Prefers the content view and falls back to the window's decor view when that view is absent.
     */
    private fun getSnackbarParent(activity: Activity): View {
        return activity.findViewById(android.R.id.content)
            ?: activity.window.decorView
    }

    /**
     * Each entry gets a fresh promise; data-class equality compares only the request, not the
     * promise.
     */
    private data class PermissionRequestWithResult(val permissionsRequest: PermissionRequest) {
        val promise = promise<Unit>()
    }
}
