/*
 * A single answer choice: its label plus an optional description.
 */
package com.selderel.termio.model

data class AskUserQuestionOption(
    val label: String,
    val description: String?,
)
