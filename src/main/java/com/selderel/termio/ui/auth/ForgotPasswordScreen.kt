/*
 * Hosts the forgot-password flow. The screen keeps every field and flag in remembered MutableState
 * objects and passes them to ForgotPasswordBoxContent, whose result is drawn inside a
 * BoxWithConstraints. The emailSignIn flag chooses between the reset path and the emailed-code
 * sign-in path, and it decides both the confirm label and what the confirm action does. The three
 * action factories wrap sendPasswordReset, sendEmailCode and confirmReset as suspend lambdas.
 * CoroutineScope.submit runs one such lambda with a busy flag and error mapping.
 */
package com.selderel.termio.ui.auth

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import com.selderel.termio.R
import com.selderel.termio.store.AppState
import com.selderel.termio.ui.designsystem.GlassBackground
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.tapOutsideToClearFocus
import com.selderel.termio.ui.testTagId
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reset a forgotten password, or sign in with an emailed code. The state lives here and the body is
 * drawn by [ForgotPasswordBoxContent]; [onBack] returns to the sign-in screen.
 */
@Composable
fun ForgotPasswordScreen(
    appState: AppState,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This scope is tied to the composition, so a step still running when the screen leaves is
    // cancelled.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    // Every step starts at REQUEST, and the request actions receive stepState so they can advance
    // it.
    val step = remember { mutableStateOf(ResetStep.REQUEST) }
    // The states use plain remember, so entered values and the current step are lost if the
    // activity is recreated.
    val emailSignIn = remember { mutableStateOf(false) }
    val email = remember { mutableStateOf("") }
    val isSubmitting = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<AuthError?>(null) }
    val code = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    // The state objects themselves are passed, not their values, so code that reads them later
    // always sees the latest entry.
    val content = ForgotPasswordBoxContent(
        onBackToLogin = onBack,
        scope = scope,
        appState = appState,
        context = context,
        stepState = step,
        emailSignInState = emailSignIn,
        emailState = email,
        isSubmittingState = isSubmitting,
        noticeState = notice,
        errorState = error,
        codeState = code,
        passwordState = password,
        confirmState = confirm,
    )

    // System back goes to onBack, the same exit as the back-to-sign-in button.
    BackHandler(onBack = onBack)
    GlassBackground {
        BoxWithConstraints(
            modifier = modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = TermioSpacing.xl)
                .tapOutsideToClearFocus(focusManager)
                .testTagId("forgot-password-screen"),
        ) {
            // The content function is invoked with the BoxWithConstraints scope, so it can size
            // itself from the available width and height.
            content(this)
        }
    }
}

/**
 * Runs one forgot-password step at a time: clears the old error, shows loading while [action]
 * runs, and turns a failure into inline error copy.
 */
internal fun CoroutineScope.submit(
    isSubmittingState: MutableState<Boolean>,
    errorState: MutableState<AuthError?>,
    action: suspend () -> Unit,
) {
    // If a step is already running, the call returns without launching, so a double tap sends only
    // one request. The flag is set synchronously before launch, which closes that gap.
    if (isSubmittingState.value) return
    isSubmittingState.value = true
    // Clearing the error before the new attempt stops an old failure from showing while the retry
    // runs.
    errorState.value = null
    launch {
        try {
            action()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that leaving the screen stops the coroutine quietly
            // instead of showing an error; the finally block still runs.
            throw e
        } catch (e: Throwable) {
            // Every other failure, including Errors, is turned into inline copy through
            // passwordResetErrorCopy instead of reaching the scope.
            errorState.value = passwordResetErrorCopy(e)
        } finally {
            // The flag is cleared on success, failure and cancellation alike, so the form never
            // stays stuck in loading.
            isSubmittingState.value = false
        }
    }
}

/** Requests a password-reset code for the entered email, then moves to the confirm step. */
internal fun forgotPasswordRequestAction(
    appState: AppState,
    context: Context,
    emailState: MutableState<String>,
    noticeState: MutableState<String?>,
    stepState: MutableState<ResetStep>,
): suspend () -> Unit = {
    sendPasswordReset(appState, context, emailState, noticeState, stepState)
}

/** Requests an emailed sign-in code, then moves to the confirm step on the email-code path. */
internal fun forgotPasswordEmailCodeAction(
    appState: AppState,
    context: Context,
    emailState: MutableState<String>,
    emailSignInState: MutableState<Boolean>,
    noticeState: MutableState<String?>,
    stepState: MutableState<ResetStep>,
): suspend () -> Unit = {
    sendEmailCode(appState, context, emailState, emailSignInState, noticeState, stepState)
}

/** Confirms the code: signs in with it, or sets the new password and returns to sign-in. */
internal fun forgotPasswordConfirmAction(
    appState: AppState,
    onBackToLogin: () -> Unit,
    emailSignInState: MutableState<Boolean>,
    emailState: MutableState<String>,
    codeState: MutableState<String>,
    passwordState: MutableState<String>,
    confirmState: MutableState<String>,
    noticeState: MutableState<String?>,
): suspend () -> Unit = {
    confirmReset(
        appState,
        onBackToLogin,
        emailSignInState,
        emailState,
        codeState,
        passwordState,
        confirmState,
        noticeState,
    )
}

internal val backButtonLabel: String
    @Composable get() = stringResource(R.string.auth_back_sign_in)

internal val requestButtonLabel: String
    @Composable get() = stringResource(R.string.auth_send_reset)

internal val emailCodeButtonLabel: String
    @Composable get() = stringResource(R.string.auth_email_me_sign_in_code)

/** Sign-in label on the email-code path, set-password label on the reset path. */
@Composable
internal fun ForgotPasswordConfirmLabel(emailSignInState: MutableState<Boolean>): String =
    if (emailSignInState.value) {
        // Reading emailSignInState.value here means the label switches as soon as the flow moves
        // onto the email-code path.
        stringResource(R.string.auth_sign_in_arrow)
    } else {
        stringResource(R.string.auth_set_new_password)
    }
