/*
 * Index-based key lookup that fetches items[index] and applies the per-entry key function.
 */
package com.selderel.termio.ui.terminal

import com.selderel.termio.store.LineBuffer

internal class ItemKeyFunction(
    private val key: (LineBuffer.Entry) -> Any,
    private val items: List<LineBuffer.Entry>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
