/*
 * Wraps an optional prefs object; a missing prefs key decodes to null.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
data class AccountPrefsEnvelope(
    val prefs: AccountPrefsRemote? = null
)
