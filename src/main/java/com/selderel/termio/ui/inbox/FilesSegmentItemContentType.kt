/*
 * Turns a per-notification content-type function into a lookup by list index; an index outside
 * items throws.
 */
package com.selderel.termio.ui.inbox

import com.selderel.termio.model.PlatformNotification

private class FilesSegmentItemContentType(
    private val items: List<PlatformNotification>,
    private val contentType: (PlatformNotification) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
