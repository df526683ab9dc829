/*
 * Draws the inline panel shown when a pane is awaiting input. It has a header with minimize and
 * dismiss icons and an optional question. Below that it shows either reply and dismiss actions or
 * one button per option, followed by cancel and an optional type-reply row. Tapping an option goes
 * through PaneAwaitingStore in a fixed order: check for a pending tap, register the tap, dismiss
 * locally, then send the option with a timeout. If the send fails, the previous status is
 * restored. The per-pane pending-tap map from the store drives the spinner and disables every
 * option button while a tap is in flight.
 */
package com.selderel.termio.ui.approval

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.selderel.termio.R
import com.selderel.termio.model.AwaitingOption
import com.selderel.termio.model.PaneStatus
import com.selderel.termio.model.SelectionStyle
import com.selderel.termio.store.PaneAwaitingStore
import com.selderel.termio.ui.designsystem.PressScaleIndication
import com.selderel.termio.ui.designsystem.TermioButton
import com.selderel.termio.ui.designsystem.TermioButtonRole
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioStatusDot
import com.selderel.termio.ui.designsystem.TermioStatusDotKind
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.designsystem.glassSurface
import com.selderel.termio.ui.designsystem.rememberTermioHaptics
import com.selderel.termio.ui.testTagId

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Whether the inline panel offers a reply action instead of option buttons.
 */
fun approvalInlineUsesReplyAction(status: PaneStatus.Awaiting): Boolean {
    // Chooses reply mode for either free-text style, and also when there are no options at all, so
    // the panel never renders an empty option list with only a cancel row. For example, a status
    // with the options style but an empty options list still returns true.
    return status.selectionStyle == SelectionStyle.FREE_TEXT_PROMPT ||
        status.selectionStyle == SelectionStyle.CREW_SIGNAL ||
        status.options.isEmpty()
}

/**
 * Inline approval panel for a pane that is awaiting input.
 */
