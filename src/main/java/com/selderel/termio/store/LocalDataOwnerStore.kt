package com.selderel.termio.store

import android.content.SharedPreferences

/**
 * Records which signed-in user owns the on-device conversation cache.
 */
interface LocalDataOwnerStore {
    /** The login that owns the cached history, or null when no owner is recorded. */
    fun owner(): String?

    /** Record [login] as the owner of the current device session. */
    fun setOwner(login: String)

    /** Forget the recorded owner. */
    fun clear()

    companion object {
        const val KEY = "local_data_owner_login"

        /** Persists the owner in [prefs]. */
        fun backedBy(prefs: SharedPreferences): LocalDataOwnerStore = object : LocalDataOwnerStore {
            // Returns null when no owner was ever set or it was cleared.
            override fun owner(): String? = prefs.getString(KEY, null)

            override fun setOwner(login: String) {
                // Writes asynchronously; owner() sees the new value immediately through the same
                // prefs.
                prefs.edit().putString(KEY, login).apply()
            }

            override fun clear() {
                prefs.edit().remove(KEY).apply()
            }
        }

        /** Non-persistent store. */
        fun inMemory(): LocalDataOwnerStore = object : LocalDataOwnerStore {
            // Each inMemory() call gets its own value, which is lost when the process ends.
            private var value: String? = null

            override fun owner(): String? = value

            override fun setOwner(login: String) {
                value = login
            }

            override fun clear() {
                value = null
            }
        }
    }
}
