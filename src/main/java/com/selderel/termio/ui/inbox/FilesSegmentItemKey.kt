/*
 * Turns a per-notification key function into a lookup by list index; an index outside items
 * throws.
 */
package com.selderel.termio.ui.inbox

import com.selderel.termio.model.PlatformNotification

private class FilesSegmentItemKey(
    private val items: List<PlatformNotification>,
    private val key: (PlatformNotification) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
