/*
 * Screen orientations; positions are stored separately for each, keyed by lowercased name.
 */
package com.selderel.termio.ui.terminal

enum class TerminalControlOrientation {
    PORTRAIT,
    LANDSCAPE
}
