/*
 * Base activity that hands shared duties to helpers: result futures to an AsyncActivityApi
 * delegate, permissions to an ActivityPermissionHandler, tracking to a provided TrackingSupport,
 * and Rx lifecycle events to an AndroidLifecycle provider. Framework callbacks are forwarded to
 * these helpers. onDestroy also clears cached views from registered holders. Every setContentView
 * overload installs the layout's toolbar as the support action bar.
 */
package com.ixroren.android

import android.app.Activity
import android.arch.lifecycle.Lifecycle
import android.content.Intent
import android.support.annotation.IdRes
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.ViewGroup
import com.ixroren.android.tracking.Event
import com.ixroren.android.tracking.TrackingSupport
import com.ixroren.android.tracking.TrackingSupportProvider
import com.ixroren.infra.logger
import com.ixroren.ui.Navigation
import com.ixroren.ui.utils.castRequiredViewOrThrow
import com.ixroren.utils.ActivityResult
import com.ixroren.utils.AsyncActivityApi
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.permissons.ActivityPermissionHandler
import com.ixroren.utils.permissons.PermissionHandler
import com.ixroren.utils.permissons.PermissionRequest
import com.ixroren.utils.permissons.PermissionsManager
import com.trello.lifecycle2.android.lifecycle.AndroidLifecycle
import com.trello.rxlifecycle2.LifecycleProvider
import org.Keku.R
import kotlin.reflect.KClass
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

abstract class AppCompatKekuActivity : AppCompatActivity(), TrackingSupport, AsyncActivityApi, RxLifecycleOwner, PermissionHandler {

    val log: org.slf4j.Logger by logger(this::class)
    /**
     * Holders registered here have their cached views cleared in onDestroy, so no view outlives
     * this activity.
     */
    private val viewHolders: MutableList<ViewHolder<*>> = ArrayList()
    private val permissionHandler: ActivityPermissionHandler by lazy { ActivityPermissionHandler(this) }
    private val trackingSupportImpl: TrackingSupport by lazy { TrackingSupportProvider.get() }
    val navigation by lazy { Navigation(this) }
    /**
     * Created eagerly, unlike the lazy helpers; it receives every onActivityResult and the
     * onDestroy call below.
     */
    private val asyncActivityApiDelegate = AsyncActivityApi(this)
    override val rxLifecycle: LifecycleProvider<Lifecycle.Event> by lazy {
        AndroidLifecycle.createLifecycleProvider(this)
    }

    /**
     * The up arrow closes this activity instead of navigating to a declared parent; returning true
     * tells the framework the event was handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override val permissionsManager: PermissionsManager
        get() = permissionHandler.permissionsManager

    override fun trackEvent(event: Event) {
        trackingSupportImpl.trackEvent(event)
    }

    override fun startActivityForResult(intent: Intent): ListenableFuture<ActivityResult> {
        return asyncActivityApiDelegate.startActivityForResult(intent)
    }

    /**
     * Each overload runs setupToolbar after the layout is set, because the toolbar can only be
     * found once the content view exists.
     */
    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)
        setupToolbar()
    }

    override fun setContentView(view: View?) {
        super.setContentView(view)
        setupToolbar()
    }

    override fun setContentView(view: View?, params: ViewGroup.LayoutParams?) {
        super.setContentView(view, params)
        setupToolbar()
    }

    private fun setupToolbar() {
        // Layouts without an R.id.toolbar view get null here and keep the action bar the theme
        // provides.
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        if (toolbar != null) {
            setSupportActionBar(toolbar)
        }
    }


    override fun onResume() {
        super.onResume()
        // Permissions can be granted or revoked while the activity is in the background, so the
        // manager's view of them is refreshed on every resume.
        permissionsManager.refreshGrantedPermissions()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        log.debug("request = {}, result = {}, data = {}", requestCode, resultCode, data)
        asyncActivityApiDelegate.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        asyncActivityApiDelegate.onDestroy()
        // Each registered holder drops its view, so a later read looks the view up again instead
        // of returning one from the destroyed layout.
        for (holder in viewHolders) {
            holder.reset()
        }
        super.onDestroy()
    }

    override fun finish() {
        // ActivityWithContract.finishWithResult also ends up here, so every finish is logged, with
        // or without a result.
        log.debug("{} finished", javaClass.name)
        super.finish()
    }

    override fun requestPermission(permissionsRequest: PermissionRequest): ListenableFuture<Unit> {
        return permissionHandler.requestPermission(permissionsRequest)
    }

    override fun withPermission(permissionsRequest: PermissionRequest, action: Function0<Unit>) {
        permissionHandler.withPermission(permissionsRequest, action)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    // Looks the view up on first access and caches it until the activity is destroyed
    class ViewHolder<T : View>(private val owner: Activity, @IdRes private val id: Int, private val klass: KClass<T>) : ReadOnlyProperty<Any, T> {

        private var cachedView: T? = null

        override fun getValue(thisRef: Any, property: KProperty<*>): T {
            // A local copy lets the null check smart-cast, which a var property does not allow.
            var cachedView: T? = cachedView
            if (cachedView == null) {
                val view = owner.findViewById<View>(id)
                cachedView = castRequiredViewOrThrow(id, view, klass)
                this.cachedView = cachedView
            }
            return cachedView
        }

        /**
         * Called only from the activity's onDestroy, and only for holders that were registered.
         */
        internal fun reset() {
            cachedView = null
        }
    }

    fun registerViewHolder(viewHolder: ViewHolder<*>) {
        viewHolders.add(viewHolder)
    }

    /**
     * Pairs creating a holder with registering it, so onDestroy resets it; T comes from the
     * property's declared type.
     */
    private inline fun <reified T : View> view(@IdRes id: Int): ReadOnlyProperty<Any, T> {
        val holder = ViewHolder(this, id, T::class)
        registerViewHolder(holder)
        return holder
    }

    protected open fun setCurrentFragment(
            @IdRes parentView: Int,
            fragment: Fragment,
            addToBackStack: Boolean = false
    ) {
        // replace removes any fragment already in parentView before adding this one.
        val transaction = supportFragmentManager.beginTransaction().replace(parentView, fragment)
        if (addToBackStack) {
            transaction.addToBackStack(null)
        }
        // Allows a commit after the state is saved, but the change can be lost if the activity is
        // later restored from that state.
        transaction.commitAllowingStateLoss()
    }

}
