package com.selderel.termio.ui.terminal

import com.selderel.termio.network.RelayError

/**
 * Lifecycle state of a real terminal session.
 */
sealed interface RealTermState {
    data object Connecting : RealTermState

    /** Carries the relay's paywall-required error body. */
    data class PaywallRequired(val body: RelayError.PaywallRequired) : RealTermState

    data class Failed(val message: String) : RealTermState

    /**
     * attempt is carried unchanged; this type sets no start value or bound.
     */
    data class Reconnecting(val attempt: Int) : RealTermState

    /**
     * cols and rows are stored as given; no range is enforced here.
     */
    data class Ready(val cols: Int, val rows: Int, val mode: String) : RealTermState

    data class Ended(val reason: String) : RealTermState
}
