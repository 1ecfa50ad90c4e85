/*
 * Forwards Firebase instance ID token refresh callbacks to the application's
 * pushNotificationsService.refreshToken().
 */
package com.ixroren.service.fcm

import com.google.firebase.iid.FirebaseInstanceIdService
import com.ixroren.KekuApplication

class KekuFcmIdService : FirebaseInstanceIdService() {

    override fun onTokenRefresh() {
        KekuApplication.keku.pushNotificationsService.refreshToken()
    }
}
