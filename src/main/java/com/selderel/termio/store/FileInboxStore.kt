package com.selderel.termio.store

/** Strips directory components from an incoming file name so a crafted name like `../x` — or a Windows
 *  path like `C:\Users\x.pub` — can't resolve outside the inbox dir. `substringAfterLast('/')` alone
 *  does NOT handle backslashes, so both separators are stripped. Public for tests. */
fun safeInboxFilename(filename: String): String {
    // Example: `a/b\..` reduces to `..` and is then mapped to "download". `C:\Users\x.pub` becomes
    // `x.pub`.
    val base = filename.substringAfterLast('/').substringAfterLast('\\')
    // A blank or "." / ".." name is remapped before any File(dir, ...) join.
    return if (base.isBlank() || base == "." || base == "..") "download" else base
}
