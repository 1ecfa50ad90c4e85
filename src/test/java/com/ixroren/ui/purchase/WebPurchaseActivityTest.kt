package com.ixroren.ui.purchase

import android.view.ViewGroup
import android.webkit.WebView
import com.ixroren.KekuApplication
import org.Keku.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Opened as WebPurchaseManager opens it: the purchase page is loaded under the flow's title. */
@RunWith(RobolectricTestRunner::class)
class WebPurchaseActivityTest {

    @Test
    fun loadsThePurchasePage() {
        // The WebView here only records the address and nothing is fetched, so no server has to
        // listen on it.
        val url = "http://127.0.0.1:8080/purchase/add-credit?token=abc"
        val intent = WebPurchaseActivity.Contract.startIntent(KekuApplication.context, WebPurchaseActivity.Input(url, R.string.add_credit))
        val activity = Robolectric.buildActivity(WebPurchaseActivity::class.java, intent).setup().get()

        assertEquals(activity.getString(R.string.add_credit), activity.title.toString())
        // The WebView is the content view itself, not found by id, so it is reached as the first
        // child of android.R.id.content.
        val webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
    }
}
