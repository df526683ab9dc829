/*
 * Implements ConversationSource with no backing transport: only pane %3 gets a live stream, which
 * delivers MockAuq.event once and then stays open, and every history and status query returns
 * empty. Write calls go through writable(), which throws when the instance was built read-only and
 * otherwise does nothing; popup answers and dismissals skip that check.
 */
package com.selderel.termio.ui.panes

import com.selderel.termio.model.ConversationStreamEvent
import com.selderel.termio.model.PaneStatusUpdate
import com.selderel.termio.model.RemoteMessage
import com.selderel.termio.store.ConversationSource
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow

class MockConversationSource(private val readOnly: Boolean = false) : ConversationSource {

    /**
     * The IllegalStateException message is what a caller sees on a rejected write; when readOnly
     * is false this returns Unit, which is also the result of send, uploadImages, stopAgent and
     * sendKey.
     */
    private fun writable() {
        if (readOnly) throw IllegalStateException(
            "Demo mode is read-only — your message was not sent."
        )
    }

    /**
     * limit and daemonId are ignored, and any pane id other than "%3" gets a flow that completes
     * without emitting.
     */
    override fun conversationStream(
        paneId: String,
        limit: Int,
        daemonId: Int?
    ): Flow<ConversationStreamEvent> = if (paneId == "%3") flow {
        // Emits the mock AskUserQuestion tool_use for pane %3, then never completes.
        emit(ConversationStreamEvent.LiveEvent(paneId, MockAuq.event))
        awaitCancellation()
    } else emptyFlow()
    override fun paneStatusStream(paneId: String): Flow<PaneStatusUpdate> = emptyFlow()
    override suspend fun messages(paneId: String, sinceMs: Long, limit: Int) =
        emptyList<RemoteMessage>()
    override suspend fun messagesBefore(paneId: String, beforeMs: Long, limit: Int) =
        emptyList<RemoteMessage>()

    override suspend fun send(
        paneId: String,
        text: String,
        entryUuid: String,
        submitKey: String,
        daemonId: Int?,
    ) = writable()

    override suspend fun uploadImages(
        paneId: String, images: List<ByteArray>, mimeTypes: List<String>,
        text: String, entryUuid: String, daemonId: Int?,
    ) = writable()

    override suspend fun uploadFile(
        paneId: String, fileData: ByteArray, filename: String, mimeType: String,
        text: String, daemonId: Int?,
    ): List<String> {
        // The check runs before the return, so in read-only mode the caller gets the exception
        // rather than an empty list.
        writable()
        return emptyList()
    }

    override suspend fun stopAgent(paneId: String) = writable()
    override suspend fun sendKey(paneId: String, keys: List<String>) = writable()

    // Popup answers are a no-op in the demo.
    override suspend fun answerPopup(
        paneId: String,
        toolUseId: String,
        optionIndex: Int,
        optionIndices: List<Int>,
    ) = Unit
    override suspend fun dismissPopup(paneId: String, toolUseId: String) = Unit
}
