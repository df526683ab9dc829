/*
 * Derives the fill-screen toggle's icon, description and visibility from plain boolean state.
 */
package com.selderel.termio.ui.terminal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Shows the action a tap would take, so the exit icon appears while filling.
 */
fun fillScreenToggleIcon(fillScreen: Boolean): ImageVector =
    if (fillScreen) Icons.Filled.FullscreenExit else Icons.Filled.Fullscreen

fun fillScreenToggleDescription(fillScreen: Boolean): String =
    if (fillScreen) {
        "Exit fill screen (restore Mac grid)"
    } else {
        "Fill screen (resizes the pane to your phone; reflows the Mac grid)"
    }

/**
 * Either flag being false hides the toggle.
 */
fun fillScreenToggleVisible(realTerminalDefault: Boolean, hasRelayClient: Boolean): Boolean =
    realTerminalDefault && hasRelayClient
