/*
 * Packs the pairing screen's scope and state holders into an object usable as a plain no-argument
 * callback, and each call forwards the same eleven captured values to pairMacLambda3.
 */
package com.selderel.termio.ui.pairing

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.selderel.termio.ui.subscription.PaywallPresenter
import kotlinx.coroutines.CoroutineScope

/**
 * Stores references to the state objects, not snapshots, so pairMacLambda3 always works on the
 * screen's current state.
 */
class PairMacScreenLambda3(
    private val scope: CoroutineScope,
    private val generating: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val info: MutableState<String?>,
    private val copied: MutableState<Boolean>,
    private val pollStatus: MutableState<String>,
    private val cancelled: MutableState<Boolean>,
    private val generateToken: suspend () -> PairToken,
    private val token: MutableState<PairToken?>,
    private val nowMs: MutableLongState,
    private val paywall: PaywallPresenter,
) : () -> Unit {
    /**
     * invoke cannot suspend, so scope is the only coroutine context pairMacLambda3 receives.
     */
    override operator fun invoke(): Unit = pairMacLambda3(
        scope,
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
