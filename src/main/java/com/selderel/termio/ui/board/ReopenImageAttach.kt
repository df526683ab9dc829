/*
 * Composables for image attachments: one row previews locally picked images held as raw bytes,
 * with remove and add controls up to a cap, and one thumbnail loads an image from a relay server.
 * ReopenAttachRow decodes each byte array itself and reports taps back through index-based
 * callbacks, so the caller owns the list and must apply removals and additions. RelayThumbnail
 * reads the base URL and an image loader from composition locals, so an ancestor must provide both
 * or the thumbnail stays an empty bordered box.
 */
package com.selderel.termio.ui.board

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest
import com.selderel.termio.R
import com.selderel.termio.ui.designsystem.TermioRadius
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType
import com.selderel.termio.ui.image.LocalAuthedImageLoader
import com.selderel.termio.ui.testTagId

/**
 * 补充图片附件共享组件
 */

const val REOPEN_IMAGE_MAX_COUNT = 4

/**
 * Defaults to null, and with null RelayThumbnail draws only its empty frame, so a provider higher
 * in the tree must supply the server root.
 */
val LocalRelayBaseUrl = compositionLocalOf<String?> { null }

/**
 * Switches layout on whether the list is empty: an empty list gives a single full-width tappable
 * picker row, otherwise a horizontal strip of 56dp thumbnails, each with a remove badge, followed
 * by an add tile while room remains.
 */
@Composable
fun ReopenAttachRow(
    images: List<ByteArray>,
    onRemove: (Int) -> Unit,
    onAddMore: () -> Unit,
    modifier: Modifier = Modifier
) {
    val borderSoft = TermioTokens.borderSoft()
    val fgSecondary = TermioTokens.fgSecondary()
    val fgPrimary = TermioTokens.fgPrimary()
    val fgInverse = TermioTokens.fgInverse()
    val bgSunken = TermioTokens.bgSunken()
    if (images.isEmpty()) {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(TermioRadius.sm))
                .background(bgSunken)
                .clickable(onClick = onAddMore)
                .padding(horizontal = TermioSpacing.md, vertical = TermioSpacing.sm)
                .testTagId("reopen-photo-picker"),
            horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(imageVector = Icons.Filled.Photo, contentDescription = null,
                modifier = Modifier.size(18.dp), tint = fgSecondary)
            Text(text = stringResource(R.string.feedback_attach),
                style = TermioType.bodySm.copy(color = fgSecondary))
        }
    } else {
        LazyRow(
            modifier = modifier.fillMaxWidth().testTagId("reopen-image-thumbnails"),
            horizontalArrangement = Arrangement.spacedBy(TermioSpacing.sm)
        ) {
            // Items are identified by position only, so onRemove receives the index into images as
            // it was when composed; after a removal every later image shifts down one index.
            items(images.size) { index ->
                Box {
                    // The remember key is the array itself, and ByteArray equality is by
                    // reference, so a new array with identical contents is decoded again. A decode
                    // that throws or returns null, as for bytes that are not an image, leaves
                    // bitmap null.
                    val bitmap = remember(images[index]) {
                        runCatching {
                            BitmapFactory.decodeByteArray(
                                images[index], 0, images[index].size
                            )?.asImageBitmap()
                        }.getOrNull()
                    }
                    Box(
                        modifier = Modifier
                            .size(56.dp)
                            .clip(RoundedCornerShape(TermioRadius.sm))
                            .border(0.5.dp, borderSoft, RoundedCornerShape(TermioRadius.sm))
                    ) {
                        // With no bitmap the bordered frame stays blank, but the remove badge
                        // below is still drawn, so an undecodable entry can still be removed.
                        if (bitmap != null) {
                            Image(bitmap = bitmap, contentDescription = null,
                                modifier = Modifier.size(56.dp).clip(RoundedCornerShape(TermioRadius.sm)),
                                contentScale = ContentScale.Crop)
                        }
                    }
                    // Declared after the image box so it draws on top of it, pinned to the top-end
                    // corner of the outer Box.
                    Box(
                        modifier = Modifier.align(Alignment.TopEnd).padding(2.dp).size(18.dp)
                            .clip(CircleShape).background(fgPrimary.copy(alpha = 0.8f))
                            .clickable { onRemove(index) }.testTagId("reopen-image-remove-$index"),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(imageVector = Icons.Filled.Close, contentDescription = null,
                            modifier = Modifier.size(12.dp), tint = fgInverse)
                    }
                }
            }
            // The add tile shows only while fewer than REOPEN_IMAGE_MAX_COUNT images are present:
            // with 3 images it appears, with 4 it is gone. This only hides the control; the row
            // renders however many images the caller passes.
            if (images.size < REOPEN_IMAGE_MAX_COUNT) {
                item {
                    Box(
                        modifier = Modifier
                            .size(56.dp)
                            .clip(RoundedCornerShape(TermioRadius.sm))
                            .background(bgSunken)
                            .border(0.5.dp, borderSoft, RoundedCornerShape(TermioRadius.sm))
                            .clickable(onClick = onAddMore)
                            .testTagId("reopen-image-add-more"),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(imageVector = Icons.Filled.Add, contentDescription = null,
                            modifier = Modifier.size(20.dp), tint = fgSecondary)
                    }
                }
            }
        }
    }
}

/**
 * A 56dp bordered square that shows an image fetched from the relay, addressed by a path relative
 * to LocalRelayBaseUrl and loaded with the loader from LocalAuthedImageLoader.
 */
@Composable
fun RelayThumbnail(relativeUrl: String, modifier: Modifier = Modifier) {
    val baseUrl = LocalRelayBaseUrl.current
    val authedLoader = LocalAuthedImageLoader.current
    val borderSoft = TermioTokens.borderSoft()
    Box(
        modifier = modifier.size(56.dp).clip(RoundedCornerShape(TermioRadius.sm))
            .border(0.5.dp, borderSoft, RoundedCornerShape(TermioRadius.sm))
    ) {
        if (baseUrl != null && authedLoader != null) {
            // Joins the two parts with exactly one slash: "base/" with "img/a.png" and "base" with
            // "/img/a.png" both give "base/img/a.png". trimEnd strips every trailing slash from
            // the base, not just one.
            val fullUrl = baseUrl.trimEnd('/') + if (relativeUrl.startsWith("/")) relativeUrl else "/$relativeUrl"
            val ctx = LocalContext.current
            // Memory and disk caching are both enabled, so repeated thumbnails of the same URL can
            // be served from Coil's caches instead of a new request.
            val request = ImageRequest.Builder(ctx)
                .data(fullUrl)
                .memoryCachePolicy(CachePolicy.ENABLED)
                .diskCachePolicy(CachePolicy.ENABLED)
                .crossfade(true)
                .build()
            // Passing authedLoader instead of the default Coil loader sends the request through
            // whatever configuration that loader carries.
            AsyncImage(
                model = request, contentDescription = stringResource(R.string.a11y_attachment),
                imageLoader = authedLoader,
                modifier = Modifier.size(56.dp).clip(RoundedCornerShape(TermioRadius.sm)),
                contentScale = ContentScale.Crop
            )
        }
    }
}
