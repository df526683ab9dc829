/*
 * Persists each control's position per orientation in SharedPreferences as an "x,y" string of two
 * fractions, each clamped to 0..1 on both save and load.
 */
package com.selderel.termio.ui.terminal

import android.content.SharedPreferences

class TerminalControlPositionStore(
    private val prefs: SharedPreferences
) {
    fun load(id: TerminalControlId, orientation: TerminalControlOrientation): TerminalControlPosition? {
        val raw = prefs.getString(key(id, orientation), null) ?: return null
        val values = raw.split(",").mapNotNull { it.toFloatOrNull() }
        // Anything but exactly two finite numbers, such as "0.5" or "0.1,0.2,0.3", yields null
        // rather than a partial position.
        if (values.size != 2 || values.any { it.isInfinite() || it.isNaN() }) return null
        return TerminalControlPosition(values[0].coerceIn(0f, 1f), values[1].coerceIn(0f, 1f))
    }

    fun save(
        id: TerminalControlId,
        orientation: TerminalControlOrientation,
        position: TerminalControlPosition
    ) {
        prefs.edit()
            .putString(
                key(id, orientation),
                "${position.x.coerceIn(0f, 1f)},${position.y.coerceIn(0f, 1f)}"
            )
            .apply()
    }

    companion object {
        private const val PREFIX = "terminal.controlPosition.v2."

        /**
         * For example KEYBOARD in LANDSCAPE gives
         * "terminal.controlPosition.v2.keyboard.landscape".
         */
        internal fun key(id: TerminalControlId, orientation: TerminalControlOrientation): String =
            PREFIX + id.name.lowercase() + "." + orientation.name.lowercase()
    }
}
