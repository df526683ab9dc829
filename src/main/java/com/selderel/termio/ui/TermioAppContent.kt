/*
 * Wraps the app body in composition locals taken from the container. Descendants can then reach
 * the image loaders, attachment resolvers, relay base URL and a paywall presenter without being
 * passed them. The presenter forwards each request, with its requires-phone flag, to the
 * subscription store. Once the locals are provided, the body is built and invoked.
 */
package com.selderel.termio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember

import com.selderel.termio.di.AppContainer
import com.selderel.termio.ui.board.LocalRelayBaseUrl
import com.selderel.termio.ui.image.LocalAttachmentModelResolver
import com.selderel.termio.ui.image.LocalAttachmentThumbnailModelResolver
import com.selderel.termio.ui.image.LocalAuthedImageLoader
import com.selderel.termio.ui.image.LocalImageModelResolver
import com.selderel.termio.ui.subscription.LocalPaywallPresenter
import com.selderel.termio.ui.subscription.PaywallPresenter

internal class TermioAppContent(
    private val container: AppContainer,
    private val onTryDemo: (() -> Unit)?,
    private val onExitDemo: (() -> Unit)?,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Keyed on the container, so recomposition reuses the same presenter until the container
        // instance changes.
        val paywallPresenter = remember(container) {
            PaywallPresenter { requiresPhone ->
                container.subscriptionStore.presentPaywallIfNeeded(requiresPhone)
            }
        }
        CompositionLocalProvider(
            LocalAuthedImageLoader provides container.authedImageLoader,
            LocalImageModelResolver provides container.imageModelResolver,
            LocalAttachmentModelResolver provides container.attachmentModelResolver,
            LocalAttachmentThumbnailModelResolver provides container.attachmentThumbnailModelResolver,
            LocalRelayBaseUrl provides container.relayBaseUrl,
            LocalPaywallPresenter provides paywallPresenter,
        ) {
            // Constructs the body and calls it at once, inside the provider so it sees the locals
            // above.
            TermioAppBody(container = container, onTryDemo = onTryDemo, onExitDemo = onExitDemo)()
        }
    }
}
