/*
 * Clears a file delivery notice after four seconds, unless a different notice has replaced it
 * meanwhile.
 */
package com.selderel.termio.store

import kotlinx.coroutines.delay

internal suspend fun ConversationStore.clearFileDeliveryNotice(notice: ConversationStore.FileDeliveryNotice) {
    delay(4000)
    if (_ui.value.fileDeliveryNotice == notice) {
        _ui.value = _ui.value.copy(fileDeliveryNotice = null)
    }
}
