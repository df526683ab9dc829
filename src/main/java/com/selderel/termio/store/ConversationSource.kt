package com.selderel.termio.store

import com.selderel.termio.model.AskUserQuestion
import com.selderel.termio.model.ConversationStreamEvent
import com.selderel.termio.model.PaneStatusUpdate
import com.selderel.termio.model.RemoteMessage
import com.selderel.termio.network.RelayError
import com.selderel.termio.network.SendDeliveryState
import kotlinx.coroutines.flow.Flow

/**
 * Implementations are used by the conversation store. sendStatus and uploadFile throw
 * UnsupportedOperationException unless overridden.
 */
interface ConversationSource {
    /**
     * daemonId defaults to null.
     */
    fun conversationStream(paneId: String, limit: Int, daemonId: Int? = null): Flow<ConversationStreamEvent>
    fun paneStatusStream(paneId: String): Flow<PaneStatusUpdate>
    /** Delivery state of the send identified by [entryUuid]. */
    suspend fun sendStatus(entryUuid: String): SendDeliveryState =
        throw UnsupportedOperationException("send status is unavailable")

    /**
     * submitKey defaults to a carriage return.
     */
    suspend fun send(paneId: String, text: String, entryUuid: String, submitKey: String = "\r", daemonId: Int? = null)
    /** Uploads images to the pane together with [text] as the entry identified by [entryUuid]. */
    @Throws(RelayError::class)
    suspend fun uploadImages(paneId: String, images: List<ByteArray>, mimeTypes: List<String>, text: String, entryUuid: String, daemonId: Int? = null)
    /** Uploads a file to the pane; returns the filenames reported for the upload. */
    @Throws(RelayError::class)
    suspend fun uploadFile(paneId: String, fileData: ByteArray, filename: String, mimeType: String, text: String, daemonId: Int? = null): List<String> =
        throw UnsupportedOperationException("file upload is unavailable")

    suspend fun messages(paneId: String, sinceMs: Long, limit: Int): List<RemoteMessage>
    /** Paging for load-earlier: messages created before [beforeMs]. */
    suspend fun messagesBefore(paneId: String, beforeMs: Long, limit: Int): List<RemoteMessage>
    suspend fun sendKey(paneId: String, keys: List<String>)
    suspend fun stopAgent(paneId: String)
    /**
     * optionIndex and optionIndices are both passed, so the single choice and the multi-choice set
     * travel together.
     */
    suspend fun answerPopup(paneId: String, toolUseId: String, optionIndex: Int, optionIndices: List<Int>)
    suspend fun dismissPopup(paneId: String, toolUseId: String)

    /** Open agent asks for the pane; null when unknown. An empty list means none are open. */
    suspend fun pendingAgentAsks(paneId: String): List<AskUserQuestion>? = emptyList()
}
