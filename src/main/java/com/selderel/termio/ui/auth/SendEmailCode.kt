/*
 * Requests an emailed code, then moves the flow to its confirm step with a notice.
 */
package com.selderel.termio.ui.auth

import android.content.Context
import androidx.compose.runtime.MutableState
import com.selderel.termio.R
import com.selderel.termio.store.AppState

internal suspend fun sendEmailCode(
  appState: AppState,
  context: Context,
  email: MutableState<String>,
  emailSignIn: MutableState<Boolean>,
  notice: MutableState<String?>,
  step: MutableState<ResetStep>,
) {
  appState.requestEmailCode(email.value)
  // Makes confirmReset sign in with the code instead of resetting the password.
  emailSignIn.value = true
  notice.value = context.getString(R.string.auth_email_code_request_notice)
  step.value = ResetStep.CONFIRM
}
