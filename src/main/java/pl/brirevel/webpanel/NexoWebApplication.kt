/*
 * Creates the notification channels at process start, before any push can arrive.
 */
package pl.brirevel.webpanel

import android.app.Application

class NexoWebApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        NotificationHelper.createChannels(this)
    }
}
