/*
 * Shows a settings banner that reflects the target-grant state held by a TargetGrantStore and lets
 * the user ask for access. The composable reads the store's state flow, picks out the requirement
 * for the four banner states and returns early for any other state. A card then shows a title and
 * a body naming the machine. Below those, it shows a status caption or a request button, and that
 * button calls back into the store.
 */
package com.selderel.termio.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.selderel.termio.R
import com.selderel.termio.model.TargetGrantState
import com.selderel.termio.store.TargetGrantStore
import com.selderel.termio.ui.designsystem.TermioCard
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import kotlinx.coroutines.launch

/**
 * Compact target-grant banner. Shown while the store's state is
 * `Required`, `Requesting`, `Pending` or `Denied`; renders nothing for
 * any other state.
 *
 * The banner is drawn on a [TermioCard] surface; controls use Material 3
 * primitives.
 */
@Composable
fun TargetGrantCard(
    store: TargetGrantStore,
    modifier: Modifier = Modifier,
) {
    // collectAsState recomposes this card on each emission of store.state, so the banner changes
    // or vanishes as the store moves between states.
    val state by store.state.collectAsState()
    // This scope is bound to the composition, so a requestAccess call still running is cancelled
    // if the card leaves composition.
    val scope = rememberCoroutineScope()
    // Binding state to s lets each branch smart-cast to reach requirement; the elvis return exits
    // before any layout is emitted.
    val requirement = when (val s = state) {
        is TargetGrantState.Required -> s.requirement
        is TargetGrantState.Requesting -> s.requirement
        is TargetGrantState.Pending -> s.requirement
        is TargetGrantState.Denied -> s.requirement
        else -> null
    } ?: return

    TermioCard(modifier = modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(TermioSpacing.sm)) {
            Text(
                text = stringResource(R.string.target_grant_title),
                style = TermioType.headingSm,
                color = TermioTokens.fgPrimary,
            )
            // A null machineName falls back to the generic target string as the format argument.
            Text(
                text = stringResource(
                    R.string.target_grant_body,
                    requirement.machineName ?: stringResource(R.string.target_grant_target_fallback),
                ),
                style = TermioType.body,
                color = TermioTokens.fgSecondary,
            )
            // Because of the early return, else covers only Required and Denied, so only those
            // states offer the button.
            when (val s = state) {
                is TargetGrantState.Pending -> {
                    // A fingerprint "AB12" gives "Request pending · AB12"; a null fingerprint
                    // drops the suffix.
                    Text(
                        text = s.fingerprint?.let { "Request pending · $it" } ?: "Request pending",
                        style = TermioType.caption,
                        color = TermioTokens.fgMuted,
                    )
                }
                is TargetGrantState.Requesting -> {
                    Text(
                        text = stringResource(R.string.target_grant_requesting),
                        style = TermioType.caption,
                        color = TermioTokens.fgMuted,
                    )
                }
                else -> {
                    // The click only launches requestAccess; the store's next state emission
                    // drives the following render.
                    TextButton(
                        onClick = {
                            scope.launch { store.requestAccess() }
                        },
                    ) {
                        Text(stringResource(R.string.target_grant_request_button))
                    }
                }
            }
        }
    }
}
