package com.selderel.termio.ui.panes

// Default content type for grid items: no content type for any item.
@Suppress("UNUSED_PARAMETER")
private object PaneGroupHeaderNoItem : (Any?) -> Nothing? {
    /**
     * The argument is ignored, which is why the unused-parameter warning is suppressed.
     */
    override fun invoke(item: Any?): Nothing? = null
}