@Composable
fun ApprovalInline(
    store: PaneAwaitingStore,
    paneId: String,
    status: PaneStatus.Awaiting,
    onReply: () -> Unit,
    onMinimize: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The scope is cancelled when this composable leaves composition, which is why the send below
    // runs under NonCancellable.
    val coroutineScope = rememberCoroutineScope()
    val haptics = rememberTermioHaptics()
    // The whole pending map is collected, so any change to it recomposes this panel. myTap is null
    // when this pane has no tap registered.
    val tap by store.pending.collectAsState()
    val myTap = tap[paneId]
    val selectionStyle = status.selectionStyle
    val usesReplyAction = approvalInlineUsesReplyAction(status)

    val bgElevated = TermioTokens.bgElevated
    val borderSoft = TermioTokens.borderSoft
    val fgPrimary = TermioTokens.fgPrimary
    val fgMuted = TermioTokens.fgMuted

    // Keyed on store and paneId so the same lambda instance is reused across recompositions. The
    // close icon, the dismiss row and the cancel row all share it.
    val dismiss: () -> Unit = remember(store, paneId) { { store.dismissLocally(paneId) } }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .glassSurface(bgElevated)
            .testTagId("approval-inline"),
    ) {
        // Top divider
        HorizontalDivider(thickness = 0.5.dp, color = borderSoft)

        Column(
            modifier = Modifier.padding(horizontal = TermioSpacing.lg, vertical = TermioSpacing.md),
        ) {
            // Header
            Row(verticalAlignment = Alignment.CenterVertically) {
                TermioStatusDot(kind = TermioStatusDotKind.WARN)
                Spacer(Modifier.width(TermioSpacing.sm))
                Text(
                    if (usesReplyAction) stringResource(R.string.approval_reply_needed)
                    else stringResource(R.string.approval_permission_needed),
                    style = TermioType.headingSm.copy(color = fgPrimary),
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(TermioSpacing.sm))
                Icon(
                    imageVector = Icons.Filled.KeyboardArrowDown,
                    contentDescription = stringResource(R.string.approval_minimize),
                    modifier = Modifier
                        .size(22.dp)
                        .clickable { onMinimize() }
                        .testTagId("approval-minimize"),
                    tint = fgMuted,
                )
                Spacer(Modifier.width(TermioSpacing.sm))
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = stringResource(R.string.approval_dismiss),
                    modifier = Modifier
                        .size(20.dp)
                        .clickable(onClick = dismiss)
                        .testTagId("approval-dismiss"),
                    tint = fgMuted,
                )
            }

            // Question
            val question = status.question
            // Both a null and an empty question skip the text and its spacer.
            if (!question.isNullOrEmpty()) {
                Spacer(Modifier.size(TermioSpacing.sm))
                Text(question, style = TermioType.body.copy(color = fgPrimary))
            }

            Spacer(Modifier.size(TermioSpacing.md))

            if (usesReplyAction) {
                ApprovalActionRow(
                    label = stringResource(R.string.approval_reply),
                    role = TermioButtonRole.PRIMARY,
                    onClick = onReply,
                )
                Spacer(Modifier.size(TermioSpacing.xs))
                ApprovalActionRow(
                    label = stringResource(R.string.approval_dismiss),
                    role = TermioButtonRole.GHOST,
                    onClick = dismiss,
                )
            } else {
                for (option in status.options) {
                    // Only the button whose index matches the registered tap shows the spinner.
                    // Every option is disabled for this pane once any tap is registered.
                    val isTapping = myTap?.optionIndex == option.index
                    val enabled = myTap == null
                    // The lambda does not read myTap. It queries the store at tap time instead, so
                    // the keys only cover what the send path captures.
                    val onClick = remember(store, paneId, haptics, option, selectionStyle, coroutineScope) {
                        {
                            // Checking the store directly, not the enabled flag, means a second
                            // tap that lands before recomposition disables the buttons still sees
                            // the first registration and does nothing.
                            if (store.pendingTap(paneId) == null) {
                                haptics.approval()
                                // The status is captured before registerTap changes the store, so
                                // the failure path can put back exactly what was shown before the
                                // tap.
                                val previous = store.status(paneId)
                                store.registerTap(paneId, option, selectionStyle)
                                // The panel is dismissed locally with 5.0 right away, before the
                                // send finishes. The failure path below dismisses again with 0.0.
                                store.dismissLocally(paneId, 5.0)
                                // NonCancellable keeps the send and its rollback running even if
                                // the remembered scope is cancelled because this panel left
                                // composition.
                                coroutineScope.launch(NonCancellable) {
                                    try {
                                        // When the 5000 ms limit passes, withTimeout throws
                                        // TimeoutCancellationException. That is an Exception
                                        // subclass, so the catch below handles timeouts the same
                                        // way as send errors.
                                        withTimeout(5000) {
                                            store.sendOption(paneId, option)
                                        }
                                    } catch (_: Exception) {
                                        // Rollback order: error haptic, then local dismissal with
                                        // 0.0, then restoring the status captured before the tap.
                                        haptics.error()
                                        store.dismissLocally(paneId, 0.0)
                                        store.restoreStatus(paneId, previous)
                                    }
                                }
                            }
                        }
                    }

                    // The full options list is passed so each button can work out its primary and
                    // destructive styling against its siblings.
                    ApprovalOptionButton(
                        option = option, all = status.options,
                        isTapping = isTapping, enabled = enabled, onClick = onClick,
                    )
                }

                // Cancel
                Spacer(Modifier.size(TermioSpacing.xs))
                // Cancel calls the same local dismissal as the header close icon and does not send
                // anything to the store.
                ApprovalActionRow(
                    label = stringResource(R.string.action_cancel),
                    role = TermioButtonRole.GHOST,
                    onClick = dismiss,
                )

                // Optional free text reply
                if (selectionStyle == SelectionStyle.FREE_TEXT_OPTIONS) {
                    // Only the free-text-options style adds this row, letting the user either pick
                    // an option or type a reply through onReply.
                    Spacer(Modifier.size(TermioSpacing.xs))
                    ApprovalActionRow(
                        label = stringResource(R.string.approval_type_reply),
                        role = TermioButtonRole.SECONDARY,
                        onClick = onReply,
                    )
                }
            }

            Spacer(Modifier.size(TermioSpacing.xs))
            // The footer hint follows the same reply-mode decision as the header title.
            Text(
                if (usesReplyAction) stringResource(R.string.approval_tap_reply)
                else stringResource(R.string.approval_tap_option),
                style = TermioType.caption.copy(color = fgMuted),
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )
        }
    }
}

// ── Action and option buttons ────────────────────────────────────────

