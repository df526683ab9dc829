package com.selderel.termio.store

import android.content.SharedPreferences

/**
 * Preferences that control how the terminal screen renders: the header and
 * control-bar visibility toggles, the scroll diagnostic tools, fit-width, and
 * the real terminal as the default mode.
 */
object TerminalDisplayPrefs {
    /**
     * These strings are the stored keys. Renaming one makes existing users fall back to that
     * setting's default.
     */
    const val KEY_SHOW_TERMINAL_HEADER = "claudeBridge.showTerminalHeader"
    const val KEY_SHOW_TERMINAL_CONTROL_KEYS = "claudeBridge.showTerminalControlKeys"
    /**
     * Read with default false, so a fresh install shows the control-key bar expanded.
     */
    const val KEY_CONTROL_KEY_BAR_COLLAPSED = "claudeBridge.controlKeyBarCollapsed"
    const val KEY_SCROLL_DIAGNOSTICS = "claudeBridge.scrollDiagnosticsEnabled"
    // Default ON: fits the terminal columns to the screen width.
    const val KEY_FIT_WIDTH = "claudeBridge.fitWidthEnabled"

    /** 终端抬头（Agent 名称/状态） visibility. Default ON (this is the default). */
    fun showTerminalHeader(prefs: SharedPreferences): Boolean =
        prefs.getBoolean(KEY_SHOW_TERMINAL_HEADER, true)

    fun setShowTerminalHeader(prefs: SharedPreferences, show: Boolean) {
        prefs.edit().putBoolean(KEY_SHOW_TERMINAL_HEADER, show).apply()
    }

    /** Terminal control keys (Esc/Tab/^C/arrows) visibility. Default ON. */
    fun showTerminalControlKeys(prefs: SharedPreferences): Boolean =
        prefs.getBoolean(KEY_SHOW_TERMINAL_CONTROL_KEYS, true)

    fun setShowTerminalControlKeys(prefs: SharedPreferences, show: Boolean) {
        prefs.edit().putBoolean(KEY_SHOW_TERMINAL_CONTROL_KEYS, show).apply()
    }

    /** User preference for the side-collapsed terminal control-key bar. */
    fun controlKeyBarCollapsed(prefs: SharedPreferences): Boolean =
        prefs.getBoolean(KEY_CONTROL_KEY_BAR_COLLAPSED, false)

    fun setControlKeyBarCollapsed(prefs: SharedPreferences, collapsed: Boolean) {
        // apply() writes to disk in the background. The in-memory value changes at once, so an
        // immediate getBoolean already sees it.
        prefs.edit().putBoolean(KEY_CONTROL_KEY_BAR_COLLAPSED, collapsed).apply()
    }

    /**
     * Diagnostic controls for the real terminal. Hidden by default; gated
     * behind its own prefs key (`claudeBridge.scrollDiagnosticsEnabled`).
     */
    fun scrollDiagnosticsEnabled(prefs: SharedPreferences): Boolean =
        prefs.getBoolean(KEY_SCROLL_DIAGNOSTICS, false)

    fun setScrollDiagnosticsEnabled(prefs: SharedPreferences, enabled: Boolean) {
        prefs.edit().putBoolean(KEY_SCROLL_DIAGNOSTICS, enabled).apply()
    }

    /**
     * Whether the floating control buttons (返回 etc. drawn over the terminal)
     * are present at all. Kept as a function rather than a constant so a
     * preference-backed switch can be added later without touching call sites.
     */
    fun floatingControlsEnabled(): Boolean = false

    /**
     * Fit-width setting. Default ON (see [KEY_FIT_WIDTH]).
     */
    fun fitWidthEnabled(prefs: SharedPreferences): Boolean =
        prefs.getBoolean(KEY_FIT_WIDTH, true)

    fun setFitWidthEnabled(prefs: SharedPreferences, enabled: Boolean) {
        prefs.edit().putBoolean(KEY_FIT_WIDTH, enabled).apply()
    }

    /** The real terminal is always the default mode; the preferences are not consulted. */
    fun realTerminalDefault(prefs: SharedPreferences): Boolean = true
}
