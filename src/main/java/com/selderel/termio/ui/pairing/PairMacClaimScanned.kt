package com.selderel.termio.ui.pairing

import androidx.compose.runtime.MutableState
import com.selderel.termio.ui.subscription.PaywallPresenter

/**
 * Claims a scanned pairing token via [claimQrToken]. An already-paired Mac is
 * reported in [info]; a failure goes to the paywall first and otherwise to [error].
 */
internal suspend fun pairMacClaimScanned(
    claimQrToken: suspend (String) -> Result<Boolean>,
    scannedToken: String,
    qrClaiming: MutableState<Boolean>,
    error: MutableState<String?>,
    info: MutableState<String?>,
    paywall: PaywallPresenter,
) {
    // The flag is raised and both messages cleared before the suspend call, so stale text never
    // shows during a claim.
    qrClaiming.value = true
    error.value = null
    info.value = null
    // A failure reaches error only when presentIfNeeded returns false.
    claimQrToken(scannedToken)
        .onSuccess { alreadyPaired ->
            if (alreadyPaired) {
                info.value = "This Mac was already paired — you're connected."
            }
        }
        .onFailure { ex ->
            if (!paywall.presentIfNeeded(ex)) error.value = pairClaimErrorCopy(ex)
        }
    qrClaiming.value = false
}
