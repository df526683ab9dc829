package com.selderel.termio.ui.terminal

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selderel.termio.ui.designsystem.TermioTokens

/**
 * Fixed sizes, font sizes, alpha values and ink colors for the raw terminal keyboard, with light
 * and dark variants for each ink. The three ink functions pick a variant from TermioTokens.isDark
 * and, being composable, can only be called from composable code. The pair getters return both
 * variants as (light, dark) without that restriction.
 */
object RawTerminalKeyboardTokens {

    val capHeightPortrait: Dp = 55.333332f.dp
    val capHeightLandscape: Dp = 44.dp
    /**
     * Picks the row height by orientation, for example true gives 44.dp and false gives
     * 55.333332.dp.
     */
    fun capHeight(isLandscape: Boolean): Dp = if (isLandscape) capHeightLandscape else capHeightPortrait

    val gapX: Dp = 3.dp
    val gapY: Dp = 2.dp

    val padH: Dp = 8.dp

    val capCornerRadius: Dp = 12.dp

    val capBorderWidth: Dp = 0.5.dp
    /**
     * Unlike the Dp and sp values, the alpha and scale values are compile-time constants.
     */
    const val capBorderAlpha: Float = 0.35f
    val capBorderLatchedWidth: Dp = 1.dp

    const val latchTintAlpha: Float = 0.18f

    /**
     * A pressed cap is drawn at 0.96 of its full size.
     */
    const val pressedScale: Float = 0.96f

    val legendFontSize: TextUnit = 9.sp
    val legendActiveFontSize: TextUnit = 10.sp
    val baseFontSizeWithLegends: TextUnit = 11.sp
    /**
     * The larger size is for a cap with no legends; with legends, the base text drops to 11.sp.
     */
    val baseFontSizeSingle: TextUnit = 15.sp
    val legendPadding: Dp = 3.dp

    val headerTitleFontSize: TextUnit = 13.sp
    val headerActionFontSize: TextUnit = 15.sp

    private val KbdShiftInkLight = Color(0xFF8F4600)
    private val KbdShiftInkDark = Color(0xFFE0A87E)
    private val KbdFnInkLight = Color(0xFF175394)
    private val KbdFnInkDark = Color(0xFF8FB8E0)
    private val KbdHeaderInkLight = Color(0xFF3A3128)
    private val KbdHeaderInkDark = Color(0xFFF5EFE6)

    /**
     * Each pair is (light, dark), and a new Pair is built on every read.
     */
    val shiftInkPair: Pair<Color, Color> get() = KbdShiftInkLight to KbdShiftInkDark
    val fnInkPair: Pair<Color, Color> get() = KbdFnInkLight to KbdFnInkDark
    val headerInkPair: Pair<Color, Color> get() = KbdHeaderInkLight to KbdHeaderInkDark

    /**
     * Returns the dark ink when TermioTokens.isDark is true, otherwise the light ink.
     */
    @Composable
    fun kbdShiftInk(): Color = if (TermioTokens.isDark) KbdShiftInkDark else KbdShiftInkLight

    @Composable
    fun kbdFnInk(): Color = if (TermioTokens.isDark) KbdFnInkDark else KbdFnInkLight

    @Composable
    fun kbdHeaderInk(): Color = if (TermioTokens.isDark) KbdHeaderInkDark else KbdHeaderInkLight
}
