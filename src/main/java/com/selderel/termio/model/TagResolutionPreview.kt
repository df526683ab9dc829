package com.selderel.termio.model

/**
 * What [com.selderel.termio.model.TagRoutingClient.previewResolution] predicts a set of tags
 * routes to.
 */
data class TagResolutionPreview(
    val agentKind: String?,
    val matchedTag: String?,
    val reason: String,
) {
    /** True when no pool tag matched → the team "Assign to" stays in effect. */
    val isFallback: Boolean
        get() = agentKind == null
}
