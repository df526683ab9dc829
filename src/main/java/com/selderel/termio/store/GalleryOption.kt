/*
 * Holds one gallery choice: an id, an asset path and a display name.
 */
package com.selderel.termio.store

data class GalleryOption(
    val id: String,
    val assetPath: String,
    val displayName: String,
)
