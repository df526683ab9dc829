package com.selderel.termio.ui.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Material vocabulary for Glass mode.
 */
object TermioGlass {
    /** Background opacity for surfaces in Glass mode. */
    const val panelOpacity: Float = 0.6f

    /**
     * Built once when the object loads, so baseGradient hands back the same Brush for each theme
     * instead of allocating one on every recomposition.
     */
    private val BaseGradientDark: Brush = Brush.verticalGradient(
        0.0f to Color(0xFF1A2231),
        0.45f to Color(0xFF121826),
        0.80f to Color(0xFF0C101A),
        1.00f to Color(0xFF090C13),
    )

    private val BaseGradientLight: Brush = Brush.verticalGradient(
        0.0f to Color(0xFFF3F5FA),
        0.5f to Color(0xFFEAEDF5),
        1.0f to Color(0xFFDFE3EE),
    )

    /**
     * Reads the theme through TermioTokens, so this can only be called from composition.
     */
    @Composable
    fun baseGradient(): Brush = if (TermioTokens.isDark()) BaseGradientDark else BaseGradientLight

    @Composable
    fun hairline(): Color = if (TermioTokens.isDark()) Color.White.copy(alpha = 0.08f) else Color.Black.copy(alpha = 0.08f)

    @Composable
    fun pressedOverlay(): Color = if (TermioTokens.isDark()) Color.White.copy(alpha = 0.08f) else Color.Black.copy(alpha = 0.06f)

    @Composable
    fun selectedOverlay(): Color = TermioTokens.accent().copy(alpha = 0.14f)

    @Composable
    fun headerGradient(): Brush = if (TermioTokens.isDark())
            /**
             * Both variants fade to transparent at the bottom. Light uses a much stronger white so
             * the sheen still shows on the pale base.
             */
            Brush.verticalGradient(0f to Color.White.copy(alpha = 0.06f), 1f to Color.Transparent)
        else
            Brush.verticalGradient(0f to Color.White.copy(alpha = 0.5f), 1f to Color.Transparent)

    // Selected-state card shadow.
    // Ambient + spot use accent color at reduced alpha.
    @Composable
    fun selectedShadowAmbient(): Color = TermioTokens.accent().copy(alpha = 0.15f)

    @Composable
    fun selectedShadowSpot(): Color = TermioTokens.accent().copy(alpha = 0.25f)

    val selectedShadowElevation: androidx.compose.ui.unit.Dp = 6.dp

    // Dialog scrim alpha.
    const val dialogScrimAlpha: Float = 0.55f

    // Floating accessory disc: tiny translucent circle + chevron icon.
    val floatingDiscVisibleSize: androidx.compose.ui.unit.Dp = 24.dp
    val floatingDiscBorderWidth: androidx.compose.ui.unit.Dp = 0.5.dp
    const val floatingDiscBorderAlpha: Float = 0.35f
    const val floatingDiscFillAlpha: Float = 0.2f
    const val floatingDiscSheenAlpha: Float = 0.12f
    val floatingDiscIconSize: androidx.compose.ui.unit.Dp = 16.dp
    val floatingColumnWidth: androidx.compose.ui.unit.Dp = 46.dp
    // Highlight alpha for key presses in solid mode.
    const val solidKeyPressHighlightAlpha: Float = 0.2f

    data class PanelShadow(val alpha: Float, val elevation: androidx.compose.ui.unit.Dp)

    /**
     * Panel shadow that scales with surface opacity.
     *
     * Ramps from zero to its maximum at surfaceOpacity=panelOpacity and stays there for
     * more opaque surfaces (t clamps at 1).
     */
    fun panelShadowFor(surfaceOpacity: Float): PanelShadow {
        /**
         * Ratio of the surface opacity to panelOpacity, clamped to 0..1. Example: surfaceOpacity
         * 0.3 gives t 0.5, so alpha 0.12 and elevation 6dp. A negative opacity gives no shadow.
         */
        val t = (surfaceOpacity / panelOpacity).coerceIn(0f, 1f)
        return PanelShadow(alpha = 0.24f * t, elevation = 12.dp * t)
    }
}
