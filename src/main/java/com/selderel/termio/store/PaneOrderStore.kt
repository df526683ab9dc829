package com.selderel.termio.store

import android.content.SharedPreferences

import com.selderel.termio.model.PaneEntry

/**
 * Keeps the user's pane order and persists it on-device.
 *
 * Two modes:
 *   - No custom order set → [apply] returns the panes unchanged.
 *   - Custom order set → keep the user's order; new panes not yet in the saved
 *     order append to the end, closed panes are dropped.
 */
class PaneOrderStore(
    private val prefs: SharedPreferences? = null,
    initialOrder: List<String> = emptyList(),
) {
    private var order: MutableList<String> = initialOrder.toMutableList()

    init {
        // A non-empty initialOrder wins over the saved order; saved ids are newline-separated and
        // blank entries are dropped.
        if (initialOrder.isEmpty()) {
            prefs?.getString(KEY, null)?.split("\n")?.filter { it.isNotEmpty() }?.let {
                order = it.toMutableList()
            }
        }
    }

    val hasCustomOrder: Boolean get() = order.isNotEmpty()

    fun apply(panes: List<PaneEntry>): List<PaneEntry> {
        if (order.isEmpty()) return panes
        val byId = panes.associateBy { it.paneId }
        // Saved ids with no matching pane are skipped, so closed panes drop out.
        val known = order.mapNotNull { byId[it] }
        val appended = known.map { it.paneId }.toSet()
        // New panes keep their incoming relative order after the saved ones.
        val unknown = panes.filter { it.paneId !in appended }
        return known + unknown
    }

    fun setOrder(panes: List<PaneEntry>) {
        order = panes.map { it.paneId }.toMutableList()
        prefs?.edit()?.putString(KEY, order.joinToString("\n"))?.apply()
    }

    /**
     * Saves the whole swapped list as the new order, e.g. [a,b,c] with swap(a,c) becomes [c,b,a].
     */
    fun swap(sourceId: String, targetId: String, panes: List<PaneEntry>) {
        if (sourceId == targetId) return
        val mutable = panes.toMutableList()
        val fromIndex = mutable.indexOfFirst { it.paneId == sourceId }
        val toIndex = mutable.indexOfFirst { it.paneId == targetId }
        // An unknown id leaves the order and prefs untouched.
        if (fromIndex < 0 || toIndex < 0) return
        val tmp = mutable[fromIndex]
        mutable[fromIndex] = mutable[toIndex]
        mutable[toIndex] = tmp
        setOrder(mutable)
    }

    fun clear() {
        order = mutableListOf()
        prefs?.edit()?.remove(KEY)?.apply()
    }

    private companion object {
        const val KEY = "cb-pane-order-v1"
    }
}
