/*
 * Keeps per-pane compose state. Text drafts and last-sent inputs sit in maps that are loaded once
 * from SharedPreferences at construction and written through on every change. Pending file and
 * image attachments live only in memory, as StateFlows created lazily for each pane. Without
 * prefs, all state is memory-only.
 */
package com.selderel.termio.store

import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

class MessageDraftStore(
    private val prefs: SharedPreferences? = null,
) {
    private companion object {
        const val KEY_PREFIX = "draft."
        const val LAST_SENT_KEY_PREFIX = "lastSent."
        const val MAX_PENDING_IMAGES = 9
    }

    /**
     * Loaded once at construction; later reads come from this map, not from prefs.
     */
    private val drafts = readAll()
    private val lastSent = readAllLastSent()
    private val pendingFiles = mutableMapOf<String, MutableStateFlow<PendingFileAttachment?>>()
    private val pendingImages = mutableMapOf<String, MutableStateFlow<List<ByteArray>>>()

    /**
     * Keeps only string values under the prefix and strips the prefix, so "draft.p1" becomes key
     * "p1"; entries whose value is not a String are dropped.
     */
    private fun readAll(): MutableMap<String, String> {
        val p = prefs ?: return mutableMapOf()
        return p.all.filterKeys { it.startsWith(KEY_PREFIX) }
            .mapNotNull { (k, v) -> (v as? String)?.let { k.removePrefix(KEY_PREFIX) to it } }
            .toMap(mutableMapOf())
    }

    private fun readAllLastSent(): MutableMap<String, String> {
        val p = prefs ?: return mutableMapOf()
        return p.all.filterKeys { it.startsWith(LAST_SENT_KEY_PREFIX) }
            .mapNotNull { (k, v) -> (v as? String)?.let { k.removePrefix(LAST_SENT_KEY_PREFIX) to it } }
            .toMap(mutableMapOf())
    }

    fun draft(paneId: String): String = drafts[paneId].orEmpty()

    /**
     * Blank text (empty or whitespace-only) deletes the draft instead of storing it, so draft()
     * then returns an empty string.
     */
    fun setDraft(text: String, paneId: String) {
        if (text.isBlank()) {
            drafts.remove(paneId)
            prefs?.edit()?.remove(KEY_PREFIX + paneId)?.apply()
        } else {
            drafts[paneId] = text
            prefs?.edit()?.putString(KEY_PREFIX + paneId, text)?.apply()
        }
    }

    fun clear(paneId: String) = setDraft("", paneId)

    /**
     * getOrPut lets a reader that subscribes before any setPendingFile call share the same flow
     * that later writes update.
     */
    fun pendingFile(paneId: String): StateFlow<PendingFileAttachment?> =
        pendingFiles.getOrPut(paneId) { MutableStateFlow(null) }.asStateFlow()

    fun setPendingFile(paneId: String, file: PendingFileAttachment?) {
        pendingFiles.getOrPut(paneId) { MutableStateFlow(null) }.value = file
    }

    fun pendingImages(paneId: String): StateFlow<List<ByteArray>> =
        pendingImagesFlow(paneId).asStateFlow()

    fun setPendingImages(paneId: String, images: List<ByteArray>) {
        // A list of 12 images keeps only the first 9.
        pendingImagesFlow(paneId).value = images.take(MAX_PENDING_IMAGES)
    }

    fun appendPendingImages(paneId: String, images: List<ByteArray>) {
        val flow = pendingImagesFlow(paneId)
        // Appends first, then truncates: with 7 images stored and 4 appended, only the first 2 new
        // ones are kept.
        flow.value = (flow.value + images).take(MAX_PENDING_IMAGES)
    }

    private fun pendingImagesFlow(paneId: String): MutableStateFlow<List<ByteArray>> =
        pendingImages.getOrPut(paneId) { MutableStateFlow(emptyList()) }

    fun recordSent(text: String, images: List<ByteArray>, paneId: String) {
        // When both text and images are empty, the previous last-sent input stays in place.
        if (text.isBlank() && images.isEmpty()) return
        val serialized = Json.encodeToString(LastSentInput.serializer(), LastSentInput.of(text, images))
        lastSent[paneId] = serialized
        prefs?.edit()?.putString(LAST_SENT_KEY_PREFIX + paneId, serialized)?.apply()
    }

    fun lastSentInput(paneId: String): LastSentInput? {
        val raw = lastSent[paneId] ?: return null
        // Stored JSON that cannot be decoded yields null instead of throwing.
        return runCatching { Json.decodeFromString(LastSentInput.serializer(), raw) }
            .getOrNull()
    }
}
