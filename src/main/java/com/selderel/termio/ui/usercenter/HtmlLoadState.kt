package com.selderel.termio.ui.usercenter

/**
 * Loading state for an HTML page shown in a WebView.
 */
sealed interface HtmlLoadState {

    /** Initial state: the HTML is being prepared. */
    data object Loading : HtmlLoadState

    /** The HTML is ready and the WebView body should be loaded. */
    data object Loaded : HtmlLoadState

    /**
     * Loading the HTML failed.
     *
     * @property message Human-readable description shown to the user.
     * @property missingLocally Whether the HTML is missing locally.
     */
    data class Failed(val message: String, val missingLocally: Boolean) : HtmlLoadState
}
