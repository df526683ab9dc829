/*
 * Adapts a RelayClient to ConversationSource by forwarding every method to the matching relay call
 * with its arguments unchanged, holding no state of its own. Reads come either as flows or as
 * suspending fetches of message lists, paged forward from sinceMs or backward from beforeMs.
 * Writes cover sending text, checking delivery by entryUuid, uploading images or a file, and
 * answering or dismissing popups.
 */
package com.selderel.termio.store

import com.selderel.termio.model.AskUserQuestion
import com.selderel.termio.model.ConversationStreamEvent
import com.selderel.termio.model.PaneStatusUpdate
import com.selderel.termio.model.RemoteMessage
import com.selderel.termio.network.RelayClient
import com.selderel.termio.network.RelayError
import com.selderel.termio.network.SendDeliveryState
import kotlinx.coroutines.flow.Flow

/** Relay-backed implementation of [ConversationSource]. */
class RelayConversationSource(private val relay: RelayClient) : ConversationSource {
    override fun conversationStream(
        paneId: String, limit: Int, daemonId: Int?,
    ): Flow<ConversationStreamEvent> = relay.conversationStream(paneId, limit, daemonId)

    override fun paneStatusStream(paneId: String): Flow<PaneStatusUpdate> =
        relay.paneStatusStream(paneId)

    /**
     * Fetches at most limit messages relative to sinceMs; messagesBefore below is the counterpart
     * that pages older history from beforeMs.
     */
    override suspend fun messages(
        paneId: String, sinceMs: Long, limit: Int,
    ): List<RemoteMessage> = relay.messages(paneId, sinceMs, limit)

    override suspend fun messagesBefore(
        paneId: String, beforeMs: Long, limit: Int,
    ): List<RemoteMessage> = relay.messagesBefore(paneId, beforeMs, limit)

    /**
     * entryUuid, submitKey and daemonId are forwarded as given, so a null daemonId reaches the relay
     * unchanged.
     */
    override suspend fun send(
        paneId: String, text: String, entryUuid: String, submitKey: String, daemonId: Int?,
    ) = relay.send(paneId, text, entryUuid, submitKey, daemonId)

    /**
     * Delivery state is keyed by entryUuid, the same id that send and uploadImages take.
     */
    override suspend fun sendStatus(entryUuid: String): SendDeliveryState =
        relay.sendStatus(entryUuid)

    /**
     * images and mimeTypes are separate lists forwarded as given, and this layer does not check
     * that their sizes match.
     */
    @Throws(RelayError::class)
    override suspend fun uploadImages(
        paneId: String, images: List<ByteArray>, mimeTypes: List<String>,
        text: String, entryUuid: String, daemonId: Int?,
    ) = relay.uploadImages(paneId, images, mimeTypes, text, entryUuid, daemonId)

    /**
     * Returns the relay's list of strings as is; unlike uploadImages, it takes no entryUuid.
     */
    @Throws(RelayError::class)
    override suspend fun uploadFile(
        paneId: String, fileData: ByteArray, filename: String, mimeType: String,
        text: String, daemonId: Int?,
    ): List<String> = relay.uploadFile(paneId, fileData, filename, mimeType, text, daemonId)

    override suspend fun stopAgent(paneId: String) = relay.stopAgent(paneId)

    override suspend fun sendKey(paneId: String, keys: List<String>) =
        relay.sendKey(paneId, keys)

    override suspend fun answerPopup(
        paneId: String, toolUseId: String, optionIndex: Int, optionIndices: List<Int>,
    ) = relay.answerPopup(paneId, toolUseId, optionIndex, optionIndices)

    override suspend fun dismissPopup(paneId: String, toolUseId: String) =
        relay.dismissPopup(paneId, toolUseId)

    override suspend fun pendingAgentAsks(paneId: String): List<AskUserQuestion> =
        relay.pendingAgentAsks(paneId)
}
