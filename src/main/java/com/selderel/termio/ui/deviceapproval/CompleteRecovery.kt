/*
 * Runs the completion callback while the shared state shows COMPLETING, then records COMPLETED or
 * ERROR.
 */
package com.selderel.termio.ui.deviceapproval

import androidx.compose.runtime.MutableState

private suspend fun completeRecovery(
  recoveryState: MutableState<RecoveryState>,
  onCompleteRecovery: suspend () -> Unit,
) {
  recoveryState.value = RecoveryState.COMPLETING
  try {
    onCompleteRecovery()
    // Reached only if the callback returned without throwing.
    recoveryState.value = RecoveryState.COMPLETED
  } catch (error: Throwable) {
    recoveryState.value = RecoveryState.ERROR
  }
}
