/*
 * Requests a password reset for the entered email, shows a notice and moves to the confirm step.
 */
package com.selderel.termio.ui.auth

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selderel.termio.R
import com.selderel.termio.store.AppState

internal suspend fun sendPasswordReset(
  appState: AppState,
  context: Context,
  email: MutableState<String>,
  notice: MutableState<String?>,
  step: MutableState<ResetStep>,
) {
  // If this call throws, notice and step stay unchanged.
  appState.requestPasswordReset(email.value)
  notice.value = context.getString(R.string.auth_reset_request_notice)
  step.value = ResetStep.CONFIRM
}
