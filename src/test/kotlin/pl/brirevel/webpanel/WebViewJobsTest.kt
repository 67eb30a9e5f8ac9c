/*
 * Exercises MainActivity's WebViewClient, retry button, back handling, custom links and download
 * listener. It calls their callbacks directly with hand-made requests, errors and responses. Every
 * test starts with the panel URL committed through visit. The error panel is the shared state:
 * load, HTTP and certificate errors on the panel's main frame show it with a message, and the next
 * onPageStarted hides it.
 */
package pl.brirevel.webpanel

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class WebViewJobsTest {
    private val start = "https://localhost:8443/"
    private lateinit var activity: MainActivity
    /**
     * These are getters because activity is replaced before every test.
     */
    private val client get() = activity.webView.webViewClient
    private val panel get() = activity.findViewById<View>(R.id.error_panel)
    private val message get() = activity.findViewById<TextView>(R.id.error_message).text.toString()

    @Before
    fun startOnThePanel() {
        activity = Host.start().get()
        activity.visit(start)
    }

    /**
     * Only url and mainFrame vary between calls. Everything else is fixed as a plain GET.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The handler's cancel does nothing, so the test sees only how the client reports the error.
     * The untrusted localhost certificate should map to the certificate_untrusted reason.
     */
    private fun sslError(url: String) = client.onReceivedSslError(
        activity.webView,
        object : SslErrorHandler() { override fun cancel() = Unit },
        SslError(SslError.SSL_UNTRUSTED, SslCertificate("localhost", "Local CA", "", ""), url),
    )

    private fun httpError(url: String, status: Int, mainFrame: Boolean = true) = client.onReceivedHttpError(
        activity.webView, request(url, mainFrame), WebResourceResponse("text/html", "utf-8", status, "Error", null, null),
    )

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun loadErrorsShowTheirMessage() {
        // A refused connection on the main frame shows the panel, with the error's description put
        // into the message.
        client.onReceivedError(activity.webView, request(start), object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
            override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
        })
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals(activity.getString(R.string.connection_error, "net::ERR_CONNECTION_REFUSED"), message)

        // A later error replaces the message while the panel stays up.
        httpError(start, 503)
        assertEquals(activity.getString(R.string.http_error, 503), message)

        sslError(start)
        val reason = activity.getString(R.string.certificate_untrusted)
        // The certificate message also carries the app version, 1.1.6.
        assertEquals(activity.getString(R.string.certificate_error, "1.1.6", reason), message)

        // Starting any page load hides the panel again.
        client.onPageStarted(activity.webView, start, null)
        assertEquals(View.GONE, panel.visibility)
    }

    @Test
    fun otherHostsAndSubresourcesShowNoPanel() {
        // A certificate error from another host and a 404 on a subresource of the panel both leave
        // the panel hidden.
        sslError("https://cdn.example.org/app.js")
        httpError("${start}logo.png", 404, mainFrame = false)
        assertEquals(View.GONE, panel.visibility)
    }

    @Test
    fun retryReloadsOrLoadsThePanel() {
        httpError(start, 503)
        // With a page committed, Retry hides the panel and reloads instead of loading the URL
        // again.
        activity.findViewById<View>(R.id.retry_button).performClick()
        assertEquals(View.GONE, panel.visibility)
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)

        // Clearing the shadow's originalUrl makes the WebView look as if nothing has committed.
        // Retry must then load the panel URL rather than reload, so the reload count stays at one.
        ReflectionHelpers.setField(shadowOf(activity.webView), "originalUrl", null) // no page committed yet
        activity.findViewById<View>(R.id.retry_button).performClick()
        assertEquals(start, activity.webView.url)
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
    }

    @Test
    fun linksOutsideThePanelOpenInAnotherApp() {
        // Returning false lets the WebView load same-origin links itself.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("${start}rooms")))
        // Another host, plain http and a missing port all count as outside the panel, and each
        // becomes an ACTION_VIEW intent.
        for (url in listOf("https://example.org/help", "http://localhost:8443/rooms", "https://localhost/rooms")) {
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(url)))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(url, started.dataString)
        }
        // checkActivities(true) makes startActivity throw when no activity resolves the intent.
        // The client must catch that and show a toast instead.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://example.org/help")))
        assertEquals(activity.getString(R.string.no_matching_app), toast())
    }

    private fun pressBack(pageAnswer: String) {
        activity.onBackPressedDispatcher.onBackPressed()
        // Back first asks the page through evaluateJavascript, and the test answers through the
        // captured callback. "true" means the page handled it.
        shadowOf(activity.webView).lastEvaluatedJavascriptCallback.onReceiveValue(pageAnswer)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun backGoesToThePageThenHistoryThenFinishes() {
        activity.visit("${start}rooms")
        // The page consumed back, so the WebView history is left as it is.
        pressBack("true")
        assertEquals(0, shadowOf(activity.webView).goBackInvocations)
        pressBack("false")
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        pressBack("false") // back on the first page: no history left
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun qrLoginNeedsATrustedPageAndReportsScannerFailure() {
        // On the panel the scan link is consumed and tries to start the scanner, which fails here.
        // The failure toast is awaited with idleUntil.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "nexodom://scan-qr-login"))
        idleUntil { toast() == activity.getString(R.string.qr_scanner_failed) }

        // After navigating elsewhere, the same link gets the qr_untrusted_page toast instead.
        activity.visit("https://example.org/")
        client.shouldOverrideUrlLoading(activity.webView, "nexodom://scan-qr-login")
        assertEquals(activity.getString(R.string.qr_untrusted_page), toast())
    }

    @Test
    fun downloadsFromThePanelAreEnqueuedOthersBlocked() {
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        CookieManager.getInstance().setCookie(start, "session=abc")
        val listener = shadowOf(activity.webView).downloadListener
        // The enqueued request must carry the listener's user agent and the panel's cookies. Its
        // title comes from the Content-Disposition file name.
        listener.onDownloadStart("${start}files/report.pdf", "PanelAgent", "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        val enqueued = shadowOf(downloads.getRequest(0))
        assertEquals("report.pdf", enqueued.title)
        val headers = enqueued.requestHeaders.associate { it.first to it.second }
        assertEquals("PanelAgent", headers["User-Agent"])
        assertTrue(headers.getValue("Cookie").contains("session=abc"))
        assertEquals(activity.getString(R.string.download_started, "report.pdf"), toast())

        // A foreign host and a non-https scheme are both blocked, and neither adds a request.
        for (url in listOf("https://example.org/report.pdf", "ftp://localhost/report.pdf")) {
            listener.onDownloadStart(url, "PanelAgent", "", "application/pdf", 10)
            assertEquals(activity.getString(R.string.download_blocked), toast())
        }
        assertEquals(1, downloads.requestCount)
    }
}
