package com.selderel.termio.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayInputStream
import java.io.File

/**
 * EXIF orientation 读取 + 像素旋转，用于把照片像素转正后再编码。
 *
 * `BitmapFactory` 解码得到的是未按 orientation 标签处理的像素；重编码后标签丢失，图片方向就会错。
 * 解码之后、编码之前按 EXIF 把像素转正即可。
 *
 * 纯 JVM 核心 [transformFor] / [uprightDimensions] 可单测；[upright] 需真实 Bitmap。
 */
object ImageOrientation {

    /**
     * 把 EXIF orientation 压成「必要时先水平镜像，再顺时针旋 [rotationDegrees]（0/90/180/270）」的
     * 判定结果，[swapsDimensions] 表示旋转后宽高交换。
     *
     * @property rotationDegrees 顺时针旋转角度，取值 0/90/180/270。
     * @property mirrored 旋转之前是否先水平镜像。
     */
    data class Transform(val rotationDegrees: Int, val mirrored: Boolean) {
        /** 旋转 90/270 时宽高交换。 */
        val swapsDimensions: Boolean get() = rotationDegrees == 90 || rotationDegrees == 270

        /** 既不旋转也不镜像 = 像素已正立。 */
        fun isIdentity(): Boolean = rotationDegrees == 0 && !mirrored
    }

    private val UPRIGHT = Transform(rotationDegrees = 0, mirrored = false)

    /**
     * 纯判定：EXIF orientation 标签值 → [Transform]。值 6 (ROTATE_90) = 需顺时针转 90° 转正，
     * 即 upright 后 swap 尺寸。
     */
    fun transformFor(exifOrientation: Int): Transform = when (exifOrientation) {
        ExifInterface.ORIENTATION_ROTATE_90 -> Transform(rotationDegrees = 90, mirrored = false)
        ExifInterface.ORIENTATION_ROTATE_180 -> Transform(rotationDegrees = 180, mirrored = false)
        ExifInterface.ORIENTATION_ROTATE_270 -> Transform(rotationDegrees = 270, mirrored = false)
        ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> Transform(rotationDegrees = 0, mirrored = true)
        ExifInterface.ORIENTATION_FLIP_VERTICAL -> Transform(rotationDegrees = 180, mirrored = true)
        ExifInterface.ORIENTATION_TRANSPOSE -> Transform(rotationDegrees = 270, mirrored = true)
        ExifInterface.ORIENTATION_TRANSVERSE -> Transform(rotationDegrees = 90, mirrored = true)
        // ORIENTATION_NORMAL / ORIENTATION_UNDEFINED / 其他值 → 已正立。
        else -> UPRIGHT
    }

    /**
     * 纯：原始像素 [width]x[height] 经 [transform] 转正后的尺寸，只可能交换宽高。
     */
    fun uprightDimensions(width: Int, height: Int, transform: Transform): Pair<Int, Int> =
        if (transform.swapsDimensions) height to width else width to height

    /** 读内存中的图片字节的 EXIF。无 / 畸形标签（含空数组）返回 identity，绝不抛。 */
    fun read(encoded: ByteArray): Transform = runCatching {
        ByteArrayInputStream(encoded).use { transformFor(orientationOf(ExifInterface(it))) }
    }.getOrDefault(UPRIGHT)

    /** 读文件的 EXIF（供 [decodeFileUpright]）。读失败返回 identity，绝不抛。 */
    fun read(file: File): Transform = runCatching {
        transformFor(orientationOf(ExifInterface(file)))
    }.getOrDefault(UPRIGHT)

    private fun orientationOf(exif: ExifInterface): Int =
        exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

    /**
     * 把已解码的像素按 [transform] 重排为正立像素。identity 直接返回原图。
     * 原 bitmap 若非同实例则回收。
     */
    fun upright(bitmap: Bitmap, transform: Transform): Bitmap {
        if (transform.isIdentity()) return bitmap
        val matrix = Matrix()
        if (transform.mirrored) {
            // 水平镜像：x -> -x。
            matrix.setScale(-1f, 1f)
        }
        matrix.postRotate(transform.rotationDegrees.toFloat())
        val upright = Bitmap.createBitmap(
            bitmap, 0, 0, bitmap.width, bitmap.height, matrix, /* filter = */ true,
        )
        if (upright !== bitmap) bitmap.recycle()
        return upright
    }

    /**
     * 便利：解码文件并按 EXIF 转正，返回 upright Bitmap；解码失败返回 null。
     */
    fun decodeFileUpright(path: String, options: BitmapFactory.Options? = null): Bitmap? {
        val raw = BitmapFactory.decodeFile(path, options) ?: return null
        return upright(raw, read(File(path)))
    }
}
