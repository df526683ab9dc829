package com.selderel.termio.ui.board

/**
 * An exhaustive `when` over this must handle all three tones.
 */
enum class ActionTone { NEUTRAL, OK, DANGER }
