package com.selderel.termio.ui.settings

/**
 * Settings actions that need the app's wiring, built by AppContainer. A null relay seam means
 * there is no live client.
 */
class SettingsActions(
    /** Sends feedback: the type label, the text and the picked images' bytes. */
    val sendFeedback: (suspend (type: String, content: String, images: List<ByteArray>) -> Unit)?,
    val deleteAccount: (suspend () -> Unit)?,
    /** Wipes the data this device stores for the account. */
    val wipeLocalStore: () -> Unit,
    /** Message history as text, for copying out. */
    val exportMessages: (suspend () -> String)? = null,
)
