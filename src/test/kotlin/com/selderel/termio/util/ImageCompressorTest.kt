/*
 * Checks that `ImageCompressor.compress` turns a large PNG into JPEG bytes no bigger than its
 * default target, using a real `Bitmap` under Robolectric.
 */
package com.selderel.termio.util

import android.app.Application
import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ImageCompressorTest {
    @Test
    fun aPickedPhotoIsReencodedAsAJpegWithinTheTarget() {
        // A 2400×1800 ARGB bitmap is written losslessly as PNG to act as the picked photo.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(2400, 1800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val jpeg = ImageCompressor.compress(png.toByteArray())
        // `compress` can return null, so null is itself a failure here.
        assertNotNull(jpeg)
        assertTrue(jpeg!!.size <= ImageCompressor.DEFAULT_TARGET_BYTES)
    }
}
