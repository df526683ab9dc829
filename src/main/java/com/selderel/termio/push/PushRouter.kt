package com.selderel.termio.push

/**
 * Maps an FCM data payload to a [PushDestination].
 */
object PushRouter {
    fun route(data: Map<String, String?>): PushDestination? {
        val type = data["type"]
        val agentSlug = data["agentSlug"]
        // An inbox push without agentSlug falls through to the rules below.
        val paneId = data["paneId"]

        // inbox 推送跳到顶层 agent 级 inbox。
        if (type == "inbox" && !agentSlug.isNullOrEmpty()) {
            return PushDestination.Inbox(agentSlug)
        }

        // Order matters: trial_ types win even with a paneId, and any other paneId push opens
        // approvals.
        return when {
            type != null && type.startsWith("trial_") -> PushDestination.Trial
            !paneId.isNullOrEmpty() && type == "task_done" -> PushDestination.TerminalPane(paneId)
            !paneId.isNullOrEmpty() -> PushDestination.Approval(paneId)
            else -> null // not actionable
        }
    }
}
