/*
 * A sign-up form that keeps email, password and confirmation in remembered state and recomputes
 * validity flags on every recomposition to enable or disable the submit button. Submitting
 * launches the register call on the screen's coroutine scope. A thrown error becomes an inline
 * message, and the busy flag is cleared in a finally block. A footer builds annotated legal text
 * whose link ranges are computed from the builder's running length, and a ghost button hands
 * control back to the login screen through a callback.
 */
package com.selderel.termio.ui.auth

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import com.selderel.termio.R
import com.selderel.termio.store.AppState
import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.designsystem.GlassBackground
import com.selderel.termio.ui.designsystem.TermioButton
import com.selderel.termio.ui.designsystem.TermioButtonRole
import com.selderel.termio.ui.designsystem.TermioCard
import com.selderel.termio.ui.designsystem.TermioField
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.designsystem.tapOutsideToClearFocus
import kotlinx.coroutines.launch

// Loose shape check: something@something.something with no whitespace.
internal val EMAIL_REGEX = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

/**
 * Stateless toward its caller apart from the callbacks and URLs, and all form state lives in
 * `remember` slots. Registration goes through `appState`, and on success this screen sets nothing
 * further beyond clearing the busy flag.
 */
@Composable
fun RegisterScreen(
    appState: AppState,
    onBackToLogin: () -> Unit,
    termsUrl: String,
    privacyUrl: String,
    modifier: Modifier = Modifier,
) {
    // Coroutines launched here are tied to this composition and are cancelled when the screen
    // leaves it.
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<AuthError?>(null) }
    var isSubmitting by remember { mutableStateOf(false) }
    val emailValid = EMAIL_REGEX.matches(email.trim())
    val passwordsMatch = password == confirm
    val canSubmit = emailValid && password.length >= 8 && passwordsMatch
    val focusManager = LocalFocusManager.current

    // `clientValidate` reports the first input-shape problem the form can
    // see without a round-trip.
    fun clientValidate(): String? = when {
        // Checks run in this order, so an empty form reports the email problem first, even though
        // the password is also too short.
        !emailValid -> "Please enter a valid email address"
        password.length < 8 -> "Password must be at least 8 characters"
        !passwordsMatch -> "Passwords don't match"
        else -> null
    }

    fun submit() {
        // The busy check drops extra taps while a request is in flight, and the `canSubmit` check
        // drops taps on an incomplete form.
        if (isSubmitting || !canSubmit) return
        clientValidate()?.let {
            // `AuthError` is built from the client message with a null second argument.
            error = AuthError(it, null)
            return
        }
        // Set before launching so the button shows loading at once and any second tap returns at
        // the guard above.
        isSubmitting = true
        // Clears the message from the previous attempt so a stale error does not linger beside the
        // new request.
        error = null
        scope.launch {
            try {
                // Suspends until registration finishes, and any exception it throws lands in the
                // catch below.
                appState.registerPublic(email, password, confirm)
            } catch (e: Throwable) {
                // `registerErrorCopy` turns any throwable into the inline `AuthError` shown under
                // the button.
                error = registerErrorCopy(e)
            } finally {
                // Runs after both success and failure, so the button always leaves its loading
                // state when the call ends.
                isSubmitting = false
            }
        }
    }

    // Tap-anywhere-to-dismiss.
    GlassBackground {
        // The caller's modifier comes first, then focus clearing, scrolling and horizontal
        // padding.
        Column(
            modifier = modifier
                .fillMaxSize()
                .tapOutsideToClearFocus(focusManager)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = TermioSpacing.xl),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(TermioSpacing.xxl))
            Text(
                text = stringResource(R.string.auth_create_your_account),
                style = TermioType.headingMd.copy(color = TermioTokens.fgPrimary()),
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(TermioSpacing.sm))
            Text(
                text = stringResource(R.string.auth_signup_subtitle),
                style = TermioType.bodySm.copy(color = TermioTokens.fgSecondary()),
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(TermioSpacing.lg))

            TermioCard {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(TermioSpacing.lg),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The email keyboard type only changes the on-screen keyboard, and the regex
                    // still does the validation.
                    TermioField(
                        value = email,
                        onValueChange = { email = it },
                        placeholder = stringResource(R.string.field_email),
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTagId("register-email"),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    )
                    Spacer(Modifier.height(TermioSpacing.md))
                    TermioField(
                        value = password,
                        onValueChange = { password = it },
                        placeholder = stringResource(R.string.field_password),
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTagId("register-password"),
                        supportingText = "Minimum 8 characters",
                        isPassword = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    )
                    Spacer(Modifier.height(TermioSpacing.md))
                    // Live mismatch hint surfaces under the confirm field
                    // once the user has typed something.
                    val confirmError = if (confirm.isNotEmpty() && !passwordsMatch) {
                        "Passwords don't match"
                    } else null
                    // Shows the live mismatch hint, while the submit path enforces the same rule
                    // through `passwordsMatch`.
                    TermioField(
                        value = confirm,
                        onValueChange = { confirm = it },
                        placeholder = stringResource(R.string.field_confirm_password),
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTagId("register-confirm-password"),
                        errorText = confirmError,
                        isPassword = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    )
                    Spacer(Modifier.height(TermioSpacing.lg))
                    // Disabled until all three checks pass, and it shows a spinner while
                    // `isSubmitting` is true.
                    TermioButton(
                        onClick = { submit() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTagId("register-submit"),
                        loading = isSubmitting,
                        disabled = !canSubmit,
                    ) {
                        Text(text = stringResource(R.string.auth_create_account))
                    }
                    // Inline error from the last submit attempt.
                    error?.let { InlineError(it) }
                }
            }
            Spacer(Modifier.height(TermioSpacing.lg))
            // Legal notice with clickable links to the terms and the
            // privacy policy.
            AgreementNotice(
                termsUrl = termsUrl,
                privacyUrl = privacyUrl,
            )
            // Separates the legal notice from the way back to sign-in.
            Spacer(Modifier.height(TermioSpacing.lg))
            // A ghost button that goes back to the sign-in screen.
            TermioButton(
                role = TermioButtonRole.GHOST,
                onClick = onBackToLogin,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTagId("register-signin-link"),
            ) {
                Text(text = "Already have an account? Sign in")
            }
            Spacer(Modifier.height(TermioSpacing.xxl))
        }
    }
}

