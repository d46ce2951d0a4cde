/*
 * Receives push messages and token refreshes and only logs them under the "YasuFCM" tag. It
 * records the sender, any non-empty data payload and any notification body; nothing is stored or
 * forwarded.
 */
package jp.co.jallenix.yasu

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class YasuFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        private const val tag = "YasuFCM"
    }

    override fun onMessageReceived(messageData: RemoteMessage) {
        Log.d(tag, "From: " + messageData.from)
        // An empty data map is skipped so only messages with a payload log it.
        messageData.data.takeIf { it.isNotEmpty() }?.let {
            Log.d(tag, "Message data payload: " + messageData.data)
        }
        messageData.notification?.let {
            Log.d(tag, "Message Notification Body: " + it.body)
        }
    }

    override fun onNewToken(token: String) {
        Log.d(tag, "Refreshed token: " + token)
    }
}
