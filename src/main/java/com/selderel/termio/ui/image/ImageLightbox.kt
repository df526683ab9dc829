/*
 * Shows one or more images in a full-screen dialog with paging, pinch zoom, drag-to-dismiss, share
 * and save. ImageLightbox wraps a single byte array or path into a one-item list and passes it to
 * ImageLightboxPager. The pager owns the page position, a zoom flag that locks swiping, the save
 * progress and a shared background alpha, and it renders one LightboxPage per item. Each page
 * keeps its own scale and offsets, and reports zoom changes and a drag-driven alpha back up
 * through callbacks. Save fetches the current page's bytes through currentItemBytes, which loads
 * path items with the loader from LocalAuthedImageLoader and re-encodes them as JPEG.
 */
package com.selderel.termio.ui.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.selderel.termio.R
import com.selderel.termio.ui.designsystem.LocalWallpaperPath
import com.selderel.termio.ui.designsystem.LocalWallpaperRevision
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.launch

@Composable
fun ImageLightbox(
    visible: Boolean,
    onDismiss: () -> Unit,
    bytes: ByteArray? = null,
    path: String? = null,
    resolver: ImageModelResolver? = null,
) {
    // If both bytes and path are given, bytes wins and path is ignored.
    val item = when {
        bytes != null -> LightboxItem.Bytes(bytes)
        path != null -> LightboxItem.Path(path, resolver)
        else -> null
    }
    // With neither bytes nor path, the list is empty and visible is forced false, so the pager
    // draws nothing.
    ImageLightboxPager(
        visible = visible && item != null,
        onDismiss = onDismiss,
        items = if (item != null) listOf(item) else emptyList(),
    )
}

/**
 * Multi-image viewer; initialPage may be out of range and is clamped below.
 */
@Composable
fun ImageLightboxPager(
    visible: Boolean,
    onDismiss: () -> Unit,
    items: List<LightboxItem>,
    initialPage: Int = 0,
) {
    // Returning before any remember call means pager position, save status and alpha are dropped
    // whenever the viewer is hidden, and they start fresh when it is shown again.
    if (!visible || items.isEmpty()) return

    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Fallback resolver for items without their own override.
    val resolver = LocalImageModelResolver.current
    // May be null, in which case path pages show only a spinner and saving them yields FAILED.
    val loader = LocalAuthedImageLoader.current
    val wallpaperPath = LocalWallpaperPath.current
    val wallpaperRevision = LocalWallpaperRevision.current

    // Clamping keeps the start page valid: with 5 items an initialPage of 9 becomes 4 and -1
    // becomes 0. The empty case returned above, so size - 1 is at least 0.
    val pagerState = rememberPagerState(
        initialPage = initialPage.coerceIn(0, items.size - 1),
        pageCount = { items.size },
    )

    // Set by a page while zoomed in; it turns off pager swiping so a pan is not taken as a page
    // change.
    val pagerZoomed = remember { mutableStateOf(false) }
    val saveState = remember { mutableStateOf(SaveState.IDLE) }
    // Backdrop opacity driven by the current page's vertical drag: 1 at rest, down to 0.15 near
    // the dismiss threshold.
    val dismissBgAlpha = remember { mutableFloatStateOf(1f) }

    // Path 自带的 resolverOverride 优先于全局 resolver
    fun resolverFor(item: LightboxItem): ImageModelResolver? =
        (item as? LightboxItem.Path)?.resolverOverride ?: resolver

    // Outside clicks are off because the content fills the whole window; taps on empty space are
    // handled by each page instead, and back still closes.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            if (wallpaperPath != null) {
                // Keying on the revision recreates the image when the wallpaper changes under the
                // same path, so the file is read again.
                key(wallpaperRevision) {
                    AsyncImage(
                        model = File(wallpaperPath),
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer { alpha = dismissBgAlpha.floatValue },
                        contentScale = ContentScale.Crop,
                    )
                }
                // Half-strength scrim that fades with the wallpaper: at alpha 1 it is 50% black,
                // and at 0.15 it is 7.5%.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = dismissBgAlpha.floatValue * 0.5f)),
                )
            } else {
                // Without a wallpaper the backdrop is plain black whose opacity follows the drag.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = dismissBgAlpha.floatValue)),
                )
            }

            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("lightbox-pager"),
                userScrollEnabled = !pagerZoomed.value,
            ) { page ->
                val item = items[page]
                // Every page receives the callbacks, but a page only pushes its alpha up while it
                // is the current page.
                LightboxPage(
                    item = item,
                    isCurrentPage = page == pagerState.currentPage,
                    loader = loader,
                    resolver = resolverFor(item),
                    onDismiss = onDismiss,
                    onZoomChanged = { pagerZoomed.value = it },
                    onBackgroundAlpha = { dismissBgAlpha.floatValue = it },
                )
            }

            // 关闭按钮
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(12.dp)
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.4f))
                    .clickable(onClick = onDismiss),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.Close,
                    contentDescription = stringResource(R.string.pane_close),
                    modifier = Modifier.size(20.dp),
                    tint = Color.White.copy(alpha = 0.85f),
                )
            }

            Column(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(12.dp),
            ) {
                // 分享按钮
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.4f))
                        .clickable {
                            // Runs in the dialog's coroutine scope so fetching the image does not
                            // block the click handler.
                            scope.launch {
                                shareCurrentImage(context, items, pagerState, loader, resolver)
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Share,
                        contentDescription = stringResource(R.string.local_servers_share),
                        modifier = Modifier.size(20.dp),
                        tint = Color.White.copy(alpha = 0.85f),
                    )
                }
                // 保存按钮
                Box(
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .size(44.dp)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.4f))
                        .clickable(enabled = saveState.value == SaveState.IDLE) {
                            // Switching to SAVING before launching disables the click at once,
                            // because the button is enabled only while IDLE, so repeated taps
                            // cannot start parallel saves.
                            saveState.value = SaveState.SAVING
                            scope.launch {
                                val bytes = currentItemBytes(items, pagerState, loader, resolver, context)
                                // A missing image and a failed write both end in FAILED.
                                saveState.value = if (bytes != null && saveImageBytes(context, bytes)) {
                                    SaveState.SAVED
                                } else {
                                    SaveState.FAILED
                                }
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // The button face mirrors the save state: a spinner while saving, a mark for
                    // the result, the download icon when idle.
                    when (saveState.value) {
                        SaveState.SAVING -> CircularProgressIndicator(
                            modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp,
                        )
                        SaveState.SAVED -> Text("✓", color = Color(0xFF4CAF50), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        SaveState.FAILED -> Text("✗", color = Color(0xFFF44336), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        SaveState.IDLE -> {
                            Icon(
                                Icons.Outlined.FileDownload,
                                contentDescription = stringResource(R.string.action_save),
                                modifier = Modifier.size(20.dp),
                                tint = Color.White.copy(alpha = 0.85f),
                            )
                        }
                    }
                }
            }

            // The counter appears only when there is more than one page.
            if (items.size > 1) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 24.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.Black.copy(alpha = 0.45f))
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                        .testTag("lightbox-page-indicator"),
                ) {
                    // The zero-based page is shown one-based; for example, page 0 of 3 reads "1 /
                    // 3".
                    Text(
                        text = "${pagerState.currentPage + 1} / ${items.size}",
                        color = Color.White.copy(alpha = 0.9f),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }

        }
    }
}

