/*
 * Presents a picker for the tmux source that a relay server uses, driven by a
 * TmuxSourceController. rememberTmuxSourceController resolves localized strings, builds one
 * controller per server id and API pair, and starts its load. The list, sheet and chip composables
 * read the controller's candidates, current value, applying value, messages and pending
 * confirmation. They send taps back through onSelect, confirmPending and dismissConfirm. Each row
 * gets its label from displayNameOf, which maps reserved source values to localized names and
 * otherwise falls back to the candidate's label.
 */
package com.selderel.termio.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.model.TmuxSourceCandidate
import com.selderel.termio.network.RelayApi
import com.selderel.termio.ui.designsystem.TermioAlert
import com.selderel.termio.ui.designsystem.TermioCard
import com.selderel.termio.ui.designsystem.TermioEmpty
import com.selderel.termio.ui.designsystem.TermioListRow
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioSheet
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.testTagId
import kotlinx.coroutines.launch

/**
 * Shared [TmuxSourceController] wiring for the sheet + chip.
 *
 * Creates the controller, auto-loads it on mount, and hands it back for the surface to render.
 * [onUpdated] is forwarded to the controller. The load runs in
 * [androidx.compose.runtime.LaunchedEffect], not inside the `remember` initializer.
 */
@Composable
fun rememberTmuxSourceController(
    serverId: Int?,
    api: RelayApi?,
    onUpdated: () -> Unit = {},
): TmuxSourceController {
    val scope = rememberCoroutineScope()
    // stringResource is composable and cannot be called inside remember's calculation lambda, so
    // every message is resolved here first and passed to the controller as a plain String.
    val errorTitle = stringResource(R.string.tmux_source_error_title)
    val setFailed = stringResource(R.string.tmux_source_set_failed)
    val switched = stringResource(R.string.tmux_source_switched)
    val fellBack = stringResource(R.string.tmux_source_fellback)
    val nameTermio = stringResource(R.string.tmux_source_name_termio)
    val nameDefault = stringResource(R.string.tmux_source_name_default)
    // The controller keeps the onSourceSwitched lambda it was built with, so that lambda reads
    // this state holder and always calls the newest onUpdated without rebuilding the controller
    // when the caller passes a fresh lambda.
    val onUpdatedState = rememberUpdatedState(onUpdated)
    // serverId and api are the only keys, so a change in either one replaces the controller and
    // discards its loaded candidates and state.
    val controller = remember(serverId, api) {
        TmuxSourceController(
            daemonId = serverId,
            relayApi = api,
            scope = scope,
            loadFailedMsg = errorTitle,
            setFailedMsg = setFailed,
            switchedFmt = switched,
            fellBackFmt = fellBack,
            nameTermio = nameTermio,
            nameDefault = nameDefault,
            onSourceSwitched = { onUpdatedState.value() },
        )
    }
    // Keying the effect on the controller runs load once per controller instance. When the
    // controller is replaced or this composable leaves composition, Compose cancels the coroutine
    // of the running load.
    LaunchedEffect(controller) { controller.load() }
    return controller
}

/**
 * The shared source-picker list UI: intro copy, loading / error-with-retry states, per-source
 * current + applying states, status, and the switch confirmation dialog.
 */
