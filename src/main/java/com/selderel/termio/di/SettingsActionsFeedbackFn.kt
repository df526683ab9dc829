/*
 * Sends feedback text, category and images to the relay, after converting image bytes with
 * FeedbackImage.relayArgs.
 */
package com.selderel.termio.di

import com.selderel.termio.network.RelayClient
import com.selderel.termio.ui.settings.FeedbackImage

class SettingsActionsFeedbackFn(private val client: RelayClient) {
    suspend operator fun invoke(category: String, text: String, images: List<ByteArray>) {
        val feedbackImages = images.mapNotNull { bytes ->
            val (base, type) = FeedbackImage.relayArgs(bytes)
            // An image whose base or type is null is dropped, not sent.
            if (base != null && type != null) base to type else null
        }
        client.sendFeedback(text, category, feedbackImages)
    }
}
