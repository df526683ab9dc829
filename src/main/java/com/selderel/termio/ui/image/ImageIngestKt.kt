@file:JvmName("ImageIngestKt")

package com.selderel.termio.ui.image

import android.content.Context
import android.net.Uri
import java.io.File

/**
 * Maps a Uri we minted for camera capture back to the file backing it, so it
 * can be consumed once the bytes are read. Returns null for any other Uri,
 * or when no such file exists.
 */
fun cameraCaptureFileFor(context: Context, uri: Uri): File? {
    val expectedAuthority = "${context.packageName}.fileprovider"
    if (uri.authority != expectedAuthority) return null
    // Drops any '/' left in the decoded segment, so the lookup stays a direct child of
    // camera-attachments.
    val name = uri.lastPathSegment?.substringAfterLast('/') ?: return null
    val file = File(File(context.cacheDir, "camera-attachments"), name)
    // Directories and missing paths give null.
    return file.takeIf { it.isFile }
}
