package com.selderel.termio.ui.pairing

import android.view.ViewTreeObserver
import android.widget.ImageButton
import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.Size
import com.selderel.termio.R
import kotlin.math.roundToInt

/**
 * Branded QR-scan screen for pairing.
 *
 * zxing-embedded's decode engine is kept as-is; this subclass only swaps the
 * window content: the decorated barcode view from the custom layout, a
 * Termio-owned back button, and a square framing rect sized as
 * [framingRectFraction] × the smaller preview side.
 */
class TermioScanActivity : CaptureActivity() {
    // Viewfinder edge as a fraction of the smaller preview dimension.
    private val framingRectFraction = 0.7f

    override fun initializeContent(): DecoratedBarcodeView {
        setContentView(R.layout.activity_termio_scan)
        val scanner = findViewById<DecoratedBarcodeView>(R.id.zxing_barcode_scanner)!!
        // The square framing rect gets centered inside the view's own bounds,
        // so size it as a fraction of the *smaller* dimension — otherwise a
        // wide/landscape preview pushes the square past the top/bottom edges.
        scanner.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // Removed on the first callback so the framing rect is sized once, from the
                    // first layout's dimensions.
                    scanner.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    // For example, a 1080×1920 preview gives min 1080 × 0.7 ≈ 756, a 756×756
                    // square.
                    val edge = (minOf(scanner.width, scanner.height) * framingRectFraction)
                        .roundToInt()
                    // A zero-sized view would give edge 0, so no rect is set in that case.
                    if (edge > 0) scanner.barcodeView.setFramingRectSize(Size(edge, edge))
                }
            },
        )
        findViewById<ImageButton>(R.id.termio_scan_back)!!.setOnClickListener { btn ->
            // Disable before finishing so a rapid second tap does nothing.
            btn.isEnabled = false
            finish()
        }
        // The base CaptureActivity decodes with the view returned here.
        return scanner
    }
}
