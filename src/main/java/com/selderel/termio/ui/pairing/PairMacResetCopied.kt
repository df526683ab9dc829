package com.selderel.termio.ui.pairing

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Clears the transient "Copied" state after two seconds so the copy
 * button's label goes back to "Copy".
 */
internal suspend fun pairMacResetCopied(copied: MutableState<Boolean>) {
    // If the coroutine is cancelled during the delay, copied stays true.
    delay(2_000L)
    copied.value = false
}
