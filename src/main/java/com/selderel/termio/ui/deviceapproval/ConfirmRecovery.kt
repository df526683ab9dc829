/*
 * Sends the entered recovery code through the callback and turns the returned readyAt into a HOLD
 * state.
 */
package com.selderel.termio.ui.deviceapproval

import androidx.compose.runtime.MutableState

private suspend fun confirmRecovery(
  recoveryState: MutableState<RecoveryState>,
  onConfirmRecovery: suspend (code: String) -> Long,
  recoveryCode: MutableState<String>,
) {
  recoveryState.value = RecoveryState.CONFIRMING
  try {
    val code = recoveryCode.value
    val readyAt = onConfirmRecovery(code)
    recoveryState.value = RecoveryState.HOLD(readyAt)
  } catch (error: Throwable) {
    // ERROR carries no detail, so the thrown error is dropped here.
    recoveryState.value = RecoveryState.ERROR
  }
}
