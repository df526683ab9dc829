/*
 * Maps each DisplacedFlavor to its title and body text, either as string resource ids or as fixed
 * English strings; the two pairs of functions cover the same flavours in parallel.
 */
package com.selderel.termio.ui.terminal

import com.selderel.termio.R

/**
 * Display strings for each displaced flavour, as string resources and as plain text.
 */
internal object TakeoverCopy {
    /**
     * There is no else branch, so a new DisplacedFlavor won't compile until every when here covers
     * it.
     */
    fun titleRes(flavor: DisplacedFlavor): Int =
        when (flavor) {
            DisplacedFlavor.OPENED_THERE -> R.string.term_takeover_title_opened
            DisplacedFlavor.OTHER_DEVICE -> R.string.term_takeover_title_away
        }

    fun bodyRes(flavor: DisplacedFlavor): Int =
        when (flavor) {
            DisplacedFlavor.OPENED_THERE -> R.string.term_takeover_body_opened
            DisplacedFlavor.OTHER_DEVICE -> R.string.term_takeover_body_away
        }

    // Plain-string copy for each flavour.
    fun title(flavor: DisplacedFlavor): String =
        when (flavor) {
            DisplacedFlavor.OPENED_THERE -> "Another device took over"
            DisplacedFlavor.OTHER_DEVICE -> "Taken over while you were away"
        }

    /**
     * Both bodies end with the same read-only sentence, and only the stated cause differs.
     */
    fun body(flavor: DisplacedFlavor): String =
        when (flavor) {
            DisplacedFlavor.OPENED_THERE ->
                "This terminal was just opened on another device, so it has control. " +
                    "You're watching read-only."
            DisplacedFlavor.OTHER_DEVICE ->
                "Another device started controlling this terminal while this one was away. " +
                    "You're watching read-only."
        }
}
