/*
 * Turns a per-entry content-type function into an index-based one by looking up items[index].
 */
package com.selderel.termio.ui.terminal

import com.selderel.termio.store.LineBuffer

internal class ItemContentTypeFunction(
    private val contentType: (LineBuffer.Entry) -> Any?,
    private val items: List<LineBuffer.Entry>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
