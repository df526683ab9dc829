package com.selderel.termio.ui.terminal

/** What takeover chrome the screen shows. */
sealed interface TakeoverPresentation {
    data object None : TakeoverPresentation

    /**
     * LockBar carries no flavour; only Dialog needs one to pick its copy.
     */
    data object LockBar : TakeoverPresentation

    data class Dialog(
        val flavor: DisplacedFlavor,
    ) : TakeoverPresentation
}
