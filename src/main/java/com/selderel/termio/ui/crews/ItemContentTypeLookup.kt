/*
 * Maps a list index to that item's content type.
 */
package com.selderel.termio.ui.crews

class ItemContentTypeLookup(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  /**
   * The index must be within items.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
