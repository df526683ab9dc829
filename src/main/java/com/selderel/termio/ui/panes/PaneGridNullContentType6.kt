package com.selderel.termio.ui.panes

// Default content type: every item shares the null type.
internal object PaneGridNullContentType6 : (kotlin.Any?) -> kotlin.Nothing? {
    /**
     * The Nothing? return type lets this object fill in for any item-to-content-type function.
     */
    override fun invoke(item: kotlin.Any?) = null
}
