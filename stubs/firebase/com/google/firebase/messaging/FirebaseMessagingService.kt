// Stand-in for Firebase Cloud Messaging, which no registry here serves: the members FcmService uses.
// Nothing delivers tokens or messages; whoever drives the app calls the service.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage
