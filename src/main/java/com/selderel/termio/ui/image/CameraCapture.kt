/*
 * Lets a Compose screen take a photo with the system camera into a fresh cache file shared through
 * a FileProvider. The content Uri is passed on only when that file actually holds bytes.
 * rememberCameraCapture returns an action that checks for camera hardware, then for permission,
 * asks for it if missing, and shows a settings dialog when it is denied. The target Uri and path
 * are kept in saveable state so the result callback can still find them after recreation.
 * readCompressedImage separately turns a Uri's bytes into compressed image bytes.
 */
package com.selderel.termio.ui.image

import android.Manifest
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.selderel.termio.R
import com.selderel.termio.ui.designsystem.TermioAlert
import com.selderel.termio.util.ImageCompressor
import java.io.File
import java.io.FileNotFoundException
import java.util.UUID

internal const val CAMERA_CAPTURE_DIR = "camera-attachments"

/**
 * Calls mkdirs on every call so the folder exists before the camera writes; for example, id "abc"
 * gives cacheDir/camera-attachments/abc.jpg.
 */
internal fun cameraCaptureFile(
    cacheDir: File,
    id: String,
): File = File(File(cacheDir, CAMERA_CAPTURE_DIR).apply { mkdirs() }, "$id.jpg")

// The saved flag is not trusted; only the written file decides.
internal fun cameraCaptureHasData(
    saved: Boolean,
    file: File,
): Boolean = file.isFile && file.length() > 0L

/**
 * Returns null when the resolver gives no stream, the stream is empty, or compression yields null
 * or nothing; a FileNotFoundException from openInputStream reaches the caller.
 */
@Throws(FileNotFoundException::class)
internal fun readCompressedImage(
    resolver: ContentResolver,
    uri: Uri,
): ByteArray? {
    // Reads the whole image into memory; use closes the stream even if reading throws.
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
    if (bytes.isEmpty()) return null
    return ImageCompressor.compress(bytes)
        ?.takeIf { it.isNotEmpty() }
}

@Composable
internal fun rememberCameraCapture(
    mediaPickExcursion: Boolean = false,
    onCaptured: (Uri) -> Unit,
): CameraCaptureAction {
    val context = LocalContext.current
    // The result callback is registered once, so it reads the latest onCaptured through this state
    // rather than the first one.
    val currentOnCaptured = rememberUpdatedState(onCaptured)
    // Kept as strings in rememberSaveable so the pending target survives the activity being
    // recreated while the camera app is in front.
    var pendingUri by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingPath by rememberSaveable { mutableStateOf<String?>(null) }
    // Plain remember, so the dialog flag resets on recreation.
    var showPermissionDialog by remember { mutableStateOf(false) }
    val hasCamera =
        remember(context) {
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
        }

    val takePictureLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
            if (mediaPickExcursion) MediaPickExcursion.end()
            val uri = pendingUri?.let(Uri::parse)
            val file = pendingPath?.let(::File)
            // Cleared before the check so a later result can never reuse this target.
            pendingUri = null
            pendingPath = null
            Log.i(
                "TermioImageAttach",
                "camera: returned saved=$saved bytes=${file?.length() ?: -1L} pending=${uri != null}",
            )
            // On cancel or an empty write, the placeholder file is deleted instead of being
            // reported.
            if (uri != null && file != null && cameraCaptureHasData(saved, file)) {
                currentOnCaptured.value(uri)
            } else {
                file?.delete()
            }
        }

    // A random UUID gives each capture its own file; the authority string must match the
    // provider's configured authority or getUriForFile fails.
    val launchCamera = {
        val file =
            cameraCaptureFile(
                cacheDir = context.cacheDir,
                id = UUID.randomUUID().toString(),
            )
        val uri =
            FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file,
            )
        pendingUri = uri.toString()
        pendingPath = file.absolutePath
        if (mediaPickExcursion) MediaPickExcursion.begin()
        takePictureLauncher.launch(uri)
    }
    // Granting goes straight to the camera; denial only raises the settings dialog.
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) {
                launchCamera()
            } else {
                showPermissionDialog = true
            }
        }

    // Always composed; the flag alone controls whether it shows.
    CameraPermissionDialog(
        showDialog = showPermissionDialog,
        onDismiss = { showPermissionDialog = false },
        onOpenSettings = {
            context.startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${context.packageName}"),
                ),
            )
        },
    )

    // launch does nothing on devices without any camera.
    return CameraCaptureAction(
        available = hasCamera,
        launch = {
            if (!hasCamera) return@CameraCaptureAction
            val hasPermission =
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.CAMERA,
                ) == PackageManager.PERMISSION_GRANTED
            if (hasPermission) {
                launchCamera()
            } else {
                // The camera starts from the permission callback once access is granted.
                permissionLauncher.launch(Manifest.permission.CAMERA)
            }
        },
    )
}

@Composable
internal fun CameraPermissionDialog(
    showDialog: Boolean,
    onDismiss: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    TermioAlert(
        visible = showDialog,
        onDismiss = onDismiss,
        title = stringResource(R.string.camera_permission_title),
        message = stringResource(R.string.camera_permission_message),
        confirmLabel = stringResource(R.string.camera_open_settings),
        onConfirm = onOpenSettings,
        dismissLabel = stringResource(R.string.camera_cancel),
    )
}
