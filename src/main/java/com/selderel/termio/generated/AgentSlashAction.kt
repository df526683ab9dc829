/*
 * Tells how a chosen slash command is carried out: interrupt the agent, send text, or send keys.
 */
package com.selderel.termio.generated

enum class AgentSlashAction {
    STOP_AGENT,
    SEND_TEXT,
    SEND_KEY,
}
