/*
 * Turns a grid index into the content type the supplied lambda gives for that list entry.
 */
package com.selderel.termio.ui.panes

import com.selderel.termio.model.PaneEntry

internal class PaneGridContentType14(
    private val contentType: (PaneEntry) -> Any?,
    private val items: List<PaneEntry>,
) : (kotlin.Int) -> kotlin.Any? {
    override fun invoke(index: kotlin.Int): kotlin.Any? = contentType(items[index])
}
