/*
 * Maps a list index to its item's content type through the wrapped function.
 */
package com.selderel.termio.ui.inbox

internal class ContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
