/*
 * Keeps a whole group of inputs above the soft keyboard. The column records whether any child
 * holds focus, and through a BringIntoViewRequester attached to itself asks its scrolling parents
 * to reveal the full block each time focus or the keyboard inset changes while both are present.
 */
package com.selderel.termio.ui.designsystem

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalDensity

/**
 * Stacks [content] in a column that scrolls itself fully into view while a field inside it has
 * focus and the keyboard opens or grows, so the whole editor (prompt, field and its buttons) stays
 * above the keyboard, not just the focused field.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun KeyboardAwareFocusBlock(content: @Composable ColumnScope.() -> Unit) {
    // Remembered so one requester stays attached to the column across recompositions.
    val requester = remember { BringIntoViewRequester() }
    var hasFocus by remember { mutableStateOf(false) }
    // Reading the ime inset during composition recomposes this block on every keyboard height
    // change, which feeds the effect key below; 0 means the keyboard is closed.
    val imeBottom = WindowInsets.ime.getBottom(LocalDensity.current)
    // Re-run whenever the keyboard height changes, so the block is brought into view again once
    // the keyboard has finished animating in.
    LaunchedEffect(hasFocus, imeBottom) {
        if (hasFocus && imeBottom > 0) requester.bringIntoView()
    }
    Column(
        modifier = Modifier
            .bringIntoViewRequester(requester)
            .onFocusChanged { hasFocus = it.hasFocus },
        content = content,
    )
}
