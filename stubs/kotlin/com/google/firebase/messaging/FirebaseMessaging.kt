// STAND-IN: Firebase Cloud Messaging's client, which needs Google Play services and a Firebase
// project. Only what the app calls: getInstance() and the token, one push address per JVM that the
// run can read or change. Delivery has no stand-in here: a run builds a RemoteMessage and hands it to
// the app's own SvegliaPush.onMessageReceived, as FCM would.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token: Task<String> get() = Tasks.forResult(indirizzo)

    companion object {
        private val una = FirebaseMessaging()
        @Volatile var indirizzo: String = "fcm-" + UUID.randomUUID().toString().replace("-", "")

        @JvmStatic fun getInstance(): FirebaseMessaging = una
    }
}
