/*
 * Models an authentication reply, a token plus the user's details and optional flags, decoded with
 * kotlinx.serialization, where any defaulted field may be missing from the JSON.
 */
package com.selderel.termio.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val token: String,
    val user: AuthUser,
    val legacy: Boolean? = null,
    val registered: Boolean? = null,
    val deviceStatus: DeviceApproval? = null
) {
    /**
     * Falls back from username to email to an id label, so id 42 with neither set gives "user-42";
     * having no backing field, it isn't serialized.
     */
    val displayedLogin: String
        get() = user.username ?: user.email ?: "user-${user.id}"

    /**
     * Only displayName uses a different JSON key, and role becomes "user" when absent.
     */
    @Serializable
    data class AuthUser(
        val id: Int,
        val username: String? = null,
        val email: String? = null,
        @SerialName("display_name") val displayName: String? = null,
        val role: String = "user"
    )
}
