/*
 * Shows a pairing button that scans a QR code, asking for camera permission first when it isn't
 * held yet. A tap checks the permission and either launches the scanner at once or goes through
 * the permission launcher, whose callback starts the scan on grant or shows a denial note. Scan
 * results pass through PairQrTokenParser, and only a non-null token reaches onTokenScanned. Both
 * launchers are registered during composition, so they exist before any click can use them.
 */
package com.selderel.termio.ui.pairing

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.core.content.ContextCompat
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import com.selderel.termio.R
import com.selderel.termio.ui.testTagId
import com.selderel.termio.ui.designsystem.TermioButton
import com.selderel.termio.ui.designsystem.TermioButtonRole
import com.selderel.termio.ui.designsystem.TermioSpacing
import com.selderel.termio.ui.designsystem.TermioTokens
import com.selderel.termio.ui.designsystem.TermioType

@Composable
fun QrScanButton(onTokenScanned: (String) -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Only the permission callback changes this flag, so a later direct scan with permission
    // already held leaves it as it was.
    var showDenied by remember { mutableStateOf(false) }
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val raw = result.contents ?: return@rememberLauncherForActivityResult
        // Contents that don't parse as a pairing token are dropped with no message, and the
        // scanner isn't reopened.
        val token = PairQrTokenParser.parse(raw) ?: return@rememberLauncherForActivityResult
        onTokenScanned(token)
    }
    // On grant the note is cleared and scanning starts right away, so the user doesn't need to tap
    // again; on refusal only the note appears.
    val req = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        showDenied = !granted
        if (granted) launchScan(scanLauncher)
    }

    // Termio-styled secondary action, then the denied note directly under it.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(TermioSpacing.xs),
    ) {
        TermioButton(
            role = TermioButtonRole.SECONDARY,
            onClick = {
                val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED
                if (granted) launchScan(scanLauncher) else req.launch(Manifest.permission.CAMERA)
            },
            modifier = Modifier.fillMaxWidth().testTagId("pairmac-scan-qr"),
        ) {
            Text(stringResource(R.string.pair_scan_qr))
        }
        // The note sits directly under the button because the Column stacks both children with xs
        // spacing.
        if (showDenied) {
            Text(
                stringResource(R.string.pair_camera_permission),
                modifier = Modifier.fillMaxWidth().testTagId("pairmac-scan-qr-denied"),
                style = TermioType.caption.copy(color = TermioTokens.statusErr),
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Both the direct path and the permission-grant path use this helper, so the scan options match.
 * Orientation stays unlocked, which is why TermioScanActivity sizes its frame from the smaller
 * preview side.
 */
private fun launchScan(
    launcher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
) {
    // Scans in the branded TermioScanActivity; backing out yields null
    // contents, which the result callback ignores.
    launcher.launch(
        ScanOptions()
            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            .setPrompt("Scan the QR code shown on your Mac")
            .setBeepEnabled(false)
            .setOrientationLocked(false)
            .setCaptureActivity(TermioScanActivity::class.java),
    )
}
