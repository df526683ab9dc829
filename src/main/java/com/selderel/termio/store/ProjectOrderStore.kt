package com.selderel.termio.store

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selderel.termio.model.CrewProjectGroup

/** Per-device project-group order, persisted to SharedPreferences as a
 *  newline-joined list of raw project names. Names in the saved list that match
 *  no group are dropped at apply time; groups not in it are appended after the
 *  custom-ordered ones, sorted by creation time, display name and id. */
class ProjectOrderStore(private val prefs: SharedPreferences? = null) {
    /**
     * Compose state, so lists built through apply() recompose when the order changes.
     */
    private var order by mutableStateOf(load())

    /** Fires with the new order after every local save. NOT fired for remote
     *  edits applied via [applyRemote]. */
    var orderDidChange: ((List<String>) -> Unit)? = null

    /**
     * Empty segments are dropped, so "a\n\nb" loads as [a, b]. A null prefs or a missing key gives
     * an empty order.
     */
    private fun load(): List<String> =
        prefs?.getString(KEY, null)?.split("\n")?.filter { it.isNotEmpty() } ?: emptyList()

    val hasCustomOrder: Boolean get() = order.isNotEmpty()

    /** Order a full crew group list, preserving the agents-last partition:
     *  non-agent groups are ordered first, agent groups always stay after them,
     *  each section ordered on its own. */
    fun apply(groups: List<CrewProjectGroup>): List<CrewProjectGroup> =
        orderedSection(groups.filterNot { it.isAgentGroup }) + orderedSection(groups.filter { it.isAgentGroup })

    /** Apply the saved order to [groups]: for each saved name, the first not yet
     *  placed group whose `id` OR `project` matches it floats to the front in
     *  saved order; the rest follow, sorted by creation time, then display name,
     *  then id. */
    private fun orderedSection(groups: List<CrewProjectGroup>): List<CrewProjectGroup> {
        val matched = mutableSetOf<String>()   // guards a group double-placing on id/project overlap
        val hit = order.mapNotNull { name ->
            groups.firstOrNull { !matched.contains(it.id) && (it.id == name || it.project == name) }
                ?.also { matched.add(it.id) }
        }
        // matched.add is false for ids already placed, so only unplaced groups pass. A later group
        // repeating an id is dropped too.
        val rest = groups.filter { matched.add(it.id) }
            .sortedWith(compareBy<CrewProjectGroup> { it.createdAtMs }.thenBy { it.displayName }.thenBy { it.id })
        // Example: order [b, x] and groups a, b, c give b first, then a and c by createdAtMs. x
        // matches nothing and is skipped.
        return hit + rest
    }

    /** Persist a full project target order (crew-group move). */
    fun saveOrder(projectsInOrder: List<String>) {
        order = projectsInOrder
        // Listeners get the in-memory list, which is current even though apply() writes to disk
        // asynchronously.
        prefs?.edit()?.putString(KEY, order.joinToString("\n"))?.apply()
        orderDidChange?.invoke(order)
    }

    /** Replace the local order with one received from the relay. Ignores
     *  empty/identical values and deliberately does NOT fire [orderDidChange]. */
    fun applyRemote(names: List<String>) {
        // An empty remote list never wipes a local order; only clear() empties it.
        if (names.isEmpty() || names == order) return
        order = names
        prefs?.edit()?.putString(KEY, names.joinToString("\n"))?.apply()
    }

    /** Move the project at [from] to index [to] within [currentOrder], persist. */
    fun move(from: Int, to: Int, currentOrder: List<String>) {
        if (from !in currentOrder.indices) return
        val moved = currentOrder.toMutableList()
        val item = moved.removeAt(from)
        // to is clamped after removal, so a target past the end appends. For example, from=0, to=5
        // on [a, b, c] gives [b, c, a].
        moved.add(to.coerceIn(0, moved.size), item)
        saveOrder(moved)
    }

    /**
     * Does not fire orderDidChange.
     */
    fun clear() {
        order = emptyList()
        prefs?.edit()?.remove(KEY)?.apply()
    }

    private companion object {
        const val KEY = "cb-project-order-v1"
    }
}
