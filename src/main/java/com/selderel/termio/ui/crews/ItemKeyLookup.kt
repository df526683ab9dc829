/*
 * Maps a list index to that item's key.
 */
package com.selderel.termio.ui.crews

class ItemKeyLookup(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = key(items[index])
}
