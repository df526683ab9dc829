/*
 * Draws a two-step password-reset form, and the step shown is chosen by stepState. In REQUEST it
 * asks for an email and offers two ways to get a code: a reset code or an email sign-in code. In
 * CONFIRM it takes a six-digit code and new-password fields. Every form value lives in a
 * MutableState holder passed in by the caller, so the caller keeps the values across
 * recompositions and the action builders can change them, for example to move stepState or set a
 * notice. Each button passes its action to scope.submit along with isSubmittingState and
 * errorState, and those same two holders drive the buttons' loading flag and the inline error
 * below the form.
 */
package com.selderel.termio.ui.auth

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import com.selderel.termio.R
import com.selderel.termio.store.AppState
import com.selderel.termio.ui.designsystem.TermioButton
import com.selderel.termio.ui.designsystem.TermioButtonRole
import com.selderel.termio.ui.designsystem.TermioField
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.testTagId
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own. The constructor holders are the screen's whole model, and the action
 * builders receive the same instances, so a write in an action shows up on the next recomposition.
 */
internal class ForgotPasswordBoxContent(
    private val onBackToLogin: () -> Unit,
    private val scope: CoroutineScope,
    private val appState: AppState,
    private val context: Context,
    private val stepState: MutableState<ResetStep>,
    private val emailSignInState: MutableState<Boolean>,
    private val emailState: MutableState<String>,
    private val isSubmittingState: MutableState<Boolean>,
    private val noticeState: MutableState<String?>,
    private val errorState: MutableState<AuthError?>,
    private val codeState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val confirmState: MutableState<String>,
) {
    /**
     * Needs the enclosing BoxWithConstraints scope only for its maxHeight, which sizes the column
     * against the space left above the keyboard.
     */
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        val density = LocalDensity.current
        // WindowInsets.ime reports the keyboard height in pixels, and toDp turns it into the same
        // unit as maxHeight. The value is zero while the keyboard is closed.
        val imeBottom = with(density) { WindowInsets.ime.getBottom(this).toDp() }
        val maxHeight = boxScope.maxHeight
        // The minimum height is the visible area above the keyboard. With maxHeight 700dp and a
        // 300dp keyboard, the minimum is 400dp, and Arrangement.Center centres the form in it.
        // When the keyboard is taller than the box, the difference goes negative and is raised to
        // TermioSpacing.xs. verticalScroll lets taller content scroll instead of being clipped.
        Column(
            modifier = Modifier.fillMaxWidth().heightIn(min = (maxHeight - imeBottom).coerceAtLeast(TermioSpacing.xs)).verticalScroll(rememberScrollState()).padding(vertical = TermioSpacing.xl),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TermioButton(
                onClick = onBackToLogin,
                role = TermioButtonRole.GHOST,
                content = { Text(backButtonLabel) },
                modifier = Modifier.align(Alignment.Start).testTagId("forgot-back"),
            )
            Spacer(Modifier.height(TermioSpacing.xl))
            Text(
                text = stringResource(R.string.auth_reset_password),
                style = TermioType.headingMd.copy(color = TermioTokens.fgPrimary()),
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(TermioSpacing.sm))
            Text(
                text = when {
                    // REQUEST is tested first, so emailSignInState changes this guidance text only
                    // on the CONFIRM step.
                    stepState.value == ResetStep.REQUEST -> stringResource(R.string.auth_reset_passwordless_guidance)
                    emailSignInState.value -> stringResource(R.string.auth_enter_email_sign_in_code)
                    else -> stringResource(R.string.auth_enter_reset_code)
                },
                style = TermioType.bodySm.copy(color = TermioTokens.fgSecondary()),
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(TermioSpacing.xl))
            when (stepState.value) {
                ResetStep.REQUEST -> {
                    TermioField(
                        value = emailState.value,
                        onValueChange = { emailState.value = it },
                        placeholder = stringResource(R.string.field_email),
                        modifier = Modifier.fillMaxWidth().testTagId("forgot-email"),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    )
                    Spacer(Modifier.height(TermioSpacing.md))
                    // The action is built inside the lambda, so each click calls
                    // forgotPasswordRequestAction afresh with the current holders rather than
                    // reusing one made at composition.
                    val requestAction = {
                        scope.submit(
                            isSubmittingState = isSubmittingState,
                            errorState = errorState,
                            action = forgotPasswordRequestAction(
                                appState = appState,
                                context = context,
                                emailState = emailState,
                                noticeState = noticeState,
                                stepState = stepState,
                            ),
                        )
                    }
                    // Enablement checks the trimmed email against EMAIL_REGEX, while emailState
                    // itself keeps any surrounding spaces the user typed.
                    TermioButton(
                        onClick = requestAction,
                        content = { Text(requestButtonLabel) },
                        modifier = Modifier.fillMaxWidth().testTagId("forgot-request"),
                        loading = isSubmittingState.value,
                        disabled = !EMAIL_REGEX.matches(emailState.value.trim()),
                    )
                    Spacer(Modifier.height(TermioSpacing.md))
                    // This differs from the reset request in that it also hands over
                    // emailSignInState. That flag later switches the guidance text, the password
                    // rules and the confirm label.
                    val emailCodeAction = {
                        scope.submit(
                            isSubmittingState = isSubmittingState,
                            errorState = errorState,
                            action = forgotPasswordEmailCodeAction(
                                appState = appState,
                                context = context,
                                emailState = emailState,
                                emailSignInState = emailSignInState,
                                noticeState = noticeState,
                                stepState = stepState,
                            ),
                        )
                    }
                    // Both request buttons read the same isSubmittingState, so a submit from
                    // either one shows loading on both.
                    TermioButton(
                        onClick = emailCodeAction,
                        role = TermioButtonRole.SECONDARY,
                        content = { Text(emailCodeButtonLabel) },
                        modifier = Modifier.fillMaxWidth().testTagId("email-code-request"),
                        loading = isSubmittingState.value,
                        disabled = !EMAIL_REGEX.matches(emailState.value.trim()),
                    )
                }
                ResetStep.CONFIRM -> {
                    TermioField(
                        value = codeState.value,
                        onValueChange = { codeState.value = it.filter(Char::isDigit).take(6) },
                        placeholder = stringResource(R.string.field_code_6),
                        modifier = Modifier.fillMaxWidth().testTagId("forgot-code"),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                    Spacer(Modifier.height(TermioSpacing.md))
                    // In the email sign-in flow a caption marks the password as optional, and
                    // these password fields carry no test tags.
                    if (emailSignInState.value) {
                        Text(
                            text = stringResource(R.string.auth_password_optional_after_email_code),
                            style = TermioType.caption.copy(color = TermioTokens.fgSecondary()),
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(TermioSpacing.md))
                        TermioField(
                            value = passwordState.value,
                            onValueChange = { passwordState.value = it },
                            placeholder = stringResource(R.string.field_new_password),
                            modifier = Modifier.fillMaxWidth(),
                            isPassword = true,
                        )
                        Spacer(Modifier.height(TermioSpacing.md))
                        TermioField(
                            value = confirmState.value,
                            onValueChange = { confirmState.value = it },
                            placeholder = stringResource(R.string.field_confirm_password),
                            modifier = Modifier.fillMaxWidth(),
                            isPassword = true,
                        )
                        Spacer(Modifier.height(TermioSpacing.lg))
                    }
                    // In the reset flow the same two password fields appear without the caption,
                    // and the new-password field is tagged "forgot-password".
                    if (!emailSignInState.value) {
                        TermioField(
                            value = passwordState.value,
                            onValueChange = { passwordState.value = it },
                            placeholder = stringResource(R.string.field_new_password),
                            modifier = Modifier.fillMaxWidth().testTagId("forgot-password"),
                            isPassword = true,
                        )
                        Spacer(Modifier.height(TermioSpacing.md))
                        TermioField(
                            value = confirmState.value,
                            onValueChange = { confirmState.value = it },
                            placeholder = stringResource(R.string.field_confirm_password),
                            modifier = Modifier.fillMaxWidth(),
                            isPassword = true,
                        )
                        Spacer(Modifier.height(TermioSpacing.lg))
                    }
                    // The new password is optional after an email code and required otherwise.
                    val confirmDisabled = codeState.value.length != 6 ||
                        (passwordState.value.isNotBlank() &&
                            (passwordState.value.length < 8 || passwordState.value != confirmState.value)) ||
                        (!emailSignInState.value &&
                            (passwordState.value.length < 8 || passwordState.value != confirmState.value))
                    // Unlike the two request actions, this one gets onBackToLogin and every field
                    // holder but neither context nor stepState.
                    val confirmAction = {
                        scope.submit(
                            isSubmittingState = isSubmittingState,
                            errorState = errorState,
                            action = forgotPasswordConfirmAction(
                                appState = appState,
                                onBackToLogin = onBackToLogin,
                                emailSignInState = emailSignInState,
                                emailState = emailState,
                                codeState = codeState,
                                passwordState = passwordState,
                                confirmState = confirmState,
                                noticeState = noticeState,
                            ),
                        )
                    }
                    // Tracing confirmDisabled with code "123456": in the sign-in flow a blank
                    // password enables the button, "abc" disables it because it is shorter than 8,
                    // and "abcdefgh" with a matching confirm enables it. In the reset flow a blank
                    // password has length 0, which is below 8, so the button stays disabled. Any
                    // code shorter than six digits disables it in both flows.
                    TermioButton(
                        onClick = confirmAction,
                        content = { Text(ForgotPasswordConfirmLabel(emailSignInState)) },
                        modifier = Modifier.fillMaxWidth().testTagId("forgot-confirm"),
                        loading = isSubmittingState.value,
                        disabled = confirmDisabled,
                    )
                }
            }
            // Error and notice are read separately, so both can show at once, with the error
            // placed above the notice.
            errorState.value?.let { InlineError(it) }
            // The spacer sits inside the let, so the gap appears only when a notice is present and
            // takes no space otherwise.
            noticeState.value?.let {
                Spacer(Modifier.height(TermioSpacing.md))
                Text(
                    text = it,
                    style = TermioType.caption.copy(color = TermioTokens.fgSecondary()),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.testTagId("forgot-notice"),
                )
            }
        }
    }
}
