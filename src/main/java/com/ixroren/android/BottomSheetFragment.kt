/*
 * Base bottom-sheet dialog fragment that gives every subclass logging, event tracking, runtime
 * permission handling and an Rx lifecycle provider by delegating each concern to a helper.
 * Permission calls go to a lazily built FragmentPermissionHandler bound to this fragment, and
 * tracking goes to the TrackingSupport that TrackingSupportProvider supplies. The lifecycle
 * provider is created in onCreate, so rxLifecycle cannot be read before that.
 */
package com.ixroren.android

import android.arch.lifecycle.Lifecycle
import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import com.ixroren.android.tracking.Event
import com.ixroren.android.tracking.TrackingSupport
import com.ixroren.android.tracking.TrackingSupportProvider
import com.ixroren.infra.logger
import com.ixroren.ui.Navigation
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.permissons.FragmentPermissionHandler
import com.ixroren.utils.permissons.PermissionHandler
import com.ixroren.utils.permissons.PermissionRequest
import com.ixroren.utils.permissons.PermissionsManager
import com.trello.lifecycle2.android.lifecycle.AndroidLifecycle
import com.trello.rxlifecycle2.LifecycleProvider

abstract class BottomSheetFragment : BottomSheetDialogFragment(), RxLifecycleOwner, TrackingSupport, PermissionHandler {
    protected val log: org.slf4j.Logger by logger(this::class)

    private val permissionHandler by lazy { FragmentPermissionHandler(this) }

    private val trackingSupportImpl by lazy { TrackingSupportProvider.get() }

    /**
     * Set only in onCreate; reading rxLifecycle earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var rxLifecycleImpl: LifecycleProvider<Lifecycle.Event>

    override val rxLifecycle: LifecycleProvider<Lifecycle.Event> get() = rxLifecycleImpl

    override val permissionsManager: PermissionsManager get() = permissionHandler.permissionsManager

    /**
     * Casts the host activity on each read, so it throws if the fragment is detached (activity is
     * null) or hosted by an activity that is not an AppCompatKekuActivity.
     */
    protected val navigation: Navigation<AppCompatKekuActivity> get() = (activity as AppCompatKekuActivity).navigation

    override fun trackEvent(event: Event) {
        trackingSupportImpl.trackEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rxLifecycleImpl = AndroidLifecycle.createLifecycleProvider(this)
    }

    override fun requestPermission(permissionsRequest: PermissionRequest): ListenableFuture<Unit> = permissionHandler.requestPermission(permissionsRequest)

    override fun withPermission(permissionsRequest: PermissionRequest, action: () -> Unit) = permissionHandler.withPermission(permissionsRequest, action)

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // After the default handling, the result goes to the same handler that issued the request
        // through requestPermission or withPermission.
        permissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
