/*
 * Describes one menu entry. `action` decides whether `sendText` or `sendKeys` is used, and
 * `isStop` flags STOP_AGENT entries.
 */
package com.selderel.termio.generated

data class AgentSlashCommand(
    val id: String,
    val description: String,
    val filterText: String,
    val autoSend: Boolean = true,
    val action: AgentSlashAction,
    val sendText: String? = null,
    val sendKeys: List<String>? = null,
) {
    val isStop: Boolean get() = action == AgentSlashAction.STOP_AGENT
}