@Composable
private fun ApprovalActionRow(
    label: String,
    role: TermioButtonRole,
    onClick: () -> Unit,
) {
    val fgInverse = TermioTokens.fgInverse
    val fgPrimary = TermioTokens.fgPrimary
    val fgMuted = TermioTokens.fgMuted
    TermioButton(
        role = role,
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // The when is used as a value, so it must cover every TermioButtonRole. A new role will
        // not compile until it gets a text style here.
        val style = when (role) {
            TermioButtonRole.PRIMARY -> TermioType.headingSm.copy(color = fgInverse)
            TermioButtonRole.SECONDARY -> TermioType.body.copy(color = fgPrimary)
            TermioButtonRole.GHOST -> TermioType.body.copy(color = fgMuted)
            TermioButtonRole.GLASS -> TermioType.body.copy(color = TermioTokens.accent)
            TermioButtonRole.DESTRUCTIVE -> TermioType.headingSm.copy(color = TermioTokens.fgOnStatusErr)
        }
        Text(label, style = style, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
    }
}

@Composable
private fun ApprovalOptionButton(
    option: AwaitingOption, all: List<AwaitingOption>,
    isTapping: Boolean, enabled: Boolean, onClick: () -> Unit,
) {
    // Both flags are derived from the option together with the whole list, not from the option
    // alone.
    val primary = option.isPrimary(all)
    val destructive = option.isDestructive(all)
    val accent = TermioTokens.accent
    val bgElevated = TermioTokens.bgElevated
    val borderSoft = TermioTokens.borderSoft
    val fgPrimary = TermioTokens.fgPrimary
    val fgInverse = TermioTokens.fgInverse
    val statusErr = TermioTokens.statusErr

    val interactionSource = remember { MutableInteractionSource() }
    // The indication is rebuilt only when primary or accent changes. Only primary buttons pass the
    // accent color; the others pass null.
    val pressIndication = remember(primary, accent) {
        PressScaleIndication(0.96f, if (primary) accent else null, TermioRadius.sm)
    }

    // Primary is checked before destructive, so a default option labelled "No" still gets the
    // accent background and inverse text.
    val btnBg = when {
        primary -> accent
        destructive -> statusErr.copy(alpha = 0.12f)
        else -> bgElevated
    }
    val btnFg = when {
        primary -> fgInverse
        destructive -> statusErr
        else -> fgPrimary
    }

    // The clickable passes indication = null and shares interactionSource with the earlier
    // indication modifier, so the press-scale effect is the only press feedback. The enabled flag
    // blocks clicks while a tap is pending. Only plain options, neither primary nor destructive,
    // get the soft border.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .indication(interactionSource, pressIndication)
            .clip(RoundedCornerShape(TermioRadius.sm))
            .background(btnBg)
            .then(if (!primary && !destructive) Modifier.border(1.dp, borderSoft, RoundedCornerShape(TermioRadius.sm)) else Modifier)
            .clickable(interactionSource = interactionSource, indication = null, enabled = enabled, onClick = onClick)
            .heightIn(min = 44.dp)
            .padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.sm)
            .testTagId("approval-option-${option.index}"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Index badge
        Box(modifier = Modifier.width(24.dp), contentAlignment = Alignment.CenterStart) {
            // The 24dp badge slot is always reserved so labels line up. A spinner replaces the
            // badge while tapping. The number appears only when effectiveValue equals the index
            // text: index 2 with value "2" shows "2", while value "y" shows nothing.
            if (isTapping) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                    color = btnFg,
                )
            } else if (option.effectiveValue == "${option.index}") {
                // Numeric index for simple "1".."N" options
                Text(
                    "${option.index}",
                    style = TermioType.bodySm.copy(color = btnFg.copy(alpha = 0.7f)),
                )
            }
        }

        // Primary options use the heading style; all others use body text.
        Text(
            option.label,
            style = (if (primary) TermioType.headingSm else TermioType.body).copy(color = btnFg),
        )
    }
}

/**
 * An explicit isDefault of true or false decides the result. Only null falls back to index 1, and
 * only when no option is marked true. For example, [1:null, 2:null] makes option 1 primary,
 * [1:null, 2:true] makes only option 2 primary, and [1:false] makes nothing primary.
 */
private fun AwaitingOption.isPrimary(all: List<AwaitingOption>): Boolean {
    return isDefault ?: (index == 1 && all.none { it.isDefault == true })
}

private fun AwaitingOption.isDestructive(all: List<AwaitingOption>): Boolean {
    // Index 1 is never destructive. Other options match by case-sensitive substring: "No, cancel"
    // and "Not now" both match, while "no thanks" does not.
    if (index == 1) return false
    return label.contains("No") || label.contains("don't")
}
