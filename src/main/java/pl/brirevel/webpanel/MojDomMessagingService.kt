/*
 * Handles push events: a new installation ID is saved and announced by a broadcast limited to this
 * package so in-app listeners can refresh, and each incoming message becomes a notification.
 */
package pl.brirevel.webpanel

import android.content.Intent

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MojDomMessagingService : FirebaseMessagingService() {
    override fun onRegistered(installationId: String) {
        PushRegistrationStore(applicationContext).saveTarget(installationId)
        sendBroadcast(Intent(ACTION_PUSH_REGISTRATION_CHANGED).setPackage(packageName))
    }

    override fun onMessageReceived(message: RemoteMessage) {
        NotificationHelper.show(applicationContext, message)
    }
}
