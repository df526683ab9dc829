/*
 * Suspends until pairMacContentGenerate returns, so any exception it throws reaches this
 * function's caller unchanged.
 */
package com.selderel.termio.ui.pairing

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.selderel.termio.ui.subscription.PaywallPresenter

/**
 * Coroutine body of the pairing screen's token-generation actions: hands the
 * screen state to [pairMacContentGenerate].
 */
internal suspend fun pairMacGenerate(
    generating: MutableState<Boolean>,
    error: MutableState<String?>,
    info: MutableState<String?>,
    copied: MutableState<Boolean>,
    pollStatus: MutableState<String>,
    cancelled: MutableState<Boolean>,
    generateToken: suspend () -> PairToken,
    token: MutableState<PairToken?>,
    nowMs: MutableLongState,
    paywall: PaywallPresenter,
) {
    // Arguments go in the callee's parameter order, and three Boolean states and two String?
    // states could be swapped without a compile error.
    pairMacContentGenerate(
        generating,
        error,
        info,
        copied,
        pollStatus,
        cancelled,
        generateToken,
        token,
        nowMs,
        paywall,
    )
}
