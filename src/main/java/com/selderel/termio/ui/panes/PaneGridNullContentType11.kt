package com.selderel.termio.ui.panes

// Default content type: every item shares the null type.
internal object PaneGridNullContentType11 : (kotlin.Any?) -> kotlin.Nothing? {
    /**
     * The argument is ignored, and Nothing? lets this fit any item type.
     */
    override fun invoke(item: kotlin.Any?) = null
}
