/*
 * Draws one attached feedback image as a small tile with a remove button. The class holds the list
 * of image bytes, the colors and a removal callback, and its invoke, run inside a lazy list item,
 * reads the bytes at the given index. It decodes them into a bitmap, draws them in a 56dp rounded,
 * bordered tile, and overlays an 18dp round close button. Tapping that button passes the same
 * index to onRemove.
 */
package com.selderel.termio.ui.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.designsystem.TermioRadius

// Content of one thumbnail in the feedback image row: the decoded image plus a remove button.
internal class FeedbackImageThumbnailRowItem(
    private val images: List<ByteArray>,
    private val borderSoft: Color,
    private val fgPrimary: Color,
    private val onRemove: (Int) -> Unit,
    private val fgInverse: Color,
) {

    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must be within images, or this lookup throws IndexOutOfBoundsException.
        val imgBytes = images[index]
        // Keyed on the array, so recompositions reuse the decoded bitmap. Because ByteArray
        // equality is by identity, only a different array instance triggers a new decode.
        val bitmap = remember(imgBytes) {
            // decodeByteArray returns null for data it cannot decode, and getOrNull also maps any
            // thrown exception to null. Either way the bitmap is null rather than crashing
            // composition.
            runCatching {
                android.graphics.BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.size)
                    ?.asImageBitmap()
            }.getOrNull()
        }

        // The outer box takes the tile's 56dp size, so aligning the button TopEnd with 2dp padding
        // places it inside the tile's top-right corner.
        Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
            Box(
                modifier = Modifier.size(56.dp).clip(RoundedCornerShape(TermioRadius.sm)).border(
                    width = 0.5.dp,
                    color = borderSoft,
                    shape = RoundedCornerShape(TermioRadius.sm),
                ),
                contentAlignment = Alignment.TopStart,
            ) {
                // With no bitmap the tile shows only its border, but the remove button below is
                // still drawn, so an undecodable attachment can still be removed.
                if (bitmap != null) {
                    // Crop fills the whole 56dp square while keeping the aspect ratio, and the
                    // clip rounds the cropped corners.
                    Image(
                        bitmap = bitmap,
                        contentDescription = null,
                        modifier = Modifier.size(56.dp).clip(RoundedCornerShape(TermioRadius.sm)),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            // Remove button
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(2.dp)
                    .size(18.dp)
                    .clip(CircleShape)
                    .background(fgPrimary.copy(alpha = 0.8f))
                    .clickable { onRemove(index) }
                    .testTagId("feedback-image-remove-$index"),
                contentAlignment = Alignment.Center,
            ) {
                // The 12dp icon inside the 18dp circle leaves a 3dp margin on each side.
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = fgInverse,
                )
            }
        }
    }
}
