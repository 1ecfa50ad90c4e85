/*
 * Shows a purchase web page in a WebView and returns a string result to the screen that started
 * it, through the activity contract in the companion. startWebPurchase launches the activity with
 * an Input; onCreate then sets up the WebView, registers a JavaScript bridge and loads the page
 * URI. DebugWebViewClient records the URL being shown and settles pageLoadedPromise when the page
 * finishes loading or fails. A failure shows an error dialog, and cancelling it closes the screen.
 * The page ends the flow by calling the bridge, which is accepted only while the current URL has
 * the purchase page's origin.
 */
package com.ixroren.ui.purchase

import com.ixroren.ui.utils.enableHomeAsUp
import com.ixroren.utils.guiThreadExecutor
import com.ixroren.utils.Futures.promise
import com.ixroren.utils.Futures.displayProgressWithDialog
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.annotation.Keep
import android.support.annotation.StringRes
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.ixroren.android.ActivityWithContract
import com.ixroren.android.AppCompatKekuActivity
import com.ixroren.ui.Dialogs
import com.ixroren.ui.Navigation
import com.ixroren.utils.BundleCodec
import com.ixroren.utils.ContractObject
import com.ixroren.utils.IntentDataContract
import com.ixroren.utils.concurrent.ListenableFuture
import com.ixroren.utils.concurrent.Promise
import com.ixroren.utils.map
import com.ixroren.utils.tupled
import com.ixroren.utils.weakRef
import org.Keku.R
import java.io.IOException

class WebPurchaseActivity : ActivityWithContract<WebPurchaseActivity.Input, String>() {

    data class Input(val purchasePageUri: String, @StringRes val activityTitle: Int)

    private val jsCallbackVarName = "ANDROID_WEB_CALLBACKS"

    /**
     * Written by the WebViewClient callbacks and read by bridge methods, which WebView invokes on
     * a different thread, so each write must be visible across threads.
     */
    @Volatile
    private var currentPageUrl: String? = null

    private fun isOnPurchasePageOrigin(url: String?): Boolean {
        if (url == null) return false
        val page = Uri.parse(url)
        val expected = Uri.parse(input.purchasePageUri)
        return page.scheme.equals(expected.scheme, ignoreCase = true) &&
                page.host.equals(expected.host, ignoreCase = true) &&
                page.port == expected.port
    }

    override val contract
        get() = Contract

    /**
     * Kept so code shrinking does not strip or rename a class whose methods the page calls by
     * name.
     */
    @Keep
    private inner class JSInterface {

        @JavascriptInterface
        fun onPurchaseCompletedSuccessfully(result: String) {
            val pageUrl = currentPageUrl
            // Rejects the call if the current page has left the purchase origin, so another page
            // loaded in the view cannot end the purchase.
            if (!isOnPurchasePageOrigin(pageUrl)) {
                log.warn("Ignoring purchase callback from page {}", pageUrl)
                return
            }
            log.debug("callback called with input = {}", result)
            log.debug("Purchase completed!!!")
            // The string from the page is passed on unchanged as the activity's result.
            finishWithResult(result)
        }
    }

    private inner class DebugWebViewClient : WebViewClient() {

        /**
         * Settled with Unit by onPageFinished, or with an exception by either error callback;
         * onCreate waits on its future.
         */
        val pageLoadedPromise: Promise<Unit> = promise()

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            // Updated when loading starts, so a bridge call from a page that is still loading is
            // checked against that page's own URL.
            currentPageUrl = url
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView, url: String) {
            currentPageUrl = url
            log.warn("Finished loading url: {}", url)
            super.onPageFinished(view, url)
            pageLoadedPromise.complete(Unit)
        }

