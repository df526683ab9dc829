/*
 * Exports up to 1000 relay messages as newline-joined plain text.
 */
package com.selderel.termio.di

import com.selderel.termio.network.RelayClient

class SettingsActionsExportFn(private val client: RelayClient) {
    suspend operator fun invoke(): String {
        val messages = client.exportMessages(limit = 1000)
        // Each line reads [paneId] ROLE: body, so pane 3, role user, content hi gives [3] USER:
        // hi.
        return messages.joinToString("\n") { msg ->
            val role = msg.role.uppercase()
            val body = msg.content ?: "(no content)"
            "[${msg.paneId}] $role: $body"
        }
    }
}
