/*
 * Splits the attachment into bytes, filename and MIME type, then passes them with the text to the
 * store's sendFile.
 */
package com.selderel.termio.ui.panes

import com.selderel.termio.store.ConversationStore
import com.selderel.termio.store.PendingFileAttachment

suspend fun sendFile(store: ConversationStore, attachment: PendingFileAttachment, text: String) {
    store.sendFile(attachment.bytes, attachment.filename, attachment.mimeType, text)
}
