/*
 * Hands out a random lowercase UUID device id, created lazily and kept in private preferences, or
 * fixed in memory for stores built by inMemory.
 */
package com.selderel.termio.store

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/**
 * Per-install random device id (lowercase UUID), persisted in SharedPreferences.
 */
class ClientDeviceIdStore private constructor(
  private val prefs: SharedPreferences?,
  private var memoryId: String? = null,
) {
  companion object {
    private const val PREFS = "termio_client_device"
    private const val KEY = "deviceId"

    fun create(context: Context): ClientDeviceIdStore {
      val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      return ClientDeviceIdStore(prefs)
    }

    /** Pure in-memory store for tests. */
    fun inMemory(): ClientDeviceIdStore =
      ClientDeviceIdStore(prefs = null, memoryId = UUID.randomUUID().toString().lowercase())

    internal fun fromPrefs(prefs: SharedPreferences): ClientDeviceIdStore =
      ClientDeviceIdStore(prefs = prefs)
  }

  fun deviceId(): String {
    // An in-memory id wins over preferences; only inMemory sets it, so those stores never read or
    // write prefs.
    memoryId?.let { return it }
    val existing = prefs?.getString(KEY, null)
    // A missing or empty stored value counts as absent, so a fresh id is generated, written with
    // apply and returned at once.
    if (!existing.isNullOrEmpty()) return existing
    val created = UUID.randomUUID().toString().lowercase()
    prefs?.edit()?.putString(KEY, created)?.apply()
    return created
  }
}
