/*
 * Hosts one WebView that loads the configured start URL and lets it show only pages on the same
 * https host and port, handing every other link to an external app. The page can call two custom
 * nexodom links: one opens an ML Kit QR scanner and one asks for notification permission. Results
 * go back into the page through window callbacks, and only while the WebView still shows a trusted
 * page. Push registration state is kept in PushRegistrationStore and filled in by the Firebase
 * callbacks. It is sent to the page after each clean page load, on each broadcast received while
 * started, and at each step of a registration refresh. Downloads from the start host go through
 * DownloadManager with the WebView's cookies, and main-frame load failures show an error panel
 * with a retry button.
 */
package pl.brirevel.webpanel

import android.Manifest
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * Holds the download listener's arguments so that a download can be started later, once the
     * storage permission result arrives.
     */
    private data class PendingDownload(
        val url: String,
        val userAgent: String,
        val contentDisposition: String,
        val mimeType: String,
    )

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var errorPanel: View
    private lateinit var errorMessage: TextView
    /**
     * Parsed once on first use; its host and port define the trusted origin used by isTrustedUri,
     * and its host is also used by the download and certificate checks.
     */
    private val startUri: Uri by lazy { Uri.parse(getString(R.string.web_app_url)) }
    private val pushRegistrationStore by lazy { PushRegistrationStore(applicationContext) }
    /**
     * Only one download can wait for the permission result; a second request made before the
     * result arrives replaces the first.
     */
    private var pendingDownload: PendingDownload? = null
    /**
     * Set by showError and cleared in onPageStarted, so a failed load keeps its error panel when
     * onPageFinished runs afterwards and does not send push state.
     */
    private var mainFrameFailed = false
    /**
     * Tracks registration so onStop calls unregisterReceiver only after a matching
     * registerReceiver, since unregistering a receiver that is not registered throws.
     */
    private var pushRegistrationReceiverRegistered = false

    private val pushRegistrationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            dispatchPushRegistration()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.web_view)
        progressBar = findViewById(R.id.page_progress)
        errorPanel = findViewById(R.id.error_panel)
        errorMessage = findViewById(R.id.error_message)
        val retryButton = findViewById<Button>(R.id.retry_button)

        // Reloads the current page if the WebView reports a URL; if it reports none, the start URL
        // is loaded again.
        retryButton.setOnClickListener {
            errorPanel.visibility = View.GONE
            if (!webView.url.isNullOrBlank()) {
                webView.reload()
            } else {
                webView.loadUrl(startUri.toString())
            }
        }

        // Clients and JavaScript bridges are installed before the first load at the end of
        // onCreate, so the first page already sees them.
        configureWebView()
        NotificationHelper.createChannels(this)
        refreshFCMRegistration()

        onBackPressedDispatcher.addCallback(this) {
            // The web app gets the first chance to handle back navigation.
            webView.evaluateJavascript(
                "(function(){return typeof window.handleNexoDomBack === 'function' && window.handleNexoDomBack();})()"
            ) { handled ->
                if (handled == "true") {
                    // evaluateJavascript returns a JSON-encoded result, so only a boolean true
                    // ends here; a handler that returns 1 yields "1" and falls through to WebView
                    // history.
                    return@evaluateJavascript
                }

                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    // The callback is disabled for the moment of the re-dispatch, so the
                    // dispatcher runs the default back action instead of calling this callback
                    // again; it is then enabled for later presses.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        }

        // restoreState returns null when the bundle holds no usable state, and the start URL is
        // loaded fresh in that case.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(startUri.toString())
        }
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter(ACTION_PUSH_REGISTRATION_CHANGED)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the receiver is registered as not exported, so it only receives
            // broadcasts sent from inside this app.
            registerReceiver(pushRegistrationReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(pushRegistrationReceiver, filter)
        }
        pushRegistrationReceiverRegistered = true
    }

    override fun onStop() {
        if (pushRegistrationReceiverRegistered) {
            unregisterReceiver(pushRegistrationReceiver)
            pushRegistrationReceiverRegistered = false
        }
        super.onStop()
    }

    private fun configureWebView() {
        WebView.setWebContentsDebuggingEnabled(false)
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            // Cookies are accepted for the loaded site but refused for third parties.
            setAcceptThirdPartyCookies(webView, false)
        }

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
            mediaPlaybackRequiresUserGesture = true
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
            builtInZoomControls = false
            displayZoomControls = false
            // Appends an app token and the build's version name to the default user agent string.
            userAgentString = "$userAgentString MojDomAndroid/${BuildConfig.VERSION_NAME}"
        }

        // The bridge names come from the companion object; every page loaded in this WebView can
        // see both objects.
        webView.addJavascriptInterface(
            AndroidCredentialBridge(CredentialVault(applicationContext)),
            ANDROID_CREDENTIAL_BRIDGE,
        )
        webView.addJavascriptInterface(
            AndroidPushBridge(pushRegistrationStore),
            ANDROID_PUSH_BRIDGE,
        )

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progressBar.progress = newProgress
                // The bar stays visible for progress 0–99 and is hidden once progress reaches 100.
                progressBar.visibility =
                    if (newProgress in 0..99) View.VISIBLE else View.GONE
            }
        }

        // Both overloads route to handleNavigation; returning true stops the WebView from loading
        // the URL.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest,
            ): Boolean = handleNavigation(request.url)

            @Deprecated("Compatibility callback for older WebView implementations")
            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean =
                handleNavigation(Uri.parse(url))

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                mainFrameFailed = false
                errorPanel.visibility = View.GONE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                progressBar.visibility = View.GONE
                if (!mainFrameFailed) {
                    errorPanel.visibility = View.GONE
                    dispatchPushRegistration()
                }
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                // Failures of subresources such as images or scripts are ignored; only the main
                // document shows the panel.
                if (request.isForMainFrame) {
                    showError(getString(R.string.connection_error, error.description))
                }
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse,
            ) {
                if (request.isForMainFrame) {
                    showError(getString(R.string.http_error, errorResponse.statusCode))
                }
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler,
                error: SslError,
            ) {
                // The connection is always cancelled, so no page loads past a certificate error. A
                // message is shown only when the failing host is the start host, so subresource
                // failures on other hosts stay silent.
                handler.cancel()
                if (Uri.parse(error.url).host.equals(startUri.host, ignoreCase = true)) {
                    showError(certificateErrorMessage(error))
                }
            }
        }

        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            requestDownload(
                PendingDownload(
                    url = url,
                    userAgent = userAgent,
                    contentDisposition = contentDisposition,
                    mimeType = mimeType,
                )
            )
        }
    }

    private fun certificateErrorMessage(error: SslError): String {
        // SSL_IDMISMATCH also names the expected host, falling back to the whole start URI when it
        // has no host; unknown codes get a generic reason, and the app version is added to every
        // message.
        val reason = when (error.primaryError) {
            SslError.SSL_NOTYETVALID -> getString(R.string.certificate_not_yet_valid)
            SslError.SSL_EXPIRED -> getString(R.string.certificate_expired)
            SslError.SSL_IDMISMATCH -> getString(
                R.string.certificate_address_mismatch,
                startUri.host ?: startUri.toString(),
            )
            SslError.SSL_UNTRUSTED -> getString(R.string.certificate_untrusted)
            SslError.SSL_DATE_INVALID -> getString(R.string.certificate_date_invalid)
            else -> getString(R.string.certificate_invalid)
        }
        return getString(R.string.certificate_error, BuildConfig.VERSION_NAME, reason)
    }

    /**
     * Returns true for the two custom links and for links handed off to another app, and false
     * only for trusted URIs, which the WebView then loads itself.
     */
    private fun handleNavigation(uri: Uri): Boolean {
        if (uri.scheme.equals(QR_LOGIN_SCHEME, ignoreCase = true) &&
            uri.host.equals(QR_LOGIN_HOST, ignoreCase = true)
        ) {
            startQRLoginScan()
            return true
        }
        if (uri.scheme.equals(PUSH_SCHEME, ignoreCase = true) &&
            uri.host.equals(PUSH_ENABLE_HOST, ignoreCase = true)
        ) {
            requestNotificationPermission()
            return true
        }
        if (isTrustedUri(uri)) return false

        return try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
            true
        } catch (_: Exception) {
            Toast.makeText(this, R.string.no_matching_app, Toast.LENGTH_SHORT).show()
            true
        }
    }

    private fun isTrustedUri(uri: Uri): Boolean {
        // A port of -1 means none was given and is treated as 443. With a start URL that has no
        // port, an https link on port 443 or with no port is trusted, and one on port 8443 is not.
        val trustedPort = if (startUri.port == -1) 443 else startUri.port
        val requestPort = if (uri.port == -1) 443 else uri.port
        return uri.scheme.equals("https", ignoreCase = true) &&
            uri.host.equals(startUri.host, ignoreCase = true) &&
            requestPort == trustedPort
    }

    private fun showError(message: String) {
        // Marks the current load as failed, which onPageFinished checks before it hides the panel.
        mainFrameFailed = true
        progressBar.visibility = View.GONE
        errorMessage.text = message
        errorPanel.visibility = View.VISIBLE
    }

    /**
     * Created on first scan and limited to QR codes.
     */
    private val qrScanner by lazy {
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .enableAutoZoom()
            .build()
        GmsBarcodeScanning.getClient(this, options)
    }

    /**
     * Both launchers are property initializers, so they are registered before the activity starts,
     * as the Activity Result API requires.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            refreshFCMRegistration()
        } else {
            Toast.makeText(this, R.string.notifications_disabled, Toast.LENGTH_SHORT).show()
            // After a denial the page is still sent the current registration state so it can
            // update its UI.
            dispatchPushRegistration()
        }
    }

    private fun requestNotificationPermission() {
        // The runtime notification permission exists only from API 33; on older versions
        // registration is refreshed directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            refreshFCMRegistration()
        }
    }

    private fun refreshFCMRegistration() {
        // The stored error is cleared and sent to the page before registration starts; each later
        // outcome is saved and sent again.
        pushRegistrationStore.clearError()
        dispatchPushRegistration()
        try {
            FirebaseMessaging.getInstance().register()
                .addOnSuccessListener {
                    FirebaseInstallations.getInstance().id
                        .addOnSuccessListener { installationID ->
                            pushRegistrationStore.saveTarget(installationID)
                            dispatchPushRegistration()
                        }
                        .addOnFailureListener { error ->
                            pushRegistrationStore.saveError(error)
                            dispatchPushRegistration()
                        }
                }
                .addOnFailureListener { error ->
                    pushRegistrationStore.saveError(error)
                    dispatchPushRegistration()
                }
        } catch (error: RuntimeException) {
            pushRegistrationStore.saveError(error)
            dispatchPushRegistration()
        }
    }

    internal fun dispatchPushRegistration() {
        // Can be reached from the broadcast receiver or the permission callback, so it returns
        // quietly if onCreate has not yet assigned the WebView.
        if (!::webView.isInitialized) return
        webView.post {
            val currentUri = webView.url?.let(Uri::parse)
            // The URL is read inside post, so it is checked when the script is about to run, not
            // when the dispatch was asked for.
            if (currentUri != null && isTrustedUri(currentUri)) {
                webView.evaluateJavascript(
                    "if (window.handleNexoPushRegistration) " +
                        "window.handleNexoPushRegistration(${pushRegistrationStore.registrationJSON()});",
                    null,
                )
            }
        }
    }

    private fun startQRLoginScan() {
        val currentUri = webView.url?.let(Uri::parse)
        // The origin is checked here before scanning and again in deliverQRLogin, because the page
        // can navigate while the scanner is open.
        if (currentUri == null || !isTrustedUri(currentUri)) {
            Toast.makeText(this, R.string.qr_untrusted_page, Toast.LENGTH_SHORT).show()
            return
        }
        qrScanner.startScan()
            .addOnSuccessListener { barcode ->
                val payload = barcode.rawValue
                // The payload needs the exact prefix followed by exactly 43 characters from A–Z,
                // a–z, 0–9, underscore and hyphen, so a 42- or 44-character tail is rejected.
                if (payload != null && QR_LOGIN_PATTERN.matches(payload)) {
                    deliverQRLogin(payload)
                } else {
                    Toast.makeText(this, R.string.qr_invalid, Toast.LENGTH_SHORT).show()
                }
            }
            .addOnCanceledListener { }
            .addOnFailureListener {
                Toast.makeText(this, R.string.qr_scanner_failed, Toast.LENGTH_LONG).show()
            }
    }

    private fun deliverQRLogin(payload: String) {
        webView.post {
            val currentUri = webView.url?.let(Uri::parse)
            if (currentUri == null || !isTrustedUri(currentUri)) {
                Toast.makeText(this, R.string.qr_untrusted_page, Toast.LENGTH_SHORT).show()
                return@post
            }
            // JSONObject.quote turns the payload into a quoted, escaped string literal before it
            // is placed in the script.
            webView.evaluateJavascript(
                "window.handleNexoDomQRScan(${JSONObject.quote(payload)});",
                null,
            )
        }
    }

    private fun requestDownload(pending: PendingDownload) {
        val downloadUri = Uri.parse(pending.url)
        // Compares host and scheme only; unlike isTrustedUri, it does not compare the port, and it
        // accepts http as well as https.
        val sameHost = downloadUri.host.equals(startUri.host, ignoreCase = true)
        val safeScheme = downloadUri.scheme.equals("http", ignoreCase = true) ||
            downloadUri.scheme.equals("https", ignoreCase = true)
        if (!sameHost || !safeScheme) {
            Toast.makeText(this, R.string.download_blocked, Toast.LENGTH_SHORT).show()
            return
        }

        // On API 28 and below, writing to the public Downloads directory needs
        // WRITE_EXTERNAL_STORAGE at runtime.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
            checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            pendingDownload = pending
            downloadPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            enqueueDownload(pending)
        }
    }

    private val downloadPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val pending = pendingDownload
        // The pending download is cleared before it is used, so one permission result can start it
        // at most once.
        pendingDownload = null
        if (granted && pending != null) {
            enqueueDownload(pending)
        } else {
            Toast.makeText(this, R.string.download_permission_denied, Toast.LENGTH_SHORT).show()
        }
    }

    private fun enqueueDownload(pending: PendingDownload) {
        try {
            // Derives the file name from the URL, the Content-Disposition header and the MIME
            // type; this name is both the notification title and the saved file name.
            val fileName = URLUtil.guessFileName(
                pending.url,
                pending.contentDisposition,
                pending.mimeType,
            )
            val request = DownloadManager.Request(Uri.parse(pending.url)).apply {
                setMimeType(pending.mimeType)
                addRequestHeader("User-Agent", pending.userAgent)
                // DownloadManager makes its own request, so the WebView's cookies and user agent
                // are copied into it to keep the same session.
                CookieManager.getInstance().getCookie(pending.url)?.let { cookies ->
                    addRequestHeader("Cookie", cookies)
                }
                setTitle(fileName)
                setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
            }
            (getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
            Toast.makeText(
                this,
                getString(R.string.download_started, fileName),
                Toast.LENGTH_SHORT,
            ).show()
        } catch (_: Exception) {
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves the WebView's back/forward list into the same bundle that onCreate later restores
        // from.
        webView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    override fun onPause() {
        // Writes cookies held in memory to persistent storage before the app may be stopped.
        CookieManager.getInstance().flush()
        webView.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    override fun onDestroy() {
        webView.apply {
            stopLoading()
            // The clients are detached before destroy, so late WebView callbacks do not reach this
            // activity's views; a plain WebViewClient is used because the property does not accept
            // null.
            webChromeClient = null
            webViewClient = WebViewClient()
            removeAllViews()
            destroy()
        }
        super.onDestroy()
    }

    companion object {
        private const val QR_LOGIN_SCHEME = "nexodom"
        private const val QR_LOGIN_HOST = "scan-qr-login"
        /**
         * Anchored pattern for the scanned login payload: a fixed prefix with a version tag, then
         * a 43-character tail.
         */
        private val QR_LOGIN_PATTERN = Regex("^nexodom-login:v1:[A-Za-z0-9_-]{43}$")
        private const val PUSH_SCHEME = "nexodom"
        private const val PUSH_ENABLE_HOST = "enable-notifications"
        private const val ANDROID_CREDENTIAL_BRIDGE = "NexoAndroidCredentials"
        private const val ANDROID_PUSH_BRIDGE = "NexoAndroidPush"
    }
}