@Composable
fun TmuxSourcePickerList(controller: TmuxSourceController, modifier: Modifier = Modifier) {
    // This scope serves only the retry action, because TermioEmpty's onAction is a plain callback
    // and load is called from a coroutine.
    val scope = rememberCoroutineScope()
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(TermioSpacing.md),
    ) {
        Text(
            text = stringResource(R.string.tmux_source_intro),
            style = TermioType.caption.copy(color = TermioTokens.fgSecondary),
        )

        // The branches are checked in order, and the first two apply only while there are no
        // candidates. For example, a reload with loading true and three candidates already present
        // falls through to the list, so the existing rows stay visible instead of being replaced
        // by a spinner.
        when {
            controller.loading && controller.candidates.isEmpty() -> {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(top = TermioSpacing.xl),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator(color = TermioTokens.accent) }
            }
            // orEmpty supplies the String that description needs without depending on the null
            // check in the condition.
            controller.loadError != null && controller.candidates.isEmpty() -> {
                TermioEmpty(
                    icon = Icons.Filled.Warning,
                    title = stringResource(R.string.tmux_source_error_title),
                    description = controller.loadError.orEmpty(),
                    actionLabel = stringResource(R.string.action_retry),
                    onAction = { scope.launch { controller.load() } },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            else -> {
                // The status message and the set error are independent, so both can appear above
                // the list at the same time.
                controller.statusMessage?.let {
                    Text(
                        text = it,
                        style = TermioType.caption.copy(color = TermioTokens.accent),
                        modifier = Modifier.testTagId("tmux-source-status"),
                    )
                }
                controller.setError?.let {
                    Text(
                        text = it,
                        style = TermioType.caption.copy(color = TermioTokens.statusErr),
                    )
                }
                Text(
                    text = stringResource(R.string.tmux_source_available),
                    style = TermioType.caption.copy(color = TermioTokens.fgMuted),
                )
                TermioCard {
                    Column(modifier = Modifier.fillMaxWidth()) {
                        // current and applying are compared against each candidate's value. While
                        // any switch is applying, enabled is false for every row. For example,
                        // applying = "termio" shows a spinner on that row and makes all rows
                        // untappable until applying returns to null.
                        controller.candidates.forEach { candidate ->
                            TmuxSourceRow(
                                candidate = candidate,
                                isCurrent = candidate.value == controller.current,
                                isApplying = controller.applying == candidate.value,
                                enabled = controller.applying == null,
                                onClick = { controller.onSelect(candidate) },
                            )
                        }
                    }
                }
            }
        }
    }

    // Switches that need it require an explicit confirmation before they are applied.
    controller.pendingConfirm?.let {
        // visible is fixed at true, so the alert stays on screen for as long as pendingConfirm is
        // non-null. It only goes away when the controller's state changes after confirmPending or
        // dismissConfirm.
        TermioAlert(
            title = stringResource(R.string.tmux_source_confirm_title),
            visible = true,
            message = stringResource(R.string.tmux_source_confirm_message),
            confirmLabel = stringResource(R.string.tmux_source_confirm),
            dismissLabel = "Keep current tmux source",
            onConfirm = { controller.confirmPending() },
            onDismiss = { controller.dismissConfirm() },
        )
    }
}

/** Settings/actions variant: the list inside a [TermioSheet]. */
@Composable
fun TmuxSourceSheet(controller: TmuxSourceController, onDismiss: () -> Unit) {
    // The sheet is always composed as visible, so the caller shows or hides it by including or
    // leaving out this composable. onDismiss is passed straight through.
    TermioSheet(
        title = stringResource(R.string.tmux_source_title),
        visible = true,
        onDismiss = onDismiss,
    ) {
        TmuxSourcePickerList(
            controller = controller,
            modifier = Modifier.testTagId("tmux-source-sheet"),
        )
    }
}

/**
 * Compact chip showing the current tmux source name inside a transparent pill with a hairline
 * ring; tapping it calls [onTap].
 */
