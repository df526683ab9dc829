/*
 * Hands the answer the user picked for a tool-use question to the conversation store, passing both
 * index arguments unchanged.
 */
package com.selderel.termio.ui.panes

import com.selderel.termio.store.ConversationStore

suspend fun answerUserQuestion(
    convo: ConversationStore,
    toolUseId: String,
    optionIndex: Int,
    optionIndices: List<Int>,
) {
    convo.answerAskUserQuestion(toolUseId, optionIndex, optionIndices)
}
