/*
 * Draws a centered, scrollable error screen on the glass background with a title, a body text, a
 * Retry button and, optionally, a Sign out button. It holds no state of its own: the caller owns
 * the retry flag and both callbacks and passes them in on each recomposition. Test tags are set on
 * each element so UI tests can find them.
 */
package com.selderel.termio.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.selderel.termio.R
import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.designsystem.GlassBackground
import com.selderel.termio.ui.designsystem.TermioButton
import com.selderel.termio.ui.designsystem.TermioButtonRole
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType

/**
 * 后端不可达的界面。
 *
 * 渲染标题 + 正文（未传入时使用默认字符串资源），加上 Retry 按钮以及可选的 Sign out（ghost）按钮。
 */
@Composable
fun NetworkErrorScreen(
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    title: String? = null,
    body: String? = null,
    onSignOut: (() -> Unit)? = null,
    isRetrying: Boolean = false,
) {
    GlassBackground {
        // The caller's modifier comes first in the chain. Scrolling is applied before the side
        // padding, so on short screens the content scrolls instead of being clipped.
        // Arrangement.Center only has a visible effect when the content fits.
        Column(
            modifier = modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = TermioSpacing.screenGutter),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Only null falls back to the default resource; any non-null string passed in is shown
            // as it is.
            Text(
                text = title ?: stringResource(R.string.auth_network_error_title),
                style = TermioType.headingMd.copy(color = TermioTokens.fgPrimary()),
                textAlign = TextAlign.Center,
                modifier = Modifier.testTagId("network-error-title"),
            )
            Spacer(Modifier.height(TermioSpacing.sm))
            Text(
                text = body ?: stringResource(R.string.auth_network_error_body),
                style = TermioType.bodySm.copy(color = TermioTokens.fgSecondary()),
                textAlign = TextAlign.Center,
                modifier = Modifier.testTagId("network-error-body"),
            )
            Spacer(Modifier.height(TermioSpacing.lg))
            // Both loading and disabled follow isRetrying, so the button is marked disabled for as
            // long as it shows loading.
            TermioButton(
                onClick = onRetry,
                modifier = Modifier.testTagId("network-error-retry"),
                loading = isRetrying,
                disabled = isRetrying,
                fullWidth = true,
            ) {
                Text(stringResource(R.string.auth_network_error_retry))
            }
            // The spacer and the button are both left out when no callback is given, so no gap is
            // left below Retry.
            if (onSignOut != null) {
                Spacer(Modifier.height(TermioSpacing.sm))
                // The GHOST role sets this button apart from Retry. Unlike Retry, it does not
                // depend on isRetrying.
                TermioButton(
                    onClick = onSignOut,
                    role = TermioButtonRole.GHOST,
                    modifier = Modifier.testTagId("network-error-sign-out"),
                    fullWidth = true,
                ) {
                    Text(stringResource(R.string.auth_network_error_sign_out))
                }
            }
        }
    }
}
