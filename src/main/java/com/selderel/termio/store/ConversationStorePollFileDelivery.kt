/*
 * Polls the delivery state of a pending file upload once a second, for up to thirty seconds, and
 * shows a delivery notice when the upload is committed.
 */
package com.selderel.termio.store

import com.selderel.termio.network.RelayError
import com.selderel.termio.network.SendDeliveryState
import kotlinx.coroutines.delay

internal suspend fun ConversationStore.pollFileDelivery(error: RelayError.FileDeliveryPending, filename: String) {
    repeat(30) {
        delay(1_000)
        when (source.sendStatus(error.deliveryId)) {
            SendDeliveryState.COMMITTED -> {
                _ui.value = _ui.value.copy(
                    fileDeliveryNotice = ConversationStore.FileDeliveryNotice(filename, null)
                )
                return
            }
            // Keeps polling; after thirty tries it returns with no notice.
            SendDeliveryState.PENDING, SendDeliveryState.ABSENT -> Unit
        }
    }
}
