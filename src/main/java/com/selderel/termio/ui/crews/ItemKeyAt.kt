package com.selderel.termio.ui.crews

/** Maps an index to the key of the item at that index, for [items]. */
class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
