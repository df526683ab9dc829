/*
 * Renders one page of an image lightbox pager by picking a model resolver for that page's item and
 * passing it to LightboxPage. The zoom flag and background alpha are state objects handed in from
 * outside and shared by every page. Each page's callbacks write to them only while that page is
 * the pager's current page, so pages that are off screen or settling cannot overwrite the visible
 * page's state.
 */
package com.selderel.termio.ui.image

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import coil.ImageLoader

internal class ImageLightboxPageContent(
    private val items: List<LightboxItem>,
    private val pagerState: PagerState,
    private val loader: ImageLoader,
    private val onDismiss: () -> Unit,
    private val defaultResolver: ImageModelResolver,
    private val currentPageZoomed: MutableState<Boolean>,
    private val dismissBgAlpha: MutableFloatState,
) {
    @Composable
    operator fun invoke(pagerScope: PagerScope, page: Int) {
        val item = items[page]
        val isCurrent = page == pagerState.currentPage
        val resolver = resolverFor(defaultResolver, items[page])
        // Only the currently shown page may drive the shared zoom / background state.
        val onZoomChanged: (Boolean) -> Unit = remember(page, pagerState) {
            { zoomed ->
                if (page == pagerState.currentPage) {
                    currentPageZoomed.value = zoomed
                }
            }
        }
        // For example, a drag on page 2 that reports alpha 0.4 changes the shared background only
        // while page 2 is current.
        val onDrag: (Float) -> Unit = remember(page, pagerState) {
            { alpha ->
                if (page == pagerState.currentPage) {
                    dismissBgAlpha.floatValue = alpha
                }
            }
        }
        LightboxPage(
            item = item,
            isCurrent = isCurrent,
            loader = loader,
            resolver = resolver,
            onDismiss = onDismiss,
            onZoomChanged = onZoomChanged,
            onDrag = onDrag,
        )
    }
}
