package com.selderel.termio.network

// File download result: raw bytes plus their MIME type and file name.
data class FileDownload(val data: ByteArray, val mimeType: String, val filename: String)
