package com.selderel.termio.push

/**
 * Notification-open intent extras for a tapped push.
 */
object PushIntent {
    /**
     * payloadFromExtras maps these keys back to the plain "type", "paneId" and "agentSlug" keys
     * that PushRouter reads.
     */
    const val EXTRA_TYPE = "push_type"
    const val EXTRA_PANE_ID = "push_paneId"
    const val EXTRA_AGENT_SLUG = "push_agentSlug"

    /** Rebuilds the push data payload from the intent extras of a tapped push. */
    fun payloadFromExtras(type: String?, paneId: String?, agentSlug: String?): Map<String, String?> =
        mapOf(
            "type" to type,
            "paneId" to paneId,
            "agentSlug" to agentSlug,
        )
}