@Composable
fun TmuxSourceChip(
    controller: TmuxSourceController,
    onTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The tokens are read into locals during composition so that the drawBehind lambda, which runs
    // in a DrawScope, uses values that are already resolved.
    val accent = TermioTokens.accent
    val borderSoft = TermioTokens.borderSoft
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(TermioRadius.xl))
            .drawBehind {
                // The modifier order matters here. clip comes first so the ripple from clickable
                // stays inside the rounded pill, and padding comes after clickable so the padded
                // area is also part of the touch target and lies inside the drawn ring.
                drawRoundRect(
                    color = borderSoft,
                    cornerRadius = CornerRadius(TermioRadius.xl.toPx()),
                    style = Stroke(width = 0.5.dp.toPx()),
                )
            }
            .clickable(onClick = onTap)
            .padding(horizontal = TermioSpacing.sm, vertical = TermioSpacing.xs)
            .testTagId("tmux-source-chip"),
        horizontalArrangement = Arrangement.spacedBy(TermioSpacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Filled.Dns,
            contentDescription = null,
            tint = accent,
            modifier = Modifier.size(14.dp),
        )
        // The name is limited to one line and at most 140dp wide, and longer names end in an
        // ellipsis so the chip keeps a compact size.
        Text(
            text = controller.currentDisplayName,
            style = TermioType.bodySm.copy(color = accent),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.widthIn(max = 140.dp),
        )
        // The leading Dns icon has no content description, so this icon carries the accessible
        // name of the whole chip.
        Icon(
            imageVector = Icons.Filled.ArrowDropDown,
            contentDescription = stringResource(R.string.tmux_source_title),
            tint = accent,
            modifier = Modifier.size(16.dp),
        )
    }
}

// MARK: - Row

@Composable
private fun TmuxSourceRow(
    candidate: TmuxSourceCandidate,
    isCurrent: Boolean,
    isApplying: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Only a count of exactly one uses the singular string. Every other count, including 0, goes
    // through the formatted string with the count as its argument.
    val sessionsLabel = if (candidate.sessionCount == 1) {
        stringResource(R.string.tmux_source_session_one)
    } else {
        stringResource(R.string.tmux_source_sessions, candidate.sessionCount)
    }
    // The current row joins the localized current label and the session label with " · ", while
    // every other row shows the session label alone.
    val subtitle = if (isCurrent) {
        stringResource(R.string.tmux_source_current) + " · " + sessionsLabel
    } else {
        sessionsLabel
    }
    // displayNameOf is given localized built-in names here, so its reserved values show translated
    // text and other values fall back to the candidate's label.
    val name = displayNameOf(
        value = candidate.value,
        label = candidate.label,
        nameTermio = stringResource(R.string.tmux_source_name_termio),
        nameDefault = stringResource(R.string.tmux_source_name_default),
    )
    // The test tag embeds the raw value, for example "tmux-source-row-named:work". onClick is null
    // for the current row and while any switch is applying, so those rows cannot be tapped.
    TermioListRow(
        primary = name,
        modifier = Modifier.testTagId("tmux-source-row-" + candidate.value),
        icon = Icons.Filled.Dns,
        secondary = subtitle,
        onClick = if (enabled && !isCurrent) onClick else null,
        trailing = {
            when {
                // The spinner is checked before the check mark, so a row that is applying shows
                // only the spinner. A row that is neither applying nor current gets no trailing
                // content.
                isApplying -> CircularProgressIndicator(
                    color = TermioTokens.accent,
                    strokeWidth = 2.dp,
                    modifier = Modifier.padding(end = TermioSpacing.sm).testTagId("tmux-source-applying-" + candidate.value),
                )
                isCurrent -> Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = stringResource(R.string.tmux_source_current),
                    tint = TermioTokens.accent,
                    modifier = Modifier.padding(end = TermioSpacing.sm),
                )
            }
        },
    )
}

/** Display name for a source value: built-in names for known values, otherwise [label]. */
fun displayNameOf(
    value: String,
    label: String,
    nameTermio: String,
    nameDefault: String,
): String = when {
    // The exact matches are checked before the prefix rule, so "termio" and "default" always map
    // to their localized names.
    value == "termio" -> nameTermio
    value == "default" -> nameDefault
    // removePrefix strips only one leading occurrence of the prefix. For example, "named:work"
    // becomes "work" and "named:named:x" becomes "named:x". Any other value uses label.
    value.startsWith("named:") -> value.removePrefix("named:")
    else -> label
}
