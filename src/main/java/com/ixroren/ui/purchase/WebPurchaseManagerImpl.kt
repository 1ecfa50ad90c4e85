/*
 * Runs web-based purchase flows: each public start method asks the API for an authenticated URL
 * for one kind of purchase while a progress dialog is shown. It then opens that URL in the web
 * purchase screen under a given title and yields the JSON string the screen returns. That JSON is
 * also parsed into purchase details for tracking, where parse and tracking problems are only
 * logged or ignored. Callers get Unit, or a CallerID for the phone-number flow.
 */
package com.ixroren.ui.purchase

import com.ixroren.utils.guiThreadExecutor
import android.support.annotation.StringRes

import com.ixroren.android.AppCompatKekuActivity
import com.ixroren.android.tracking.TrackingSupportProvider
import com.ixroren.api.http.Command
import com.ixroren.api.http.KekuApiClient
import com.ixroren.api.http.request.v2.user.GetAuthenticatedUrl
import com.ixroren.api.struct.BundlePlan
import com.ixroren.api.struct.CallerID
import com.ixroren.api.type.BundleId
import com.ixroren.infra.logger
import com.ixroren.infra.json.Json
import com.ixroren.ui.Dialogs
import com.ixroren.ui.Navigation
import com.ixroren.utils.Failure
import com.ixroren.utils.Futures.addCallback
import com.ixroren.utils.Futures.cancelledFuture
import com.ixroren.utils.Futures.displayProgressWithDialog
import com.ixroren.utils.Success
import com.ixroren.utils.Try
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.weakRef
import com.ixroren.utils.withRefSafe

import org.Keku.R

class WebPurchaseManagerImpl(
        navigation: Navigation<out AppCompatKekuActivity>,
        private val kekuApiClient: KekuApiClient)
    : WebPurchaseManager {

    /**
     * The unchecked cast drops the out-projection so the navigation can be handed on as a plain
     * AppCompatKekuActivity navigation.
     */
    @Suppress("UNCHECKED_CAST")
    private val navigation = navigation as Navigation<AppCompatKekuActivity>

    private val trackingSupport by lazy { TrackingSupportProvider.get() }
    private val log by logger()

    /*

    we get an authenticated URL for the purchase from the API and then open it in the web purchase screen

     */

    private fun getUrl(urlRequest: GetAuthenticatedUrl): ListenableFuture<String> {
        val future = kekuApiClient.execute(urlRequest as Command<String>).displayProgressWithDialog(navigation.context)
        // The callbacks hold the future only weakly.
        val reference = future.weakRef()
        future.addCallback(onSuccess = {
            reference.withRefSafe { }
        }, onFailure = { failure: Throwable ->
            reference.withRefSafe {
                // Failures show the API error dialog on the GUI thread, and the same failed future
                // is still returned to the caller.
                Dialogs.showApiErrorHandlingDialog(navigation.context, failure)
            }
        }, executor = guiThreadExecutor)
        return future
    }



    private fun startPurchase(urlRequest: GetAuthenticatedUrl, @StringRes title: Int): ListenableFuture<String> {
        val url = getUrl(urlRequest)
        val reference = navigation.weakRef()
        // Once the URL arrives, the web purchase screen is started on the GUI thread; if the
        // navigation reference yields null, a cancelled future takes its place.
        return url.mapAsync(guiThreadExecutor) { url ->
            reference.withRefSafe {
                WebPurchaseActivity.Contract.startWebPurchase(this, url, title)
            } ?: cancelledFuture()
        }.map { json ->
            val parseResult = Try { Json.deserialize(json, PurchaseDetails::class) }
            // Parsing only feeds tracking: the raw JSON passes on unchanged either way, so a bad
            // payload does not alter what this step returns.
            if (parseResult is Success) {
                trackPurchase(parseResult.value)
            } else if (parseResult is Failure) {
                log.error("Failed to parse purchase info: ", parseResult.failure)
            }
            json
        }
    }

    private fun trackPurchase(purchaseDetails: PurchaseDetails) {
        // Any exception from tracking is swallowed so it cannot affect the purchase result.
        try {
            val transaction = purchaseDetails.transaction
            if (transaction != null) {
                trackingSupport.trackEvent(trackingSupport.events().madePurchase(purchaseDetails.bundleId, purchaseDetails.description, transaction.amountBeforeTax, transaction.currency))
            } else {
                log.error("No purchase info provided")
            }
        } catch (e: Exception) {
            // tracking failures are ignored
        }
    }

    /*

    start the purchase flow for credit

     */

    override fun startAddCredit(): ListenableFuture<Unit> {
        // The empty map drops the JSON, leaving Unit.
        return startPurchase(GetAuthenticatedUrl.forAddCredit(), title = R.string.add_credit).map { }
    }

    override fun startCallRecordingPurchase(): ListenableFuture<Unit> {
        return startPurchase(
                GetAuthenticatedUrl.forCallRecordingSubscription(),
                R.string.buy_call_recording_subscription
        ).map { }
    }

    /*

    start the purchase flow for a phone number in a plan

     */
    override fun startCallerIdPurchase(bundleId: BundleId, plan: BundlePlan): ListenableFuture<CallerID> {
        // Only this flow turns the screen's JSON into a result, deserializing it as a CallerID.
        return startPurchase(GetAuthenticatedUrl.forPlanPurchase(bundleId, plan.planId), R.string.buy_phone_number).map { json -> Json.deserialize(json, CallerID::class) }
    }

    /*

    start the plan selection and purchase flow

     */
    override fun startAddPlans(): ListenableFuture<Unit> {

        return startPurchase(GetAuthenticatedUrl.forPlanSelectionAndPurchase(), R.string.add_plans).map { }
    }
}
