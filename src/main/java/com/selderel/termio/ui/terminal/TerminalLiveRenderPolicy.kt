package com.selderel.termio.ui.terminal

/** Text-shaping policy for live terminal rows. */
object TerminalLiveRenderPolicy {
    /**
     * Const values are inlined where read, so changing them needs recompiling every user.
     */
    const val allowWrapInLiveRows: Boolean = true
    const val detectLinksInLiveRows: Boolean = true
}
