package com.selderel.termio.store

import com.selderel.termio.model.SelectionStyle

/**
 * A choice the user has tapped locally and that is not yet confirmed.
 */
data class PendingTap(
    val optionIndex: Int,
    val value: String,
    val style: SelectionStyle?,
    /** Time of the tap, in milliseconds. */
    val startedAtMs: Long,
)
