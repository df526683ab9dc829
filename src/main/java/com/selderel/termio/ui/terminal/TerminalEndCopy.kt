/*
 * Pairs a message string with a flag telling whether it is displaced.
 */
package com.selderel.termio.ui.terminal

data class TerminalEndCopy(
    val message: String,
    val isDisplaced: Boolean
)
