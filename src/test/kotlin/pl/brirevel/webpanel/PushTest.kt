/*
 * Covers the push side: the registration JSON the app injects into the page, how the messaging
 * service's callbacks reach it, the permission flow behind the enable link, and how data messages
 * become notifications. What the page got is read back from the last script the WebView evaluated.
 * mark() evaluates a dummy script first, so a later null from sentToPage proves nothing new was
 * sent. A new service is built with Robolectric for each call, and the notification permission
 * stays denied until a test grants it.
 */
package pl.brirevel.webpanel

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Looper

import com.google.firebase.messaging.RemoteMessage

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val start = "https://localhost:8443/"
    private val application = RuntimeEnvironment.getApplication()
    private val notifications = application.getSystemService(NotificationManager::class.java)
    private lateinit var activity: MainActivity

    /** The registration JSON that the page got last, or null when the last script was another. */
    private fun sentToPage(): JSONObject? = shadowOf(activity.webView).lastEvaluatedJavascript
        .takeIf { it.startsWith("if (window.handleNexoPushRegistration)") }
        ?.let { JSONObject(it.substringAfter("handleNexoPushRegistration(").substringBeforeLast(");")) }

    private fun mark() = activity.webView.evaluateJavascript("mark", null)

    private fun bridge() = shadowOf(activity.webView).getJavascriptInterface("NexoAndroidPush") as AndroidPushBridge

    @Before
    fun launch() {
        activity = Host.start().get()
    }

    @Test
    fun registrationStateReachesTrustedPagesOnly() {
        activity.visit(start)
        // The first load of the panel sends state even though registration has already failed. It
        // holds: available, no permission yet, a device name, an empty target and the failure text
        // that awaitRegistration waited for.
        val sent = checkNotNull(sentToPage())
        assertTrue(sent.getBoolean("available"))
        assertFalse(sent.getBoolean("permissionGranted"))
        assertTrue(sent.getString("deviceName").isNotBlank())
        assertEquals("", sent.getString("target"))
        assertEquals("FCM Registration failed!", sent.getString("error"))
        // A second visit must give the same installationId, so the id stays stable across page
        // loads.
        activity.visit(start)
        assertEquals(sent.getString("installationId"), sentToPage()!!.getString("installationId"))

        mark()
        // example.org is not the panel's origin, so no registration script is sent and the marker
        // stays the last script.
        activity.visit("https://example.org/")
        assertEquals(null, sentToPage())
    }

    @Test
    fun registeredTargetIsBroadcastToThePage() {
        // Calling onRegistered on a separately created service must still reach the open
        // activity's page, once the looper has run.
        Robolectric.buildService(MojDomMessagingService::class.java).create().get().onRegistered("an-id")
        shadowOf(Looper.getMainLooper()).idle()
        val sent = checkNotNull(sentToPage())
        assertEquals("an-id", sent.getString("target"))
        assertEquals("", sent.getString("error"))
        // getRegistration on the bridge must return exactly what was pushed to the page.
        assertEquals(sent.toString(), JSONObject(bridge().getRegistration()).toString())
    }

    @Test
    fun enableLinkAsksForThePermission() {
        mark()
        // The custom-scheme link is consumed (the call returns true) instead of navigating, and it
        // starts a runtime permission request.
        assertTrue(activity.webView.webViewClient.shouldOverrideUrlLoading(activity.webView, "nexodom://enable-notifications"))
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        // A denial is fed back the way the system would deliver it. It must show a toast and still
        // push fresh state to the page, which replaces the marker.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.notifications_disabled), ShadowToast.getTextOfLatestToast())
        assertNotNull(sentToPage())

        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Once the permission is granted, the same link refreshes registration, which clears the
        // old error at once. awaitRegistration then waits for the new failure before the page
        // shows permissionGranted.
        activity.webView.webViewClient.shouldOverrideUrlLoading(activity.webView, "nexodom://enable-notifications")
        assertEquals("", JSONObject(bridge().getRegistration()).getString("error")) // refreshing clears the old error
        activity.awaitRegistration()
        assertTrue(sentToPage()!!.getBoolean("permissionGranted"))
    }

    private fun receive(vararg data: Pair<String, String>) {
        val message = RemoteMessage.Builder("panel@fcm.googleapis.com").setData(mapOf(*data)).build()
        // Each message goes to a newly created service, so no state carries over between calls.
        Robolectric.buildService(MojDomMessagingService::class.java).create().get().onMessageReceived(message)
    }

    @Test
    fun messagesShowOnTheirChannel() {
        // The three channels exist right after launch, before any message arrives.
        for (channel in listOf("doorbell", "general", "system")) assertNotNull(notifications.getNotificationChannel(channel))
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        receive("channel" to "doorbell", "title" to "Front door", "body" to "Someone is ringing")
        val shown = shadowOf(notifications).allNotifications.single()
        assertEquals("doorbell", shown.channelId)
        assertEquals("Front door", shown.extras.getString("android.title"))
        assertEquals("Someone is ringing", shown.extras.getString("android.text"))
        // Tapping the notification opens MainActivity with the channel passed as an extra.
        val opened = shadowOf(shown.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertEquals("doorbell", opened.getStringExtra("channel"))

        // An unknown channel falls back to general.
        receive("channel" to "garden", "body" to "Sprinklers on")
        assertEquals("general", shadowOf(notifications).allNotifications.last().channelId)
    }

    @Test
    fun nothingShowsWithoutBodyOrPermission() {
        // The first message arrives before the permission is granted, and the second has no body.
        // Neither may post a notification.
        receive("body" to "Not allowed")
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        receive("title" to "No body")
        assertTrue(shadowOf(notifications).allNotifications.isEmpty())
    }
}
