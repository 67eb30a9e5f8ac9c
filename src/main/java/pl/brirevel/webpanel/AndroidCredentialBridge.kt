/*
 * Exposes the app version and the encrypted login store to page JavaScript. Every result crosses
 * the bridge as a string or a boolean, with objects serialized as JSON.
 */
package pl.brirevel.webpanel

import android.webkit.JavascriptInterface

import org.json.JSONObject

internal class AndroidCredentialBridge(private val vault: CredentialVault) {
    @JavascriptInterface
    fun getAppInfo(): String = JSONObject()
        .put("versionName", BuildConfig.VERSION_NAME)
        .put("versionCode", BuildConfig.VERSION_CODE)
        .toString()

    @JavascriptInterface
    fun loadCredentials(): String {
        // An empty string, not JSON, signals that nothing usable is stored.
        val credentials = vault.load() ?: return ""
        return JSONObject()
            .put("username", credentials.username)
            .put("password", credentials.password)
            .toString()
    }

    /**
     * Only the username is trimmed and the password is passed on exactly as given. False means the
     * vault rejected the values or the save failed.
     */
    @JavascriptInterface
    fun saveCredentials(username: String, password: String): Boolean =
        vault.save(StoredCredentials(username.trim(), password))

    @JavascriptInterface
    fun clearCredentials() {
        vault.clear()
    }
}
