/*
 * Draws the confirmation that follows a new pairing: a check icon tinted statusOk, the connected
 * message and a primary button whose click goes straight to onComplete. Everything sits in one
 * Column over the glass background. The Column is padded clear of the status and navigation bars
 * and centred both ways. The screen keeps no state of its own, so leaving it depends on the caller
 * acting on onComplete. The two test tags let UI tests find the screen and its continue button.
 */
package com.selderel.termio.ui.pairing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.ui.designsystem.GlassBackground
import com.selderel.termio.ui.designsystem.TermioButton
import com.selderel.termio.ui.designsystem.TermioButtonRole
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.testTagId

/** Shown once after a new pairing; [onComplete] moves on to the main UI. */
@Composable
fun PairSuccessScreen(
    onComplete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    GlassBackground {
        // The caller's modifier is applied outermost, ahead of the full-size fill, the system-bar
        // insets and the xl padding; spacedBy with CenterVertically keeps lg gaps between the
        // children and centres them as one block.
        Column(
            modifier = modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(TermioSpacing.xl)
                .testTagId("pair-success"),
            verticalArrangement = Arrangement.spacedBy(TermioSpacing.lg, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // No content description, because the message text below already states the result.
            Icon(
                Icons.Filled.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(64.dp),
                tint = TermioTokens.statusOk,
            )
            Text(
                stringResource(R.string.pair_connected),
                style = TermioType.headingMd.copy(color = TermioTokens.fgPrimary),
                textAlign = TextAlign.Center,
            )
            TermioButton(
                role = TermioButtonRole.PRIMARY,
                onClick = onComplete,
                modifier = Modifier.fillMaxWidth().testTagId("pair-success-continue"),
            ) {
                Text(stringResource(R.string.pair_start_session))
            }
        }
    }
}
