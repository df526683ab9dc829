package com.selderel.termio.store

import com.selderel.termio.model.AwaitingOption

/**
 * Fingerprint of an awaiting prompt: its question and sorted option labels,
 * compared by value.
 */
data class AwaitingFingerprint(
    val question: String?,
    val optionLabels: List<String>,
) {
    companion object {
        /**
         * Sorting makes option order irrelevant, so options [B, A] and [A, B] give equal
         * fingerprints.
         */
        fun of(question: String?, options: List<AwaitingOption>): AwaitingFingerprint =
            AwaitingFingerprint(question, options.map { it.label }.sorted())
    }
}
