/*
 * Stores the auth token and account email in an encrypted SharedPreferences file that is opened
 * lazily on first use. If the file can't be opened, it is deleted and recreated empty, so the
 * saved credentials are lost and isLoggedIn returns false until a new token is set.
 */
package pics.waypoint.companion.data

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Holds the auth token and account email in EncryptedSharedPreferences.
 */
class TokenStore(context: Context) {

    /**
     * The first accessor call does the key setup and file open on the calling thread; lazy's
     * default mode is synchronized, so concurrent first calls open the file only once.
     */
    private val prefs: SharedPreferences by lazy { openPrefs(context) }

    private fun createPrefs(context: Context): SharedPreferences {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * Open the encrypted store. If opening fails, the stored file is deleted and a fresh
     * store is created.
     */
    private fun openPrefs(context: Context): SharedPreferences {
        return try {
            createPrefs(context)
        } catch (e: Exception) {
            context.deleteSharedPreferences(PREFS_NAME)
            // If this second attempt also throws, the exception escapes the lazy initializer, and
            // the next access tries the whole open again.
            createPrefs(context)
        }
    }

    fun getToken(): String? = prefs.getString(KEY_TOKEN, null)
    /**
     * A null token removes the key, and apply writes to disk asynchronously.
     */
    fun setToken(token: String?) = prefs.edit().putString(KEY_TOKEN, token).apply()

    fun getEmail(): String? = prefs.getString(KEY_EMAIL, null)
    fun setEmail(email: String?) = prefs.edit().putString(KEY_EMAIL, email).apply()

    /**
     * A whitespace-only token such as " " counts as logged out.
     */
    fun isLoggedIn(): Boolean = !getToken().isNullOrBlank()

    fun clear() {
        // Removes both the token and the email in one commit.
        prefs.edit().clear().apply()
    }

    private companion object {
        const val PREFS_NAME = "waypoint_secure"
        const val KEY_TOKEN = "token"
        const val KEY_EMAIL = "email"
    }
}
