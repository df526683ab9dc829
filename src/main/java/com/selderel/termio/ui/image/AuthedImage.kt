/*
 * Shows images fetched through a host-injected, authenticated Coil loader, turning a relative path
 * or bridge token into a request model through an ImageModelResolver. The host supplies the loader
 * and the resolvers as composition locals, and each one defaults to null. AuthedImage reads the
 * loader and then either the explicit resolver or the global one. It draws an empty box until both
 * are present. gridAttachmentResolver picks the resolver for attachment grid cells and prefers the
 * thumbnail resolver.
 */
package com.selderel.termio.ui.image

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.ImageLoader
import coil.compose.AsyncImage
import coil.request.CachePolicy
import coil.request.ImageRequest

/** 携带鉴权的 Coil [ImageLoader]；由宿主注入，未注入时为 null，各处安全兜底。 */
val LocalAuthedImageLoader = compositionLocalOf<ImageLoader?> { null }

/** 全局图源解析器——每处 [AuthedImage] 未显式传 [resolver] 时兜底使用；由宿主注入。 */
val LocalImageModelResolver = compositionLocalOf<ImageModelResolver?> { null }

/** 附件主图解析器；未注入时为 null。 */
val LocalAttachmentModelResolver = compositionLocalOf<ImageModelResolver?> { null }

/** 附件缩略图解析器；未注入时为 null。 */
val LocalAttachmentThumbnailModelResolver = compositionLocalOf<ImageModelResolver?> { null }

/**
 * 可鉴权的 Coil 图片：用 [LocalAuthedImageLoader] 的鉴权 HTTP 拉取。
 *
 * @param pathOrToken 相对图源路径 / SSH 桥 token
 * @param resolver 显式图源解析器（如附件缩略图的 [LocalAttachmentThumbnailModelResolver]）；
 *   null 退回 [LocalImageModelResolver]
 */
@Composable
fun AuthedImage(
    pathOrToken: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Crop,
    resolver: ImageModelResolver? = null,
) {
    val loader = LocalAuthedImageLoader.current
    // An explicit resolver always wins, so passing the thumbnail resolver skips
    // LocalImageModelResolver entirely, even when the global one is null.
    val resolved = resolver ?: LocalImageModelResolver.current
    if (loader == null || resolved == null) {
        // 注入点未就绪：不崩溃，渲染空占位
        Box(modifier = modifier)
        // The early return keeps AsyncImage from being composed with a missing loader or model.
        // The modifier is still applied, so the layout keeps the same size.
        return
    }
    // The request enables memory and disk caching plus crossfade. The surfaceVariant color shows
    // while loading, and the warning icon replaces the image on failure.
    AsyncImage(
        model = ImageRequest.Builder(LocalContext.current)
            .data(resolved.model(pathOrToken))
            .memoryCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.ENABLED)
            .crossfade(true)
            .build(),
        contentDescription = contentDescription,
        imageLoader = loader,
        modifier = modifier,
        contentScale = scale,
        placeholder = ColorPainter(MaterialTheme.colorScheme.surfaceVariant),
        error = rememberVectorPainter(Icons.Filled.Warning),
    )
}

/**
 * 会话内附件网格格子的图源解析：优先缩略图解析器，缺失则退回主图解析器；
 * 两者皆缺时返回 null。
 */
fun gridAttachmentResolver(
    thumbnail: ImageModelResolver?,
    full: ImageModelResolver?,
): ImageModelResolver? = thumbnail ?: full
