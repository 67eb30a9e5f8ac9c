/*
 * Drives the JavaScript credential bridge directly, taken from the WebView's registered interfaces
 * by its name, instead of through page scripts. Each test gets a fresh activity from Host.start,
 * whose Keystore stub supplies the key, and then reads the "encrypted_login" preferences to check
 * what is actually written.
 */
package pl.brirevel.webpanel

import android.content.Context

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CredentialBridgeTest {
    private lateinit var activity: MainActivity
    private lateinit var bridge: AndroidCredentialBridge
    /**
     * These are getters rather than values because activity is only assigned in start.
     */
    private val preferences get() = activity.getSharedPreferences("encrypted_login", Context.MODE_PRIVATE)
    private val stored get() = preferences.all

    @Before
    fun start() {
        activity = Host.start().get()
        bridge = shadowOf(activity.webView).getJavascriptInterface("NexoAndroidCredentials") as AndroidCredentialBridge
    }

    @Test
    fun savedLoginComesBackEncryptedAtRest() {
        // The username is stored trimmed, as the loaded value shows. The password comes back
        // exactly as given.
        assertTrue(bridge.saveCredentials("  household-user ", "s3cret-pass"))
        val loaded = JSONObject(bridge.loadCredentials())
        assertEquals("household-user", loaded.getString("username"))
        assertEquals("s3cret-pass", loaded.getString("password"))
        val text = stored.values.joinToString()
        assertFalse(text.contains("household-user") || text.contains("s3cret-pass"))

        bridge.clearCredentials()
        // After clearing, loading returns an empty string rather than JSON.
        assertEquals("", bridge.loadCredentials())
    }

    @Test
    fun appInfoGivesTheVersion() {
        val info = JSONObject(bridge.getAppInfo())
        assertEquals("1.1.6", info.getString("versionName"))
        assertEquals(8, info.getInt("versionCode"))
    }

    @Test
    fun invalidLoginsAreRefused() {
        // Each pair tests one rule: a blank user, an empty password, a 129-character user and a
        // 1025-character password. None of them may leave anything in storage.
        for ((user, password) in listOf("   " to "pw", "user" to "", "u".repeat(129) to "pw", "user" to "p".repeat(1025))) {
            assertFalse(bridge.saveCredentials(user, password))
        }
        assertTrue(stored.isEmpty())
    }

    @Test
    fun undecryptableLoginIsCleared() {
        assertTrue(bridge.saveCredentials("user", "pw"))
        // This overwrites the stored payload with a short value that cannot be decrypted. Loading
        // must then return empty and also wipe every entry.
        preferences.edit().putString("payload", "AAAA").commit()
        assertEquals("", bridge.loadCredentials())
        assertTrue(stored.isEmpty())
    }
}
