package com.selderel.termio.model

import kotlinx.serialization.Serializable

/**
 * State the daemon reports for a single pane.
 *
 * Wire form is a tagged JSON object:
 *
 * ```
 * {"state":"idle"}
 * {"state":"thinking","elapsedSec":12}
 * {"state":"awaiting","options":[…],"question":"…","selectionStyle":"numbered"}
 * ```
 *
 * Any other / missing state yields [Idle].
 */
@Serializable(with = PaneStatusSerializer::class)
sealed interface PaneStatus {
    /**
     * This is also the result for a missing, null or unrecognised state.
     */
    data object Idle : PaneStatus

    /**
     * elapsedSec is 0 when the field is missing or not an integer.
     */
    data class Thinking(
        val elapsedSec: Int,
    ) : PaneStatus

    /**
     * options is empty when missing or undecodable. question and selectionStyle are null when
     * absent or unrecognised.
     */
    data class Awaiting(
        val options: List<AwaitingOption>,
        val question: String?,
        val selectionStyle: SelectionStyle?,
    ) : PaneStatus
}
