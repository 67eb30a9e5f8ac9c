/*
 * Keeps the push target, the last registration error and a per-install UUID in private
 * preferences. It reports them, together with the current notification permission, as one JSON
 * object for the web page.
 */
package pl.brirevel.webpanel

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import java.util.UUID

import org.json.JSONObject

/** Persists the push registration state reported by registrationJSON(). */
internal class PushRegistrationStore(private val context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun saveTarget(target: String) {
        // Blank targets are ignored. A real target replaces the legacy token and clears any
        // recorded error.
        if (target.isBlank()) return
        preferences.edit()
            .putString(KEY_TARGET, target)
            .remove(KEY_LEGACY_TOKEN)
            .remove(KEY_ERROR)
            .apply()
    }

    fun clearError() {
        preferences.edit().remove(KEY_ERROR).apply()
    }

    fun saveError(error: Throwable) {
        // Uses the exception class name when there is no message, trimmed and capped at 240 chars.
        preferences.edit()
            .putString(KEY_ERROR, (error.localizedMessage ?: error::class.java.simpleName).trim().take(240))
            .apply()
    }

    fun registrationJSON(): String {
        // Below Android 13 there is no runtime permission, so it counts as granted.
        val permissionGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        // The target key wins, and the legacy token is used only when no target was saved, with an
        // empty string otherwise. The device name is capped at 80 chars.
        return JSONObject()
            .put("available", true)
            .put("permissionGranted", permissionGranted)
            .put("installationId", installationID())
            .put("deviceName", "${Build.MANUFACTURER} ${Build.MODEL}".trim().take(80))
            .put("target", preferences.getString(KEY_TARGET, null) ?: preferences.getString(KEY_LEGACY_TOKEN, "") ?: "")
            .put("error", preferences.getString(KEY_ERROR, "") ?: "")
            .toString()
    }

    private fun installationID(): String {
        // Generated and saved on the first call, then returned unchanged afterwards.
        preferences.getString(KEY_INSTALLATION_ID, null)?.let { return it }
        return UUID.randomUUID().toString().also {
            preferences.edit().putString(KEY_INSTALLATION_ID, it).apply()
        }
    }

    private companion object {
        const val PREFERENCES_NAME = "push_notifications"
        const val KEY_TARGET = "fcm_target"
        const val KEY_LEGACY_TOKEN = "fcm_token"
        const val KEY_ERROR = "fcm_error"
        const val KEY_INSTALLATION_ID = "installation_id"
    }
}
