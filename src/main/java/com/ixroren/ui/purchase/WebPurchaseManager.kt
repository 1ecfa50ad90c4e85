/*
 * Declares the web purchase flows a caller can start: credit, plans, call recording and caller ID.
 * Each returns a future, and the caller ID flow yields the CallerID chosen for the given bundle
 * and plan.
 */
package com.ixroren.ui.purchase

import com.ixroren.api.struct.BundlePlan
import com.ixroren.api.struct.CallerID
import com.ixroren.api.type.BundleId
import com.ixroren.utils.concurrent.ListenableFuture

interface WebPurchaseManager {

    fun startAddCredit(): ListenableFuture<Unit>

    fun startAddPlans(): ListenableFuture<Unit>

    fun startCallRecordingPurchase(): ListenableFuture<Unit>

    /**
     * @return selected caller id
     */
    fun startCallerIdPurchase(bundleId: BundleId, plan: BundlePlan): ListenableFuture<CallerID>
}
