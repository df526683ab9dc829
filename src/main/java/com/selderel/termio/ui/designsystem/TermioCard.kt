/*
 * Draws a full-width card whose padding, background, shadow and overlays depend on the variant,
 * the selection flag and whether glass chrome is active, and places the content in a padded Box. A
 * single MutableInteractionSource connects everything that reacts to a press: the pressed
 * background, the animated glass overlay and the scale indication all read it. Only the clickable
 * writes to it, so cards that are not clickable never look pressed. The modifier chain runs in a
 * fixed order: the shadow comes before the clip, then the background, overlays and border. The
 * padding is added last, so it sits inside the clipped surface.
 */
package com.selderel.termio.ui.designsystem

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * TermioCard — 简化版卡片容器
 *
 * variant：
 * - STATIC: 静态展示，无交互效果
 * - INTERACTIVE: 可点击，带 press 反馈
 * - HERO: 强调卡片，accent glow
 */
@Composable
fun TermioCard(
    variant: TermioCardVariant = TermioCardVariant.STATIC,
    onClick: (() -> Unit)? = null,
    selected: Boolean = false,
    modifier: Modifier = Modifier,
    padding: Dp? = null,
    cornerRadius: Dp = TermioRadius.md,
    content: @Composable () -> Unit,
) {
    // A caller-supplied padding always wins; when it is null, HERO gets TermioSpacing.lg and
    // STATIC or INTERACTIVE get TermioSpacing.md.
    val actualPadding = padding ?: if (variant == TermioCardVariant.HERO) TermioSpacing.lg else TermioSpacing.md
    // The shadows and the clip use this shape, and drawBehind rebuilds the same radius from
    // cornerRadius, so the overlays line up with the clipped edge.
    val shape = RoundedCornerShape(cornerRadius)

    // 背景色
    val bgColor = TermioTokens.bgElevated
    // This colour is used only off the glass path, and only while an INTERACTIVE card is pressed.
    val bgHover = TermioTokens.bgSunken  // 按下时用稍深的背景

    // Glass-chrome 模式判定
    val glassActive = isGlassChromeActive()

    // 卡片 hairline：glass 模式用 TermioGlass.hairline，否则用 borderSoft
    val borderColor = if (glassActive) TermioGlass.hairline() else TermioTokens.borderSoft
    // This overlay's own alpha is later multiplied by the press progress rather than replaced.
    val pressedOverlay = TermioGlass.pressedOverlay()
    val selectedOverlay = TermioGlass.selectedOverlay()

    // Panel 级阴影强度取自 app-wide 背景的 opacitySlider（无配置时按 0.6 算）
    val waterback = LocalAppWideBackground.current
    // With no app-wide background present, the shadow strength is computed for an opacity of 0.6.
    val panelShadow = TermioGlass.panelShadowFor(waterback?.opacitySlider ?: 0.6f)

    // Compose 用 MutableInteractionSource 区分 press 状态
    val interactionSource = remember { MutableInteractionSource() }
    // This stays false unless the clickable below is attached, which happens only for INTERACTIVE
    // with a non-null onClick.
    val isPressed by interactionSource.collectIsPressedAsState()

    // glass 模式下，按压随 press 进度淡入的叠加层
    val pressAlpha by androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (isPressed) 1f else 0f,
        animationSpec = androidx.compose.animation.core.tween<Float>(150),
        label = "card-press",
    )

    // 按下时把卡片整体缩放到 0.96
    val pressScaleIndication = remember { PressScaleIndication(pressedScale = 0.96f) }

    // 阴影 + 边框 + 背景 + 内容
    // 顺序策略：
    //   1. shadow — 在 clip 之前 → 阴影可以自然外溢，不被裁切
    //   2. clip   — 把边框、背景、按压层裁成 shape
    //   3. background — clip 之后才加 → 圆角自然锁住
    val baseModifier = modifier
        // panel 级阴影（仅 glass 模式）。HERO/selected 路径另有自己的 shadow，
        // 跳过这里以免双层阴影叠加。
        .then(
            if (glassActive && variant != TermioCardVariant.HERO && !selected) Modifier.shadow(
                elevation = panelShadow.elevation,
                shape = shape,
                clip = false,
                ambientColor = Color.Black.copy(alpha = panelShadow.alpha),
                spotColor = Color.Black.copy(alpha = panelShadow.alpha),
            ) else Modifier
        )
        // HERO 强调：accent glow 阴影；selected 用 glass 的选中阴影。
        .then(
            when {
                // HERO is checked first, so a selected HERO card gets only the accent glow; the
                // panel shadow above is skipped for both cases.
                variant == TermioCardVariant.HERO -> Modifier.shadow(
                    elevation = 8.dp,
                    shape = shape,
                    ambientColor = TermioColors.accentDark.copy(alpha = 0.15f),
                    spotColor = TermioColors.accentDark.copy(alpha = 0.25f),
                )
                selected -> Modifier.shadow(
                    elevation = TermioGlass.selectedShadowElevation,
                    shape = shape,
                    ambientColor = TermioGlass.selectedShadowAmbient(),
                    spotColor = TermioGlass.selectedShadowSpot(),
                )
                else -> Modifier
            }
        )
        .indication(interactionSource, pressScaleIndication)
        .fillMaxWidth()
        .clip(shape)                  // 先裁形状
        .then(
            // glass 模式用 glassSurface，否则实色背景（INTERACTIVE 按下时稍深）
            if (glassActive) Modifier.glassSurface(bgColor)
            else Modifier.background(
                if (isPressed && variant == TermioCardVariant.INTERACTIVE) bgHover else bgColor,
            )
        )
        // 选中叠加、按压叠加与 hairline 边框在 clip 之后、内容之前画
        .drawBehind {
            // Inside the draw scope, toPx uses the current density, so the overlay corners match
            // the clip shape on any screen.
            val r = CornerRadius(cornerRadius.toPx())
            if (selected) {
                // The selected overlay is drawn first, so the press overlay and the border layer
                // on top of it.
                drawRoundRect(color = selectedOverlay, cornerRadius = r)
            }
            // 按压：glass 模式下按 press 进度淡入 pressedOverlay 叠加
            if (glassActive && variant == TermioCardVariant.INTERACTIVE && pressAlpha > 0f) {
                // If pressedOverlay had alpha 0.2, then about halfway through the 150 ms tween
                // pressAlpha is near 0.5, and this draws at roughly 0.1.
                drawRoundRect(
                    color = pressedOverlay.copy(alpha = pressedOverlay.alpha * pressAlpha),
                    cornerRadius = r,
                )
            }
            // The border is drawn last so it stays visible over both overlays; the stroke is
            // centred on the bounds, so the clip cuts off its outer half.
            drawRoundRect(
                color = borderColor,
                cornerRadius = r,
                style = Stroke(width = 0.5.dp.toPx()),
            )
        }
        .then(
            if (variant == TermioCardVariant.INTERACTIVE && onClick != null) {
                // The indication is null here because the visible feedback comes from
                // pressScaleIndication, which shares this interaction source.
                Modifier.clickable(interactionSource = interactionSource, indication = null, role = Role.Button, onClick = onClick)
            } else Modifier,
        )

    // Padding applied after baseModifier insets only the content, while the background and border
    // fill the whole card.
    Box(modifier = baseModifier.padding(actualPadding), contentAlignment = Alignment.TopStart) {
        content()
    }
}
