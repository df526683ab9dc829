/*
 * Renders one thumbnail in a lazy list of attachments: the byte array at the item's index is
 * decoded into a bitmap and shown as a cropped 56dp rounded square. If decoding fails, a sunken
 * placeholder box of the same size is shown instead. A small circular close button sits in the
 * top-right corner and calls onRemove with that index. The class has the four-argument
 * item-content function type, so it can be passed directly where lazy list item content is
 * expected, and invoke hands every argument on to the composable lambda.
 */
package com.selderel.termio.ui.composer

import android.graphics.BitmapFactory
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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.selderel.termio.R
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioTokens

/**
 * The lazy-list index is used directly to index attachments, so it must be within the list's
 * bounds. onRemove receives that same index, not a stable key.
 */
internal class AttachmentItem(val attachments: List<ByteArray>, val borderSoft: Color, val bgSunken: Color, val onRemove: (Int) -> Unit) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    // Item content; the compose compiler gives it the (scope, index, composer, flags) form that invoke forwards to
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val bytes = attachments.get(index)
        // Decoded once per byte array; data that fails to decode yields null
        val imageBitmap = remember(bytes) { runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }.getOrNull() }
        Box(contentAlignment = Alignment.TopStart, content = {
            if (imageBitmap != null) {
                // The clip and the border share one corner radius, so the border follows the
                // rounded corners. The image's accessibility label counts from one, so index 0 is
                // announced as attachment number 1.
                Box(modifier = Modifier.size(56.dp).clip(RoundedCornerShape(TermioRadius.sm)).border(0.5.dp, borderSoft, RoundedCornerShape(TermioRadius.sm)), content = {
                    Image(bitmap = imageBitmap, contentDescription = stringResource(R.string.term_attachment_number, (index + 1)), modifier = Modifier.size(56.dp).clip(RoundedCornerShape(TermioRadius.sm)), contentScale = ContentScale.Crop)
                })
            } else {
                // The placeholder keeps the image box's 56dp size and border, so an undecodable
                // attachment takes the same space in the row.
                Box(modifier = Modifier.size(56.dp).clip(RoundedCornerShape(TermioRadius.sm)).background(bgSunken).border(0.5.dp, borderSoft, RoundedCornerShape(TermioRadius.sm)))
            }
            Box(modifier = Modifier.align(Alignment.TopEnd).padding(2.dp).size(18.dp).clip(CircleShape).background(TermioTokens.fgPrimary().copy(0.8f)).clickable(onClick = { onRemove(index) }), contentAlignment = Alignment.Center, content = {
                Icon(imageVector = Icons.Filled.Close, contentDescription = stringResource(R.string.term_remove), modifier = Modifier.size(12.dp), tint = TermioTokens.fgInverse())
            })
        })
    }

    /**
     * The cast is unchecked and relies on the composable lambda taking the composer and change
     * flags after its scope and index, in the same order as this invoke.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        (content as Function4<LazyItemScope, Int, Composer, Int, Unit>).invoke(scope, index, composer, changed)
    }
}
