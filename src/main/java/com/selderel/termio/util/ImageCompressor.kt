/*
 * Turns encoded image bytes into a JPEG aimed at a byte budget. compress decodes at a power-of-two
 * sample size, scales the long edge down to maxEdge, turns the pixels upright from EXIF, then
 * tries each quality in order and returns the first encoding within budget, or else the last one.
 */
package com.selderel.termio.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream

/**
 * 把原始图片字节压成 ≤ [targetBytes] 的 JPEG。
 *
 * 流程：两次下采样解码（先 inJustDecodeBounds 取尺寸，再按 inSampleSize 解码）→
 * 按需 resize 到长边 ≤ [maxEdge] → 按 EXIF 方向转正 → JPEG 质量阶梯直到 ≤ 目标体积。
 */
object ImageCompressor {

    const val DEFAULT_MAX_EDGE = 1280
    const val DEFAULT_TARGET_BYTES = 200_000

    // JPEG 质量阶梯；首个落入目标体积的即返回。
    internal val QUALITIES = intArrayOf(85, 70, 55, 40)

    /**
     * @return 压缩后的 JPEG 字节；解码失败或没有任何一次编码成功时返回 null；
     * 全部超过 [targetBytes] 时返回最后一次编码结果。
     */
    fun compress(
        rawBytes: ByteArray,
        maxEdge: Int = DEFAULT_MAX_EDGE,
        targetBytes: Int = DEFAULT_TARGET_BYTES,
    ): ByteArray? {
        val decoded = decodeDownsampled(rawBytes, maxEdge) ?: return null
        val resized = resizeToMaxEdge(decoded, maxEdge)
        // Only a new bitmap from scaling makes the decoded one disposable; resizeToMaxEdge hands
        // back the same instance when no scaling is needed.
        if (resized !== decoded) decoded.recycle()
        // 解码得到的是未按 EXIF 方向处理的像素；编码前先转正。
        val bitmap = ImageOrientation.upright(resized, ImageOrientation.read(rawBytes))

        var lastAttempt: ByteArray? = null
        for (quality in QUALITIES) {
            val out = ByteArrayOutputStream()
            // A failed encode is skipped and keeps the earlier lastAttempt, so null is returned
            // only if every quality fails.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) continue
            val bytes = out.toByteArray()
            lastAttempt = bytes
            if (bytes.size <= targetBytes) {
                bitmap.recycle()
                return bytes
            }
        }
        bitmap.recycle()
        return lastAttempt
    }

    /** 两次下采样解码，避免一次性把大图完整解进内存。 */
    private fun decodeDownsampled(rawBytes: ByteArray, maxEdge: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.size, bounds)
        // The bounds pass allocates no pixels; a non-positive size means the bytes could not be
        // parsed, so compress returns null.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = sampleSizeFor(bounds.outWidth, bounds.outHeight, maxEdge)
        }
        return BitmapFactory.decodeByteArray(rawBytes, 0, rawBytes.size, decodeOptions)
    }

    /** 最大的 2 的幂采样比，使降采样后长边仍 ≥ [maxEdge]。 */
    internal fun sampleSizeFor(width: Int, height: Int, maxEdge: Int): Int {
        var size = 1
        var maxDim = maxOf(width, height)
        // Example: long edge 4000 and maxEdge 1280: 4000/2=2000 passes, 4000/4=1000 fails, so size
        // is 2 and the decode is about 2000 px, scaled down later.
        while (maxDim / (size * 2) >= maxEdge) {
            size *= 2
        }
        return size
    }

    /** 按宽高比把长边缩到 [maxEdge]；小图直接返回原图。 */
    private fun resizeToMaxEdge(bitmap: Bitmap, maxEdge: Int): Bitmap {
        val (scaledWidth, scaledHeight) = scaledDimensions(bitmap.width, bitmap.height, maxEdge)
        if (scaledWidth == bitmap.width && scaledHeight == bitmap.height) return bitmap
        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true)
    }

    /** 把 [width]x[height] 长边按比例缩到 ≤ [maxEdge]；已在限内返回原尺寸。 */
    internal fun scaledDimensions(width: Int, height: Int, maxEdge: Int): Pair<Int, Int> {
        val longEdge = maxOf(width, height)
        if (longEdge <= maxEdge) return width to height
        // Example: 2000x1500 with maxEdge 1280 gives ratio 0.64 and 1280x960; toInt truncates, and
        // coerceAtLeast(1) keeps a very thin side from reaching zero.
        val ratio = maxEdge.toFloat() / longEdge
        val scaledWidth = (width * ratio).toInt().coerceAtLeast(1)
        val scaledHeight = (height * ratio).toInt().coerceAtLeast(1)
        return scaledWidth to scaledHeight
    }
}
