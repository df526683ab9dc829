/*
 * Phases of device recovery that the request, confirm and complete helpers write into shared
 * state.
 */
package com.selderel.termio.ui.deviceapproval

internal sealed interface RecoveryState {
  data object READY : RecoveryState

  data object REQUESTING : RecoveryState

  data object CODE_SENT : RecoveryState

  data object CONFIRMING : RecoveryState

  /**
   * readyAt is the Long that the confirm callback returned.
   */
  data class HOLD(val readyAt: Long) : RecoveryState

  data object COMPLETING : RecoveryState

  data object COMPLETED : RecoveryState

  data object ERROR : RecoveryState
}
