package com.selderel.termio.ui.auth

import androidx.compose.runtime.MutableState
import com.selderel.termio.store.AppState
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

suspend fun confirmReset(
  appState: AppState,
  onBackToLogin: () -> Unit,
  emailSignIn: MutableState<Boolean>,
  email: MutableState<String>,
  code: MutableState<String>,
  password: MutableState<String>,
  confirm: MutableState<String>,
  notice: MutableState<String?>,
) {
  // emailSignIn, set by sendEmailCode, selects code sign-in; otherwise the code confirms a
  // password reset, then returns to login.
  if (!emailSignIn.value) {
    appState.confirmPasswordReset(
      email.value,
      code.value,
      password.value,
      confirm.value,
    )
    notice.value = "Password updated — sign in with your new password."
    onBackToLogin()
  } else {
    // Signing in leaves this screen and cancels its scope: the sign-in and the optional new
    // password run to their end regardless.
    withContext(NonCancellable) {
      appState.loginWithEmailCode(email.value, code.value)
      // Optionally set a new password after signing in with the emailed code
      if (password.value.isNotBlank()) {
        appState.setPassword(password.value, confirm.value)
      }
    }
    notice.value = "Signed in."
  }
}
