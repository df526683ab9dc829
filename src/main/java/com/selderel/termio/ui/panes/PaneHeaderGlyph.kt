package com.selderel.termio.ui.panes

/**
 * One glyph slot in the pane header's trailing cluster.
 */
internal enum class PaneHeaderGlyph { EDIT, ADD, DONE }
