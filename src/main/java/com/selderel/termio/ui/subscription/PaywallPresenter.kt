package com.selderel.termio.ui.subscription

import androidx.compose.runtime.staticCompositionLocalOf

internal fun interface PaywallPresenter {
    /** Returns true when the exception was recognized and consumed. */
    fun presentIfNeeded(error: Throwable): Boolean
}

/** Default presenter that never shows a paywall. */
internal val LocalPaywallPresenter = staticCompositionLocalOf {
    // Returns false for every error, so nothing is ever consumed.
    PaywallPresenter { false }
}
