/*
 * Keeps the newest push token for SenderService's job fetch, and starts SenderService whenever a
 * push message arrives.
 */
package apps.intellectual.teachersapp.sim

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FcmService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        cachedToken = token
    }

    override fun onMessageReceived(message: RemoteMessage) {
        SenderService.start(this)
    }

    companion object {
        /**
         * Volatile because it is written by push callbacks and may be read by the sender's
         * coroutine on another thread.
         */
        @Volatile
        var cachedToken: String? = null
    }
}