/**
 * One zoomable, pannable page. A tap outside the image dismisses, and so does a vertical drag past
 * the threshold while unzoomed.
 */
@Composable
private fun LightboxPage(
    item: LightboxItem,
    isCurrentPage: Boolean,
    loader: ImageLoader?,
    resolver: ImageModelResolver?,
    onDismiss: () -> Unit,
    onZoomChanged: (Boolean) -> Unit,
    onBackgroundAlpha: (Float) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Per-page transform applied in graphicsLayer; it is changed by handleZoomAndPan and by the
    // vertical drag handler.
    val scale = remember { mutableFloatStateOf(1f) }
    val offsetX = remember { mutableFloatStateOf(0f) }
    val offsetY = remember { mutableFloatStateOf(0f) }

    // Vertical drag distance in pixels past which the page dismisses; clamp caps how far the
    // backdrop fades.
    val dismissThreshold = 200f
    val clamp = 0.85f
    // Worked values: an offsetY of 100 gives 1 - 0.5 = 0.5, and an offsetY of -300 gives 1.5,
    // clamped to 0.85, so 0.15. The 80 ms tween smooths the jumps.
    val offsetYAlpha by animateFloatAsState(
        targetValue = (1f - (abs(offsetY.floatValue) / dismissThreshold).coerceIn(0f, clamp)),
        animationSpec = tween(durationMillis = 80),
        label = "bg-alpha",
    )
    // Only the visible page drives the shared backdrop, so neighbouring pages at rest do not push
    // it back to 1. This runs on every recomposition of the current page.
    if (isCurrentPage) {
        onBackgroundAlpha(offsetYAlpha)
    }

    // Aspect ratio of the loaded image; it resets to null when the item changes, so a new image
    // starts out filling the page.
    val pageBounds = remember(item) { mutableStateOf<Float?>(null) }

    // Each pointerInput is keyed on item, so its detector restarts when the page shows a different
    // item.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(item) { detectTapGestures(onTap = { onDismiss() }) }
            .graphicsLayer {
                scaleX = scale.floatValue
                scaleY = scale.floatValue
                translationX = offsetX.floatValue
                translationY = offsetY.floatValue
            }
            .pointerInput(item) {
                // Runs once per gesture; zoom state reaches the pager through onZoomChanged.
                awaitEachGesture {
                    handleZoomAndPan(isCurrentPage, onZoomChanged, dismissThreshold, scope, scale, offsetX, offsetY)
                }
            }
            .pointerInput(item) {
                // Drag-to-dismiss applies only at scale 1; when zoomed in, vertical movement is
                // left to the zoom and pan handling.
                detectVerticalDragGestures(
                    onDragEnd = {
                        if (abs(offsetY.floatValue) < dismissThreshold) {
                            // Releasing short of the threshold hands the offset to resetOffsetY;
                            // crossing the threshold has already called onDismiss during the drag.
                            scope.launch { resetOffsetY(offsetY) }
                        }
                    },
                    onVerticalDrag = { _, delta ->
                        if (scale.floatValue == 1f) {
                            offsetY.floatValue += delta
                            if (abs(offsetY.floatValue) > dismissThreshold) {
                                onDismiss()
                            }
                        }
                    },
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        when (item) {
            is LightboxItem.Bytes -> {
                // Decoding is remembered per array instance. Undecodable data yields null, and
                // then nothing is drawn.
                val bmp = remember(item.bytes) {
                    runCatching { BitmapFactory.decodeByteArray(item.bytes, 0, item.bytes.size) }.getOrNull()
                }
                if (bmp != null) {
                    // Bounds follow the bitmap's ratio (1200×800 gives 1.5), so only the
                    // letterboxed area around the picture still dismisses on tap.
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = stringResource(R.string.a11y_image),
                        modifier = imageBounds(Modifier, bmp.width.toFloat() / bmp.height).swallowTaps(),
                        contentScale = ContentScale.Fit,
                    )
                }
            }
            is LightboxItem.Path -> {
                // Without both a loader and a resolver, the page shows a spinner instead of the
                // image.
                if (loader != null && resolver != null) {
                    val req = ImageRequest.Builder(ctx)
                        .data(resolver.model(item.path))
                        .crossfade(true)
                        .build()
                    // 图片自身吞掉点击，落在图片内的轻点不会冒泡到容器的
                    // detectTapGestures(onTap = { onDismiss() }) 把 lightbox 关掉。
                    // 用已加载图的真实宽高比束缚 bounds，Fit 后图片四周的空白区域仍可点击关闭。
                    AsyncImage(
                        model = req,
                        contentDescription = stringResource(R.string.a11y_image),
                        imageLoader = loader,
                        modifier = imageBounds(Modifier, pageBounds.value).swallowTaps(),
                        onSuccess = { state ->
                            val d = state.painter.intrinsicSize
                            if (d.width > 0f && d.height > 0f) {
                                // Once the real size is known, the bounds shrink to the image's
                                // ratio; zero sizes keep fillMaxSize.
                                pageBounds.value = d.width / d.height
                            }
                        },
                        placeholder = ColorPainter(Color.DarkGray),
                        contentScale = ContentScale.Fit,
                    )
                } else {
                    CircularProgressIndicator(color = Color.White)
                }
            }
        }
    }
}

