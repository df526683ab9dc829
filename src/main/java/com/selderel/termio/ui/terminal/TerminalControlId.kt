/*
 * Terminal controls; each lowercased name forms part of a stored position key.
 */
package com.selderel.termio.ui.terminal

enum class TerminalControlId {
    KEYBOARD,
    SETTINGS
}
