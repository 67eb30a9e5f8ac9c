/*
 * Hands page JavaScript the stored push registration state as a JSON string.
 */
package pl.brirevel.webpanel

import android.webkit.JavascriptInterface

internal class AndroidPushBridge(private val store: PushRegistrationStore) {
    @JavascriptInterface
    fun getRegistration(): String = store.registrationJSON()
}
