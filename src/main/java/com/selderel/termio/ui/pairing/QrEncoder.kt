package com.selderel.termio.ui.pairing

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder

/** Encodes text as a square QR code bitmap. */
object QrEncoder {
    /** A [sizePx] × [sizePx] QR code of [text], or null when it can't be encoded. */
    fun bitmap(text: String, sizePx: Int): Bitmap? =
        runCatching { BarcodeEncoder().encodeBitmap(text, BarcodeFormat.QR_CODE, sizePx, sizePx) }.getOrNull()
}
