/*
 * Maps the bootstrap phase and the pairing flags to the root screen.
 */
@file:JvmName("AppRootGateKt")

package com.selderel.termio.ui

import com.selderel.termio.store.BootstrapStore

fun resolveAppRootGate(
    phase: BootstrapStore.Phase,
    hasPairedDaemon: Boolean,
    justCompletedPairing: Boolean,
): AppRootGate =
    when {
        phase == BootstrapStore.Phase.LOADING -> AppRootGate.SPLASH
        phase == BootstrapStore.Phase.FAILED -> AppRootGate.BOOTSTRAP_ERROR
        // Checked after the phase but before hasPairedDaemon, so a pairing that has just finished
        // shows its success screen even once a daemon is paired.
        justCompletedPairing -> AppRootGate.PAIR_SUCCESS
        hasPairedDaemon -> AppRootGate.MAIN
        else -> AppRootGate.NEVER_PAIRED
    }
