package com.selderel.termio.model

/**
 * Pure policy holder for "keep / scroll / clear sticky anchor" on a
 * pane-list rebuild.
 *
 * The decision is keyed by the **stable id of the anchored row**, never by a
 * positional index, so the caller gets the row's index on the new list.
 *
 * Inputs:
 *   - [paneIds]          — ids of the freshly-rebuilt list, in display order.
 *   - [lastOpenedPaneId] — id of the anchored row, or null for no anchor.
 *   - [existsElsewhere]  — the id is still known but not in the visible list.
 *   - [firstVisibleIndex] / [lastVisibleIndex] — current viewport.
 *
 * Branches:
 *   - [Action.None] — no anchor, or anchor in the list and visible.
 *   - [Action.ScrollTo] — anchor in the list but off-screen: scroll to its
 *     recomputed index.
 *   - [Action.Clear] — list loaded and anchor missing and not known elsewhere.
 *   - [Action.SoftKeep] — list not loaded yet, or anchor only filtered out.
 */
object PaneListAnchor {
    sealed interface Action {
        data object None : Action

        /** Scroll to this freshly-recomputed index of the anchored id in the new list. */
        data class ScrollTo(
            val index: Int,
        ) : Action

        data object SoftKeep : Action

        data object Clear : Action
    }

    fun decide(
        hasLoaded: Boolean,
        paneIds: List<String>,
        lastOpenedPaneId: String?,
        existsElsewhere: Boolean,
        firstVisibleIndex: Int,
        lastVisibleIndex: Int,
    ): Action {
        // With no anchor the result is None whether or not the list has loaded.
        if (lastOpenedPaneId == null) return Action.None
        // Keyed lookup: recompute where this row lives NOW by stable id.
        val index = paneIds.indexOf(lastOpenedPaneId)
        // hasLoaded is checked before existsElsewhere so an unloaded list never produces Clear.
        if (index < 0) {
            // Not loaded yet: nothing to check against, keep the anchor.
            if (!hasLoaded) return Action.SoftKeep
            // Row is only filtered out of the visible list: keep the anchor.
            if (existsElsewhere) return Action.SoftKeep
            // Anchor truly gone — informed clear.
            return Action.Clear
        }
        // The range is inclusive. If the viewport reports first > last, the range is empty and the
        // result is always ScrollTo.
        val visible = index in firstVisibleIndex..lastVisibleIndex
        return if (visible) Action.None else Action.ScrollTo(index)
    }
}
