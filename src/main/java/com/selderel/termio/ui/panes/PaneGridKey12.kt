/*
 * Turns a grid index into the key the supplied lambda computes for that list entry.
 */
package com.selderel.termio.ui.panes

import com.selderel.termio.model.PaneEntry

internal class PaneGridKey12(
    private val key: (PaneEntry) -> Any,
    private val items: List<PaneEntry>,
) : (kotlin.Int) -> kotlin.Any {
    override fun invoke(index: kotlin.Int): kotlin.Any = key(items[index])
}
