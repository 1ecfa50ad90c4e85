/*
 * Builds a WebPurchaseManager for a navigation, using the application's API client unless another
 * is passed.
 */
@file:JvmName("WebPurchaseManagerKt")

package com.ixroren.ui.purchase

import com.ixroren.KekuApplication
import com.ixroren.android.AppCompatKekuActivity
import com.ixroren.api.http.KekuApiClient
import com.ixroren.ui.Navigation

@JvmOverloads
fun Navigation<out AppCompatKekuActivity>.webPurchase(kekuApiClient: KekuApiClient = KekuApplication.keku.apiClient): WebPurchaseManager {
    return WebPurchaseManagerImpl(this, kekuApiClient)
}
