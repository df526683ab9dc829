package com.selderel.termio.store

import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A hidden developer affordance: [REQUIRED_TAPS] taps within [TAP_WINDOW_MS] unlock debug mode.
 * The unlocked state is persisted to SharedPreferences under [KEY_UNLOCKED] on unlock and on
 * [lock].
 */
class DebugModeStore(
    private val prefs: SharedPreferences,
    /**
     * Overridable clock -- defaults to wall-clock ms. Injected so
     * [registerTap]'s tap window is unit-testable without sleeping.
     */
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    companion object {
        const val REQUIRED_TAPS: Int = 7
        /** Maximum gap between consecutive taps. */
        const val TAP_WINDOW_MS: Long = 3_000L
        /** SharedPreferences key holding the unlocked flag. */
        const val KEY_UNLOCKED: String = "claudeBridge.debugModeUnlocked"
    }

    private var tapCount: Int = 0
    private var lastTapAtMs: Long = Long.MIN_VALUE

    // Seeded from prefs so an unlock survives a process restart.
    private val _isUnlocked = MutableStateFlow(prefs.getBoolean(KEY_UNLOCKED, false))
    val isUnlocked: StateFlow<Boolean> = _isUnlocked.asStateFlow()

    /**
     * One tap on the hidden trigger. [REQUIRED_TAPS] taps with no gap longer than
     * [TAP_WINDOW_MS] between consecutive taps flip [isUnlocked] on; any longer gap resets
     * the count to a fresh first tap.
     */
    fun registerTap() {
        val t = now()
        // The gap is measured from the previous tap, not from the first one. A slow but steady run
        // unlocks: taps at 0, 2.9 s, 5.8 s … 17.4 s make 7 taps.
        if (t - lastTapAtMs > TAP_WINDOW_MS) tapCount = 0
        lastTapAtMs = t
        tapCount += 1
        if (tapCount >= REQUIRED_TAPS) {
            // The count resets before the already-unlocked check, so extra taps after unlocking
            // start a fresh count and never rewrite prefs.
            tapCount = 0
            if (_isUnlocked.value) return
            _isUnlocked.value = true
            prefs.edit().putBoolean(KEY_UNLOCKED, true).apply()
        }
    }

    /** Sets the unlocked flag from a settings switch; false is the same as [lock]. */
    fun setUnlocked(unlocked: Boolean) {
        if (!unlocked) return lock()
        if (_isUnlocked.value) return
        _isUnlocked.value = true
        prefs.edit().putBoolean(KEY_UNLOCKED, true).apply()
    }

    /** Locks back (in-memory flag + [KEY_UNLOCKED]). Idempotent. */
    fun lock() {
        if (!_isUnlocked.value) return
        _isUnlocked.value = false
        prefs.edit().putBoolean(KEY_UNLOCKED, false).apply()
    }
}
