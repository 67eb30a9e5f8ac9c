/*
 * Stores one username and password pair as AES-GCM ciphertext in private shared preferences, using
 * a Keystore key that is created on first use. save serializes the pair to JSON, encrypts it and
 * writes the IV and the payload side by side. load reverses these steps and wipes both entries if
 * any step fails, and clear removes them.
 */
package pl.brirevel.webpanel

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64

import java.nio.charset.StandardCharsets
import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import org.json.JSONObject

/**
 * Keeps the website credentials on the device, encrypted with a non-exportable
 * Android Keystore AES key.
 */
internal class CredentialVault(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Returns false instead of throwing, because failed require checks, cipher errors and key
     * creation errors all end inside runCatching. The username must be non-blank and at most 128
     * chars; the password must be non-empty and at most 1024.
     */
    fun save(credentials: StoredCredentials): Boolean = runCatching {
        require(credentials.username.isNotBlank() && credentials.username.length <= 128)
        require(credentials.password.isNotEmpty() && credentials.password.length <= 1024)
        val json = JSONObject()
            .put("username", credentials.username)
            .put("password", credentials.password)
            .toString()
        val plaintext = json.toByteArray(StandardCharsets.UTF_8)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is supplied, so the cipher picks one for each save. It must be stored with the
        // payload, because decryption needs it.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        val encrypted = cipher.doFinal(plaintext)
        // apply writes asynchronously, so true is returned before the data reaches disk.
        preferences.edit()
            .putString(PREFERENCE_IV, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .putString(PREFERENCE_PAYLOAD, Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .apply()
    }.isSuccess

    fun load(): StoredCredentials? {
        // If either half is missing, null is returned without touching preferences.
        val encodedIV = preferences.getString(PREFERENCE_IV, null) ?: return null
        val encodedPayload = preferences.getString(PREFERENCE_PAYLOAD, null) ?: return null
        return runCatching {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            val initializationVector = Base64.decode(encodedIV, Base64.NO_WRAP)
            cipher.init(
                Cipher.DECRYPT_MODE,
                secretKey(),
                GCMParameterSpec(GCM_TAG_LENGTH_BITS, initializationVector)
            )
            val plaintext = cipher.doFinal(Base64.decode(encodedPayload, Base64.NO_WRAP))
            val json = JSONObject(String(plaintext, StandardCharsets.UTF_8))
            StoredCredentials(json.getString("username"), json.getString("password"))
                .takeIf { it.username.isNotBlank() && it.password.isNotEmpty() }
        }.onFailure {
            // Any failure, such as corrupt Base64 or a tag mismatch from changed data or a
            // regenerated key, erases the stored pair so later loads return null at once. Values
            // that decrypt but are blank return null without erasing anything.
            clear()
        }.getOrNull()
    }

    fun clear() {
        preferences.edit().remove(PREFERENCE_IV).remove(PREFERENCE_PAYLOAD).apply()
    }

    private fun secretKey(): SecretKey {
        // Returns the existing key under the alias. Otherwise it generates one limited to GCM
        // without padding, which matches TRANSFORMATION.
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
        )
        return generator.generateKey()
    }

    private companion object {
        const val PREFERENCES_NAME = "encrypted_login"
        const val PREFERENCE_IV = "iv"
        const val PREFERENCE_PAYLOAD = "payload"
        const val KEY_ALIAS = "nexo_dom_web_login"
        const val ANDROID_KEY_STORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val GCM_TAG_LENGTH_BITS = 128
    }
}

internal data class StoredCredentials(val username: String, val password: String)