/**
 * Returns bytes for the page on screen. Byte items come back as they are. Path items are loaded
 * through loader and re-encoded as JPEG at quality 90, whatever their source format. The result is
 * null when no resolver or loader is available.
 */
internal suspend fun currentItemBytes(
    items: List<LightboxItem>,
    pagerState: PagerState,
    loader: ImageLoader?,
    /** 全局 resolver；某个 [LightboxItem.Path.resolverOverride] 存在时本字段被忽略。 */
    resolver: ImageModelResolver?,
    context: Context,
): ByteArray? = when (val item = items[pagerState.currentPage]) {
    is LightboxItem.Bytes -> item.bytes
    is LightboxItem.Path -> {
        val effective = item.resolverOverride ?: resolver
        if (effective == null) {
            null
        } else if (loader != null) {
            try {
                val req = ImageRequest.Builder(context).data(effective.model(item.path)).build()
                val result = loader.execute(req)
                // Only bitmap-backed results can be compressed; any other drawable type yields
                // null.
                val drawable = result.drawable as? BitmapDrawable
                val bmp = drawable?.bitmap
                if (bmp != null) {
                    val baos = ByteArrayOutputStream()
                    bmp.compress(Bitmap.CompressFormat.JPEG, 90, baos)
                    baos.toByteArray()
                } else {
                    null
                }
            } catch (_: Throwable) {
                // Any load or encode error becomes null, which the save button shows as FAILED.
                null
            }
        } else {
            null
        }
    }
}

/**
 * Constrains the node to the given width-to-height ratio; a null, zero or negative ratio falls
 * back to filling the page.
 */
private fun imageBounds(modifier: Modifier, ratio: Float?): Modifier =
    if (ratio != null && ratio > 0f) {
        modifier.aspectRatio(ratio)
    } else {
        modifier.fillMaxSize()
    }

/**
 * 用空 handler 的 [Modifier.pointerInput] 消费落在该节点内的点击，
 * 让它们不穿透到外层 detectTapGestures(onTap = onDismiss)。
 */
private fun Modifier.swallowTaps(): Modifier =
    pointerInput(Unit) { detectTapGestures(onTap = {}) }
