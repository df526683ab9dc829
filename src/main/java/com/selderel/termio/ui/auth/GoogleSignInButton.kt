/*
 * Draws a primary-role TermioButton labelled "Sign in with Google" that is disabled while enabled
 * is false and passes clicks to onClick, adding the "login-google-signin" test tag to the caller's
 * modifier.
 */
package com.selderel.termio.ui.auth

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.selderel.termio.ui.designsystem.TermioButton
import com.selderel.termio.ui.designsystem.TermioButtonRole
import com.selderel.termio.ui.testTagId

/**
 * Primary-role button that starts Google sign-in.
 */
@Composable
fun GoogleSignInButton(
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    TermioButton(
        role = TermioButtonRole.PRIMARY,
        disabled = !enabled,
        onClick = onClick,
        modifier = modifier.testTagId("login-google-signin"),
    ) {
        Text("Sign in with Google")
    }
}
