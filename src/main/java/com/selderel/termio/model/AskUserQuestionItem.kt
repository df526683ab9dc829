/*
 * One question: its text, header, selection mode and offered choices.
 */
package com.selderel.termio.model

data class AskUserQuestionItem(
    val question: String,
    val header: String,
    val multiSelect: Boolean,
    val options: List<AskUserQuestionOption>,
)