/**
 * Renders one centred caption in which only the two document names are clickable links, coloured
 * with the accent token.
 */
@Composable
private fun AgreementNotice(
    termsUrl: String,
    privacyUrl: String,
) {
    // Both colours are read once and captured by the builder below for the plain spans and the
    // link styles.
    val fgMuted = TermioTokens.fgMuted()
    val accent = TermioTokens.accent()
    val annotated = buildAnnotatedString {
        withStyle(SpanStyle(color = fgMuted)) {
            append("By creating an account you agree to our ")
        }
        // `length` is the builder's size before the link text is appended, so the range covers
        // exactly the next 12 characters. The prefix is 40 characters, so "Terms of Use" spans 40
        // until 52.
        addLink(
            LinkAnnotation.Url(
                url = termsUrl,
                styles = TextLinkStyles(SpanStyle(color = accent)),
            ),
            length,
            length + 12,
        )
        // Must stay exactly 12 characters long to match the range above, or the link would cover
        // the wrong text.
        append("Terms of Use")
        // The separator is 3 characters, which moves the builder length from 52 to 55.
        withStyle(SpanStyle(color = fgMuted)) { append(" · ") }
        // Same pattern as the first link: the range runs from 55 to 69, covering the 14 characters
        // of "Privacy Policy".
        addLink(
            LinkAnnotation.Url(
                url = privacyUrl,
                styles = TextLinkStyles(SpanStyle(color = accent)),
            ),
            length,
            length + 14,
        )
        // Its length must equal the 14 used in the range above.
        append("Privacy Policy")
    }
    // A `LinkAnnotation.Url` inside `Text` opens its URL through the platform URI handler when
    // tapped, so no click handler is needed here.
    Text(
        text = annotated,
        style = TermioType.caption.copy(textAlign = TextAlign.Center),
        modifier = Modifier.fillMaxWidth(),
    )
}
