package com.selderel.termio.store

import android.content.SharedPreferences

/**
 * Hot-read setting for the inline terminal status footer. [enabled] is volatile so
 * readers see changes without a restart. Default is ON.
 */
object StatusFooterConfig {
    const val PREF_KEY = "statusFooterEnabled"
    const val DEFAULT_FOOTER_RESET_HOLD_FRAMES = 4

    @Volatile
    var enabled: Boolean = true

    /** Number of frames the footer reset is held. */
    @Volatile
    var footerResetHoldFrames: Int = DEFAULT_FOOTER_RESET_HOLD_FRAMES

    fun load(prefs: SharedPreferences) {
        // Only enabled is loaded, and a missing key gives true; footerResetHoldFrames keeps its
        // current value.
        enabled = prefs.getBoolean(PREF_KEY, true)
    }
}
