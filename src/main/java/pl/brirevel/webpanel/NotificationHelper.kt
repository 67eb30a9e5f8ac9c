/*
 * Turns push messages into system notifications on three fixed channels whose IDs show must match.
 * createChannels runs first so that those channel IDs exist. show picks a channel, title and body
 * from the message and attaches a tap intent that reopens MainActivity with the message data. A
 * shared atomic counter gives each notification its own ID.
 */
package pl.brirevel.webpanel

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import com.google.firebase.messaging.RemoteMessage

import java.util.concurrent.atomic.AtomicInteger

internal object NotificationHelper {
    /**
     * incrementAndGet runs before use, so the first ID is 1001, then 1002, and so on. The count
     * restarts with each process.
     */
    private val nextNotificationID = AtomicInteger(1000)

    fun createChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val channels = listOf(
            NotificationChannel(
                "doorbell", context.getString(R.string.channel_doorbell), NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = context.getString(R.string.channel_doorbell_description)
                enableVibration(true)
            },
            NotificationChannel(
                "general", context.getString(R.string.channel_general), NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = context.getString(R.string.channel_general_description)
            },
            NotificationChannel(
                "system", context.getString(R.string.channel_system), NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = context.getString(R.string.channel_system_description)
            }
        )
        manager.createNotificationChannels(channels)
    }

    fun show(context: Context, message: RemoteMessage) {
        // On Android 13 and above, the message is dropped silently if notification permission has
        // not been granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // Unknown or missing channel values fall back to "general", so "alarm" becomes "general".
        val channel = message.data["channel"]
            ?.takeIf { it in setOf("doorbell", "general", "system") } ?: "general"
        val title = message.notification?.title ?: message.data["title"] ?: context.getString(R.string.app_name)
        // A message with no body in either place produces no notification and uses up no ID.
        val body = message.notification?.body ?: message.data["body"] ?: return
        val notificationID = nextNotificationID.incrementAndGet()
        val openIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // Every data entry is copied as a string extra for MainActivity.
            message.data.forEach { (key, value) -> putExtra(key, value) }
        }
        // The notification ID doubles as the request code, which keeps each PendingIntent
        // distinct. With a shared code, FLAG_UPDATE_CURRENT would overwrite the extras of earlier
        // notifications.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notificationID,
            openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = Notification.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setCategory(if (channel == "doorbell") Notification.CATEGORY_CALL else Notification.CATEGORY_STATUS)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        context.getSystemService(NotificationManager::class.java).notify(notificationID, notification)
    }
}
