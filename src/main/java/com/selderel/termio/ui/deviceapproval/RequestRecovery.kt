/*
 * Runs the request callback while the shared state shows REQUESTING, moving to CODE_SENT on
 * success or ERROR on any throw.
 */
package com.selderel.termio.ui.deviceapproval

import androidx.compose.runtime.MutableState

private suspend fun requestRecovery(
  recoveryState: MutableState<RecoveryState>,
  onRequestRecovery: suspend () -> Unit,
) {
  recoveryState.value = RecoveryState.REQUESTING
  try {
    onRequestRecovery()
    recoveryState.value = RecoveryState.CODE_SENT
  } catch (error: Throwable) {
    recoveryState.value = RecoveryState.ERROR
  }
}
