/*
 * Holds one active pairing code behind read and write lambdas, so the same API works over
 * SharedPreferences or a plain variable. replace stores and returns a fresh code; clear writes
 * null.
 */
package com.selderel.termio.store

import android.content.Context
import android.content.SharedPreferences
import com.selderel.termio.security.PairingPayloads

class PairingCodeStore private constructor(
    private val read: () -> String?,
    private val write: (String?) -> Unit,
) {
    fun current(): String? = read()

    fun replace(): String =
        PairingPayloads.newCode().also(write)

    fun clear() = write(null)

    companion object {
        private const val PREFS = "termio_pairing"
        private const val CODE = "active_pairing_code"

        fun create(context: Context): PairingCodeStore {
            val preferences: SharedPreferences =
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            return PairingCodeStore(
                read = { preferences.getString(CODE, null) },
                write = { code ->
                    preferences.edit().apply {
                        // Null removes the key, so current() falls back to its null default.
                        if (code == null) remove(CODE) else putString(CODE, code)
                    }.apply()
                },
            )
        }

        fun inMemory(): PairingCodeStore {
            // Captured by both lambdas, so the code lasts only as long as this instance.
            var code: String? = null
            return PairingCodeStore({ code }, { code = it })
        }
    }
}
