/*
 * One user entry for a pane, with optional images and an optional failure state.
 */
package com.selderel.termio.model

data class UserEntry(
    val id: String,
    val paneId: String,
    val text: String,
    val imagePaths: List<String>? = null,
    val localImageData: List<ByteArray>? = null,
    val createdAtMs: Long,
    val failureState: UserEntryFailureState? = null,
)
