package com.selderel.termio.ui.terminal

/**
 * Process-wide store of the terminal's fitted font size, keyed by pane id. It lives outside the
 * composition tree so a stored slot survives a remount of the pane's composable.
 */
object TerminalFontStabilityStore {
    data class Slot(val stable: Float, val previousIdeal: Float)

    private val slots = mutableMapOf<String, Slot>()

    @Synchronized
    fun load(paneId: String): Slot? = slots[paneId]

    @Synchronized
    fun save(paneId: String, stable: Float, previousIdeal: Float) {
        // Empty pane ids are never stored, so unidentified panes cannot share a slot.
        if (paneId.isEmpty()) return
        slots[paneId] = Slot(stable, previousIdeal)
    }

    @Synchronized
    fun evict(paneId: String) {
        // Slots stay until evicted, since nothing else removes them.
        slots.remove(paneId)
    }

    @Synchronized
    fun clearForTests() {
        slots.clear()
    }
}
