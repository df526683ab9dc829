package com.selderel.termio.store

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * AuthTokenStore persists the relay JWT, the current login and the numeric user id
 * in [EncryptedSharedPreferences], and exposes the login and user id as observable flows.
 */
class AuthTokenStore private constructor(
    private val prefs: SharedPreferences,
) {
    /**
     * Both flows are read once at construction and only follow writes made through this instance.
     */
    private val _currentLogin = MutableStateFlow(prefs.getString(KEY_LOGIN, null))
    val currentLogin: StateFlow<String?> = _currentLogin.asStateFlow()
    /**
     * A missing id reads as 0 and any non-positive id is exposed as null.
     */
    private val _currentUserId = MutableStateFlow(
        prefs.getInt(KEY_USER_ID, UNKNOWN_USER_ID).takeIf { it > 0 },
    )
    val currentUserId: StateFlow<Int?> = _currentUserId.asStateFlow()

    fun token(): String? = prefs.getString(KEY_JWT, null)

    /**
     * Persist the JWT, its associated login, and optional numeric id in one edit.
     */
    @Synchronized
    fun save(token: String, login: String? = null, userId: Int? = null) {
        // For example, 0 or -5 counts as absent, so the key is removed instead of stored.
        val safeUserId = userId?.takeIf { it > 0 }
        val editor = prefs.edit()
            .putString(KEY_JWT, token)
        // A null login removes the key so the stored value matches the flow's null.
        if (login != null) editor.putString(KEY_LOGIN, login) else editor.remove(KEY_LOGIN)
        // Drop a previously stored numeric id when no valid one is given.
        if (safeUserId != null) editor.putInt(KEY_USER_ID, safeUserId) else editor.remove(KEY_USER_ID)
        // apply() persists asynchronously, but later reads already see the edit, so the flows can
        // update right away.
        editor.apply()
        _currentLogin.value = login
        _currentUserId.value = safeUserId
    }

    /** Update only the login name. Does not touch the JWT. */
    fun setLogin(login: String?) {
        // Not synchronized itself, and putString with null removes the key.
        prefs.edit().putString(KEY_LOGIN, login).apply()
        _currentLogin.value = login
    }

    /** Update the numeric account id; non-positive ids are removed. */
    fun setUserId(userId: Int?) {
        val safe = userId?.takeIf { it > 0 }
        val editor = prefs.edit()
        if (safe != null) editor.putInt(KEY_USER_ID, safe) else editor.remove(KEY_USER_ID)
        editor.apply()
        _currentUserId.value = safe
    }

    fun userId(): Int? = _currentUserId.value

    /**
     * Writes [login] and [userId] only if the stored JWT is still exactly [requestToken].
     * A null or empty [requestToken] never matches. Returns whether the update happened.
     */
    @Synchronized
    fun updateIdentityIfCurrent(requestToken: String?, login: String, userId: Int?): Boolean {
        // Compare-and-set: if the stored token changed after the request was sent, the stale
        // identity is dropped.
        if (requestToken.isNullOrEmpty() || token() != requestToken) return false
        // Login and id are written in two separate edits, both while this method holds the lock.
        setLogin(login)
        setUserId(userId)
        return true
    }

    /** Remove the JWT, login and user id together. */
    @Synchronized
    fun clear() {
        prefs.edit().remove(KEY_JWT).remove(KEY_LOGIN).remove(KEY_USER_ID).apply()
        _currentLogin.value = null
        _currentUserId.value = null
    }

    /**
     * Compare-and-clear: only wipes the stored credentials if the JWT still holds
     * [requestToken], then runs [onCleared]. Returns whether the clear actually happened.
     */
    @Synchronized
    fun clearIfCurrent(requestToken: String?, onCleared: () -> Unit = {}): Boolean {
        if (requestToken.isNullOrEmpty() || token() != requestToken) return false
        // onCleared runs while the lock is still held, so it sees the store already cleared.
        clear()
        onCleared()
        return true
    }

    companion object {
        private const val PREFS_NAME = "termio_auth"
        private const val KEY_JWT = "relay-jwt"
        private const val KEY_LOGIN = "current-login"
        private const val KEY_USER_ID = "current-user-id"
        private const val UNKNOWN_USER_ID = 0
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val TAG = "AuthTokenStore"

        /**
         * Opens the encrypted store from the application context, wiping and recreating it
         * if it cannot be read.
         */
        fun create(context: Context): AuthTokenStore {
            val appContext = context.applicationContext
            return createResilient(
                build = { buildEncryptedPrefs(appContext) },
                recover = { wipeCorruptStore(appContext) },
            )
        }

        /**
         * Call [build] once; if it throws a [GeneralSecurityException] or [IOException],
         * call [recover] and then call [build] exactly once more.
         */
        internal fun createResilient(
            build: () -> SharedPreferences,
            recover: () -> Unit,
        ): AuthTokenStore {
            // Other exception types propagate, and a failure in the second build() is not caught.
            val prefs = try {
                build()
            } catch (e: GeneralSecurityException) {
                // Undecryptable store: wipe it and retry once.
                Log.w(TAG, "encrypted prefs undecryptable — wiping + recreating (user logged out)", e)
                // Recovery erases the stored JWT, so the user ends up logged out.
                recover()
                build()
            } catch (e: IOException) {
                // Unreadable store. Same recovery path: wipe and retry.
                Log.w(TAG, "encrypted prefs unreadable — wiping + recreating (user logged out)", e)
                recover()
                build()
            }
            return AuthTokenStore(prefs)
        }

        /**
         * Build the underlying [EncryptedSharedPreferences] from [context] with an AES256-GCM master key.
         */
        private fun buildEncryptedPrefs(context: Context): SharedPreferences {
            // The master key uses the default alias, which is the alias wipeCorruptStore deletes.
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            return EncryptedSharedPreferences.create(
                context,
                PREFS_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }

        /**
         * Recovery path for [createResilient]. Deletes the prefs file and the
         * default master key alias from the Android keystore.
         */
        private fun wipeCorruptStore(context: Context) {
            // The file is removed before the key so the retry starts from an empty store.
            context.deleteSharedPreferences(PREFS_NAME)
            // Keystore failures are logged and ignored; the retry runs regardless.
            try {
                // load(null) must be called before the Android keystore can be queried or changed.
                val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
                keyStore.deleteEntry(MasterKey.DEFAULT_MASTER_KEY_ALIAS)
            } catch (e: GeneralSecurityException) {
                Log.w(TAG, "could not delete master-key alias during recovery (non-fatal)", e)
            } catch (e: IOException) {
                Log.w(TAG, "could not access keystore during recovery (non-fatal)", e)
            }
        }

        /**
         * Wraps an existing [SharedPreferences] in an [AuthTokenStore].
         */
        internal fun fromPrefs(prefs: SharedPreferences): AuthTokenStore = AuthTokenStore(prefs)
    }
}
