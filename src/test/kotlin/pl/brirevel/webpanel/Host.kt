/*
 * Gives every test the same start. It swaps the JVM's AndroidKeyStore provider for the in-memory
 * stub, runs the Firebase and ML Kit init providers once per JVM, builds the activity named by the
 * manifest's launcher intent, and waits for its push registration to fail. The helpers below drive
 * the main looper by hand, because callbacks posted to it run only when a test idles it.
 */
package pl.brirevel.webpanel

import android.os.Looper
import android.webkit.WebView

import com.google.firebase.provider.FirebaseInitProvider
import com.google.mlkit.common.internal.MlKitInitProvider

import java.security.Security

import org.json.JSONObject

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The host's part of a start, done as a device does it before the app's code runs: its built-in
 * Keystore, the manifest's content providers (Robolectric runs none), then the launcher activity.
 */
internal object Host {
    /** A device runs the providers once a process; the libraries keep their state for its life. */
    private var providersStarted = false

    fun start(): ActivityController<MainActivity> {
        // The old provider is removed first because addProvider ignores a name that is already
        // installed. A fresh stub on each start also drops keys made by earlier tests.
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(AndroidKeyStoreStub())
        if (!providersStarted) {
            Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
            Robolectric.setupContentProvider(MlKitInitProvider::class.java)
            providersStarted = true
        }
        val application = RuntimeEnvironment.getApplication()
        // The launcher is resolved from the manifest, so a change of launcher is noticed here. The
        // unchecked cast holds only while that launcher is MainActivity.
        val intent = checkNotNull(application.packageManager.getLaunchIntentForPackage(application.packageName))
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(intent.component!!.className) as Class<MainActivity>
        return Robolectric.buildActivity(launcher, intent).setup().also { it.get().awaitRegistration() }
    }
}

internal val MainActivity.webView: WebView get() = findViewById(R.id.web_view)

/** Runs the main looper until [done] holds, giving the libraries' worker threads time to answer. */
internal fun idleUntil(done: () -> Boolean) {
    // 200 rounds with 25 ms sleeps allow about five seconds before the AssertionError.
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(25)
    }
    throw AssertionError("timed out")
}

/**
 * Runs the main looper until the push registration that the app began has failed (no Play services
 * here), so that its late answer can't reach the next test's activity.
 */
internal fun MainActivity.awaitRegistration() =
    idleUntil { JSONObject(PushRegistrationStore(this).registrationJSON()).getString("error").isNotEmpty() }

/** Loads and commits [url] as the WebView does on a successful load: history entry, then the client's callbacks. */
internal fun MainActivity.visit(url: String) {
    webView.loadUrl(url)
    // History is filled in by hand so that url, canGoBack and restored state see the visit.
    // onPageStarted and then onPageFinished follow the order the client gets on a device.
    shadowOf(webView).pushEntryToHistory(url)
    webView.webViewClient.onPageStarted(webView, url, null)
    webView.webViewClient.onPageFinished(webView, url)
    shadowOf(Looper.getMainLooper()).idle()
}