        /**
         * The HTTP error callback only exists from Lollipop on; on older versions only the
         * four-argument onReceivedError reports failures.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            super.onReceivedHttpError(view, request, errorResponse)
            log.error("Failure to load page {} due to unexpected server response: {} - {}", request.url, errorResponse.statusCode, errorResponse.reasonPhrase)
            pageLoadedPromise.completeWithError(IllegalStateException("Unexpected server response code: ${errorResponse.statusCode}"))
        }

        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            log.error("Failure to load page {}, code {}, description - {}", failingUrl, errorCode, description)
            pageLoadedPromise.completeWithError(IOException("Chrome error: $errorCode: $description"))
        }
    }

    private inner class DebugWebChromeClient : WebChromeClient() {

        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            log.warn("console.log: {}", consoleMessage.message())
            // Returning true marks the console message as handled after it has been logged here.
            return true
        }

        override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
            log.warn("alert: {}", message)
            // Returning false lets the WebView handle the alert in its default way after logging.
            return false
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.apply { enableHomeAsUp() }
        // A title resource of 0 means none was given, so the app name is used.
        setTitle(if (input.activityTitle == 0) R.string.app_name else input.activityTitle)

        val context = this@WebPurchaseActivity
        val webView = WebView(context)
        webView.settings.apply {
            // The cache is bypassed so each visit fetches the page fresh; JavaScript is needed for
            // the bridge and DOM storage for the page's scripts.
            cacheMode = WebSettings.LOAD_NO_CACHE
            javaScriptEnabled = true
            domStorageEnabled = true
        }

        webView.settings.apply {
            loadWithOverviewMode = true
            useWideViewPort = true
            builtInZoomControls = false
            displayZoomControls = false
            setSupportZoom(false)
            defaultTextEncodingName = "utf-8"
        }
        val webViewListener = DebugWebViewClient()
        webView.webChromeClient = DebugWebChromeClient()
        webView.webViewClient = webViewListener
        // The bridge is registered before loadUrl, so the first page loaded can reach it under
        // jsCallbackVarName.
        webView.addJavascriptInterface(JSInterface(), jsCallbackVarName)

        webView.loadUrl(input.purchasePageUri)

        val future = webViewListener.pageLoadedPromise.future.displayProgressWithDialog(context)
        // The callback holds the activity only weakly; if it has been destroyed, get() returns
        // null and the failure is dropped.
        val weakThis = weakRef(this)
        future.addCallback(object : ListenableFuture.Callback<Unit> {
            override fun onSuccess(result: Unit?) {
                // A loaded page needs no further handling; only a missing result is an error
                if (result == null) {
                    // The future is typed Unit?, so a null result is sent to the failure path.
                    onFailure(NullPointerException("Non-null result expected, but result was null"))
                }
            }

            override fun onFailure(error: Throwable) {
                weakThis.get()?.apply {
                    log.error("Failure: ", error)
                    // The screen is closed only when the user cancels the error dialog.
                    Dialogs.showApiErrorHandlingMessageDialog(this, error)
                            .setOnCancelListener { finish() }
                }
            }
        }, guiThreadExecutor)
        setContentView(webView)
    }

    /**
     * Up navigation closes the screen without calling finishWithResult.
     */
    override fun onNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object Contract : ContractObject<Input, String, WebPurchaseActivity>(WebPurchaseActivity::class) {

        /**
         * The input is stored as a pair under "uri" and "title_res"; map converts that pair to
         * Input and splits an Input back into the pair.
         */
        override fun getInputCodec() = IntentDataContract.fromBundleCodec(
            BundleCodec.forPair(
                BundleCodec.forString("uri"),
                BundleCodec.forInt("title_res"),
                true
            ).map(
                (::Input).tupled(),
                { it.purchasePageUri to it.activityTitle }
            )
        )

        override fun getOutputCodec() = IntentDataContract.forString("result-json")

        /**
         * The returned future completes with the string the page passes to
         * onPurchaseCompletedSuccessfully.
         */
        internal fun startWebPurchase(navigation: Navigation<out AppCompatKekuActivity>, uri: String, @StringRes title: Int): ListenableFuture<String> {
            return startThisActivityForResult(navigation, Input(uri, title))
        }
    }
}
