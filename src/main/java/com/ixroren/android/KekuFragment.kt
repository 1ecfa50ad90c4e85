/*
 * Base support-library fragment that gives subclasses logging, event tracking, runtime permission
 * requests and an Rx lifecycle provider by delegating each concern to a helper. The permission
 * handler and the tracker are created lazily on first use. The lifecycle provider is built in
 * onCreate from this fragment's Android lifecycle, so subclasses must call super.onCreate before
 * relying on rxLifecycle.
 */
package com.ixroren.android

import android.arch.lifecycle.Lifecycle
import android.os.Bundle
import android.support.v4.app.Fragment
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

abstract class KekuFragment : Fragment(), RxLifecycleOwner, TrackingSupport, PermissionHandler {
    protected val log: org.slf4j.Logger by logger(this::class)

    private val permissionHandler by lazy { FragmentPermissionHandler(this) }

    /**
     * Resolved once on the first trackEvent call and reused for the fragment's lifetime.
     */
    private val trackingSupportImpl: TrackingSupport by lazy { TrackingSupportProvider.get() }

    private lateinit var rxLifecycleImpl: LifecycleProvider<Lifecycle.Event>

    override val rxLifecycle: LifecycleProvider<Lifecycle.Event> get() = rxLifecycleImpl

    override val permissionsManager: PermissionsManager get() = permissionHandler.permissionsManager

    /**
     * Public here, unlike in BottomSheetFragment. The cast fails when the fragment is detached or
     * when its activity is not an AppCompatKekuActivity.
     */
    val navigation: Navigation<AppCompatKekuActivity> get() = (activity as AppCompatKekuActivity).navigation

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
        // The superclass call runs first, and then the handler settles the request made through
        // requestPermission or withPermission.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
