package com.selderel.termio.store

/**
 * In-memory snapshot cache keyed by pane id: store a drained snapshot, read it back, clear.
 *
 * Capacity-bounded (oldest evicted) and cleared on account reset. The `paneCols` carried on
 * each entry is the pane width recorded with the snapshot.
 */
class SnapshotCache(
    coordinator: AccountResetCoordinator? = null,
    private val capacity: Int = 20,
) : AccountScopedStore {
    /** What to paint for a warm open: the cached lines plus the pane width. */
    data class CachedSnapshot(val lines: List<LineBuffer.Entry>, val paneCols: Int?)

    // Insertion-ordered list of slots, oldest first: `store` evicts from the head at capacity.
    private val slots = ArrayList<Slot>()
    private val lock = Any()

    init {
        coordinator?.register(this)
    }

    /** Persist a fully-drained take. Empty lines are ignored. */
    fun store(paneId: String, lines: List<LineBuffer.Entry>, paneCols: Int? = null) {
        if (lines.isEmpty()) return
        synchronized(lock) {
            // A missing width falls back to whatever the slot already remembers.
            val width = paneCols ?: slots.lastOrNull { it.paneId == paneId }?.paneCols
            // Remove then re-add moves the pane to the tail, so each pane has one slot and a
            // re-store counts as newest.
            slots.removeAll { it.paneId == paneId }
            slots.add(Slot(paneId, lines.toList(), width))
            // Each call adds one slot, so dropping the head keeps the size at capacity; with 20, a
            // 21st pane evicts the first.
            if (slots.size > capacity) slots.removeAt(0)
        }
    }

    /** Cached scrollback lines + pane width for a pane, or null when never stored. */
    fun get(paneId: String): CachedSnapshot? = synchronized(lock) {
        slots.lastOrNull { it.paneId == paneId }?.let { CachedSnapshot(it.lines, it.paneCols) }
    }

    val size: Int get() = synchronized(lock) { slots.size }

    override fun resetForAccountChange() = synchronized(lock) { slots.clear() }

    private data class Slot(
        val paneId: String,
        val lines: List<LineBuffer.Entry>,
        val paneCols: Int?,
    )
}
