package com.selderel.termio.ui.crews

import com.selderel.termio.R

/** One of the three creation modes on the sheet. */
enum class CreateCrewMode(val labelRes: Int) {
    /**
     * labelRes is the string resource shown for each mode.
     */
    SPAWN(R.string.crew_mode_spawn),
    USE_EXISTING(R.string.crew_mode_existing),
    PLAIN_TERMINAL(R.string.crew_mode_plain_terminal),
}
