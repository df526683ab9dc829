package com.selderel.termio.ui.image

/** State machine for the "save all" action. */
internal sealed class SaveAllState {
    object Idle : SaveAllState()
    /**
     * Progress of a batch in flight: done items out of total.
     */
    data class Saving(val done: Int, val total: Int) : SaveAllState()
    /** Batch finished: [saved] of [total] items. */
    data class Result(val saved: Int, val total: Int) : SaveAllState()
}
