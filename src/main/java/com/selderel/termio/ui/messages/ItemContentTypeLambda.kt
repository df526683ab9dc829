/*
 * Maps a list index to a content type by applying contentType to that item.
 */
package com.selderel.termio.ui.messages

/** 同 ItemKeyLambda 思路 */
class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
