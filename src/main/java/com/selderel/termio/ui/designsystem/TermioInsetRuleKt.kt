/*
 * Draws a full-height vertical line whose thickness comes from TermioSpacing.insetRule and whose
 * fill is the theme's soft border color.
 */
@file:JvmName("TermioInsetRuleKt")

package com.selderel.termio.ui.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Vertical inset rule drawn in the soft border color.
 */
@Composable
fun TermioInsetRule(
    modifier: Modifier = Modifier,
) {
    // The caller's modifier comes first, so any size it sets bounds the fill and width applied
    // after it.
    Box(
        modifier = modifier
            .fillMaxHeight()
            .width(TermioSpacing.insetRule)
            .background(TermioTokens.borderSoft()),
    )
}
