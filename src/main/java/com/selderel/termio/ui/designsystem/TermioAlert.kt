/*
 * Shows a modal confirmation dialog: a dimmed full-screen scrim with a centred card holding an
 * optional title, an optional message, optional caller content and a row of one or two buttons.
 * The caller owns visibility, and every way of closing goes through onDismiss: the dialog's
 * dismiss request (such as back press), a tap on the scrim and the dismiss button. The confirm
 * button runs onConfirm and then, by default, onDismiss as well. A FocusRequester is shared
 * between a launched effect and the dismiss button, so the dialog can open with focus on cancel.
 */
package com.selderel.termio.ui.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * 居中 Alert：可选标题、可选正文、可选自定义 content 槽位、
 * 按钮行（按钮均等 weight 1 平分宽度）。
 *
 * radius lg、gap md、内边距 xl、标题 fgPrimary、正文 body fgSecondary、按钮高 ≥ touch.minTarget。
 *
 * title 可 null（无标题仅正文）。visible 为 false 时不显示。
 *
 * 自定义 content 槽位插在 body 与按钮之间。
 *
 * dismissOnConfirm（默认 true）：确认后调用 onDismiss()。
 *
 * cancelIsInitialFocus：弹出时焦点先落在取消按钮上（破坏性确认时防误触）。
 */
@Composable
fun TermioAlert(
    title: String?,
    visible: Boolean,
    onDismiss: () -> Unit,
    message: String? = null,
    confirmLabel: String,
    confirmEnabled: Boolean = true,
    dismissLabel: String? = null,
    destructive: Boolean = false,
    confirmTestTag: String? = null,
    onConfirm: (() -> Unit)? = null,
    dismissOnConfirm: Boolean = true,
    cancelIsInitialFocus: Boolean = false,
    content: @Composable (() -> Unit)? = null,
) {
    // Returning before Dialog means nothing is composed while hidden. The remembered
    // FocusRequester and the focus effect are discarded, so each new showing requests focus again.
    if (!visible) return
    // 不用平台默认宽度，自己控位置
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        val fgPrimary = TermioTokens.fgPrimary
        val fgSecondary = TermioTokens.fgSecondary
        val bgElevated = TermioTokens.bgElevated
        val cardShape = RoundedCornerShape(TermioRadius.lg)
        // This is remembered inside the dialog content, so it lives as long as one showing of the
        // dialog.
        val cancelFocus = remember { FocusRequester() }
        // Only a shown dismiss button can take the focus.
        if (cancelIsInitialFocus && dismissLabel != null) {
            // The effect is keyed on Unit, so it runs once per showing. It runs after composition,
            // when the requester is already attached to the dismiss button below.
            LaunchedEffect(Unit) { cancelFocus.requestFocus() }
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                // 半透明遮罩；点遮罩关闭
                .background(Color.Black.copy(alpha = 0.55f))
                .pointerInput(onDismiss) {
                    // The pointerInput key is onDismiss, so the tap detector restarts when a new
                    // callback is passed and never calls a stale one.
                    detectTapGestures(onTap = { onDismiss() })
                },
            contentAlignment = Alignment.Center,
        ) {
            // The empty tap detector sits before the inner xl padding. It therefore covers the
            // whole card, padding included, and consumes taps there so the scrim's onDismiss only
            // fires for taps outside the card.
            Column(
                modifier = Modifier
                    .padding(horizontal = TermioSpacing.xl)
                    .fillMaxWidth()
                    .clip(cardShape)
                    .background(bgElevated)
                    .border(1.dp, TermioTokens.borderSoft, cardShape)
                    // 点击卡片内部不冒泡到遮罩
                    .pointerInput(Unit) { detectTapGestures(onTap = { }) }
                    .padding(TermioSpacing.xl)
                    .testTag("termio-alert"),
                verticalArrangement = Arrangement.spacedBy(TermioSpacing.md),
                horizontalAlignment = Alignment.Start,
            ) {
                if (title != null) {
                    Text(
                        text = title,
                        style = TermioType.headingMd.copy(color = fgPrimary),
                        modifier = Modifier.testTag("termio-alert-title"),
                    )
                }
                if (message != null) {
                    Text(
                        text = message,
                        style = TermioType.body.copy(color = fgSecondary),
                    )
                }
                // Caller content is placed in the same spaced column, so it gets the md gap above
                // and below like the title and message.
                content?.invoke()

                // 按钮行：均等 weight 1 平分宽度
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = TermioSpacing.sm),
                    horizontalArrangement = Arrangement.spacedBy(TermioSpacing.md),
                    verticalAlignment = Alignment.Top,
                ) {
                    // 取消：SECONDARY
                    if (dismissLabel != null) {
                        // With a dismiss label both buttons take weight 1 and split the row minus
                        // one md gap. For example, a 300dp row with a 12dp gap gives each button
                        // 144dp. Without a dismiss label, confirm takes the full width.
                        TermioButton(
                            role = TermioButtonRole.SECONDARY,
                            onClick = onDismiss,
                            modifier = Modifier
                                .weight(1f)
                                .defaultMinSize(minHeight = TermioTouch.minTarget)
                                .focusRequester(cancelFocus)
                                .testTag("termio-alert-dismiss"),
                        ) {
                            // One line with an ellipsis keeps a long label from wrapping and
                            // making its button taller than the other.
                            Text(
                                text = dismissLabel,
                                style = TermioType.body.copy(color = fgPrimary),
                                maxLines = 1,
                                softWrap = false,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                    // 确认：PRIMARY 或 DESTRUCTIVE
                    val role = if (destructive) TermioButtonRole.DESTRUCTIVE else TermioButtonRole.PRIMARY
                    // onConfirm runs before onDismiss, so the confirm action still sees the
                    // dialog's state from before dismissal. With onConfirm null and
                    // dismissOnConfirm false, a tap on confirm does nothing.
                    TermioButton(
                        role = role,
                        onClick = {
                            onConfirm?.invoke()
                            if (dismissOnConfirm) onDismiss()
                        },
                        disabled = !confirmEnabled,
                        modifier = Modifier
                            .weight(1f)
                            .defaultMinSize(minHeight = TermioTouch.minTarget)
                            .then(
                                if (confirmTestTag != null) Modifier.testTag(confirmTestTag)
                                else Modifier.testTag("termio-alert-confirm")
                            ),
                    ) {
                        // The label colour follows the same destructive flag that picks the button
                        // role, so the text and background tokens stay paired.
                        val labelColor = if (destructive) TermioTokens.fgOnStatusErr else TermioTokens.fgInverse
                        Text(
                            text = confirmLabel,
                            style = TermioType.body.copy(color = labelColor),
                            maxLines = 1,
                            softWrap = false,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}
