/*
 * Renders a bottom sheet inside a full-screen Compose dialog, with a tap-to-dismiss scrim behind
 * it. Two transition states follow the visible flag, one for the scrim fade and one for the
 * sheet's spring slide. The dialog stays composed until both have settled, so exit animations can
 * finish. The dialog window is set to draw behind the system bars, and the sheet pads itself for
 * the navigation bar instead. Back press, scrim taps and the close button all call the caller's
 * onDismiss, and the sheet only leaves once the caller then passes visible = false.
 */
package com.selderel.termio.ui.designsystem

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import com.selderel.termio.R
import com.selderel.termio.ui.testTagId

/** Sheet 顶部圆角 */
internal val SheetShape = RoundedCornerShape(
    topStart = TermioRadius.xl,
    topEnd = TermioRadius.xl,
    bottomEnd = 0.dp,
    bottomStart = 0.dp,
)

/**
 * 从底部滑出的 Sheet。
 *
 * - 宽度铺满底部
 * - 顶部圆角 [TermioRadius.xl]
 * - 拖拽把手 + 标题行 + 关闭按钮
 * - 内容区上方留 [TermioSpacing.lg] 间距
 */
@Suppress("LongMethod")
@Composable
fun TermioSheet(
    title: String,
    visible: Boolean,
    onDismiss: () -> Unit,
    closeTestTag: String? = null,
    content: @Composable () -> Unit,
) {
    // Starts false so that even a first composition with visible = true runs the scrim's fade-in
    // instead of appearing at once.
    val visibleState = remember { MutableTransitionState(false) }
    // A separate state for the sheet panel, so its slide is tracked apart from the scrim; both
    // must be idle before the dialog leaves composition.
    val motionToken = remember { MutableTransitionState(false) }
    // Assigned on every recomposition, so both states always move toward the latest visible value.
    visibleState.targetState = visible
    motionToken.targetState = visible
    // Returns only when the sheet is hidden and both transitions are idle. While an exit animation
    // runs, visible is false but isIdle is false, so the dialog stays until the animation
    // finishes.
    if (!visible && visibleState.isIdle && motionToken.isIdle) return

    // The scrim is lighter when isGlassChromeActive() is true, using 0.35 black instead of 0.55.
    val scrimColor = Color.Black.copy(alpha = if (isGlassChromeActive()) 0.35f else 0.55f)
    // Theme colors are read here, before the dialog content, and captured by the lambdas below.
    val bgElevated = TermioTokens.bgElevated()
    val fgPrimary = TermioTokens.fgPrimary()
    val fgMuted = TermioTokens.fgMuted()
    val borderStrong = TermioTokens.borderStrong()

    // Outside clicks are off at the dialog level because the full-size scrim box covers the window
    // and calls onDismiss itself. usePlatformDefaultWidth = false lets the sheet span the full
    // width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        val sheetView = LocalView.current
        // Runs after every successful composition. If the view's parent exposes the dialog window,
        // decor fitting is turned off so the window draws behind the system bars, which is why
        // navigationBarsPadding is applied on the sheet below. If the cast fails, nothing happens.
        SideEffect {
            (sheetView.parent as? DialogWindowProvider)?.window?.let { w ->
                WindowCompat.setDecorFitsSystemWindows(w, false)
            }
        }
        dialogGlassFrostScope {
            // The TopStart alignment only affects the scrim, because the sheet aligns itself to
            // BottomCenter.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // Scrim
                AnimatedVisibility(
                    visibleState = visibleState,
                    enter = fadeIn(),
                    exit = fadeOut(),
                ) {
                    // indication = null with a private interaction source means the scrim shows no
                    // ripple or press feedback.
                    val scrimInteraction = remember { MutableInteractionSource() }
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(scrimColor)
                            .clickable(
                                interactionSource = scrimInteraction,
                                indication = null,
                                onClick = onDismiss,
                            ),
                    )
                }
                // Sheet
                // 弹簧动画，略带 overshoot 收束
                val slideSpring = spring<IntOffset>(
                    dampingRatio = 0.85f,
                    stiffness = 380f,
                )
                // Offsets of { it } use the sheet's full measured height, so it enters from and
                // leaves to just below the bottom edge; for example, a 500 px tall sheet starts
                // 500 px down.
                AnimatedVisibility(
                    visibleState = motionToken,
                    enter = slideInVertically(initialOffsetY = { it }, animationSpec = slideSpring) + fadeIn(),
                    exit = slideOutVertically(targetOffsetY = { it }, animationSpec = slideSpring) + fadeOut(),
                    modifier = Modifier.align(Alignment.BottomCenter),
                ) {
                    val config = LocalConfiguration.current
                    // Height bounds follow the screen height in dp: on an 800 dp screen the sheet
                    // stays between 240 dp and 720 dp, whatever the content.
                    val maxSheetHeight = (config.screenHeightDp * 0.9f).dp
                    val minSheetHeight = (config.screenHeightDp * 0.3f).dp
                    val sheetFocusManager = LocalFocusManager.current
                    // Order matters here. clip comes before glassSurface so the background gets
                    // the rounded top. navigationBarsPadding comes after the surface, so the
                    // surface extends under the navigation bar while the content is inset. The
                    // fixed padding is then added on top of that inset.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = minSheetHeight, max = maxSheetHeight)
                            .clip(SheetShape)
                            .then(Modifier.glassSurface(background = bgElevated))
                            .navigationBarsPadding()
                            .tapOutsideToClearFocus(focusManager = sheetFocusManager)
                            // 统一内边距：底部比顶部大
                            .padding(
                                start = TermioSpacing.lg,
                                top = TermioSpacing.md,
                                end = TermioSpacing.lg,
                                bottom = TermioSpacing.xl + TermioSpacing.lg,
                            ),
                    ) {
                        // 拖拽把手
                        Spacer(
                            modifier = Modifier
                                .padding(bottom = TermioSpacing.md)
                                .size(width = 36.dp, height = 4.dp)
                                .clip(RoundedCornerShape(50))
                                .background(borderStrong)
                                .align(Alignment.CenterHorizontally),
                        )
                        // 标题行（最多两行，超出省略）
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // weight(1f) gives the title all the width left after the close
                            // button, so long titles wrap or ellipsize instead of pushing the
                            // button out of the row.
                            Text(
                                text = title,
                                style = TermioType.headingMd.copy(color = fgPrimary),
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(1f),
                            )
                            // The test tag is applied only when closeTestTag is given; otherwise
                            // the button keeps a plain Modifier.
                            IconButton(
                                onClick = onDismiss,
                                modifier = if (closeTestTag != null) Modifier.testTagId(closeTestTag) else Modifier,
                            ) {
                                // The icon is drawn at 22 dp inside the button, and its
                                // description comes from the pane_close string resource.
                                Icon(
                                    imageVector = Icons.Default.Close,
                                    contentDescription = stringResource(R.string.pane_close),
                                    modifier = Modifier.size(22.dp),
                                    tint = fgMuted,
                                )
                            }
                        }
                        Spacer(Modifier.height(TermioSpacing.lg))
                        // Caller content goes into the Column below the title row, so it is bound
                        // by the height limits and padding set above.
                        content()
                    }
                }
            }
        }
    }
}
