package com.selderel.termio.ui.inbox

/**
 * How a file is previewed, detected from its name and mimeType.
 */
enum class FileKind {
    /// HTML preview in a WebView
    HTML_WEBVIEW,
    /** Text/PDF/Office/image files with a quick-look style preview */
    QUICK_LOOK,
    /// Not previewable
    OTHER;

    companion object {
        private val quickLookExts = setOf(
            "txt", "md", "log", "json", "csv", "xml",
            "yaml", "yml", "ini", "conf", "sh", "swift", "ts", "js",
            "py", "rb", "go", "c", "cpp", "h", "kt", "java", "rs", "toml",
            "env", "pdf", "rtf",
            "doc", "docx", "xls", "xlsx", "ppt", "pptx",
            "png", "jpg", "jpeg", "gif", "heic", "webp", "bmp",
        )

        /** Detects by HTML extension/mimeType first, then by mimeType, then by extension. */
        fun detect(filename: String, mimeType: String): FileKind {
            // Lowercased so ".HTML" and "PNG" match; mimeType is compared case-sensitively as
            // given.
            val lower = filename.lowercase()
            // 1. HTML by extension or mimeType.
            if (lower.endsWith(".html") || lower.endsWith(".htm") || mimeType == "text/html") {
                return HTML_WEBVIEW
            }
            // A known mimeType wins over the extension, e.g. "notes.bin" with "text/plain" is
            // QUICK_LOOK.
            if (mimeType.startsWith("text/") || mimeType == "application/json") return QUICK_LOOK
            if (mimeType == "application/pdf") return QUICK_LOOK
            if (mimeType.startsWith("image/")) return QUICK_LOOK
            // 2. Fallback by file extension.
            val ext = lower.substringAfterLast('.', "")
            // A name without a dot yields "", which is OTHER; "a.tar.gz" checks only "gz".
            return if (ext.isNotEmpty() && quickLookExts.contains(ext)) QUICK_LOOK else OTHER
        }

        /** True when the mimeType is an image type. */
        fun isImage(filename: String, mimeType: String): Boolean {
            // Only mimeType decides; "photo.png" with "application/octet-stream" is false.
            return mimeType.startsWith("image/")
        }
    }
}
