// STAND-IN: Firebase's FirebaseMessagingService, whose real one needs Google Play services' cloud
// messaging (not served). A plain Service: where FCM would call onNewToken with a new push address and
// onMessageReceived with each push, a run calls them on the app's own service.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}
    open fun onMessageReceived(message: RemoteMessage) {}
    override fun onBind(intent: Intent?): IBinder? = null
}
