/*
 * Checks how the launched WebView is configured, and that a recreated activity comes back on the
 * last visited page with its history.
 */
package pl.brirevel.webpanel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherLoadsThePanelWithTheAppUserAgent() {
        val activity = Host.start().get()
        val webView = activity.webView
        assertEquals(activity.getString(R.string.web_app_url), shadowOf(webView).lastLoadedUrl)
        // The app marker is appended to the platform's agent, so only the suffix is checked. Its
        // version must match the one that CredentialBridgeTest reads from getAppInfo.
        assertTrue(webView.settings.userAgentString.endsWith(" MojDomAndroid/1.1.6"))
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertFalse(webView.settings.allowFileAccess)
    }

    @Test
    fun recreationRestoresTheVisitedPage() {
        val controller = Host.start()
        controller.get().visit("https://localhost:8443/")
        controller.get().visit("https://localhost:8443/rooms")
        // recreate() builds a new activity, which starts its own registration, so that
        // registration is awaited just as Host.start does.
        val webView = controller.recreate().get().apply { awaitRegistration() }.webView
        assertEquals("https://localhost:8443/rooms", webView.url)
        assertTrue(webView.canGoBack())
    }
}
