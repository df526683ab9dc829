package com.selderel.termio.ui.crews

/** Maps an index to the content type of the item at that index, for [items]. */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
