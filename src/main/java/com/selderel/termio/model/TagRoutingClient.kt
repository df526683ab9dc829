package com.selderel.termio.model

/**
 * Tag-routing data layer: provide the routing tag pool and preview how an assignment's tags
 * resolve to an agent kind.
 */
object TagRoutingClient {

    /** The embedded built-in pool (image / review / quick-fix). */
    val fallback: List<TagPoolEntry> = listOf(
        TagPoolEntry(
            key = "image",
            label = "Image / art",
            definition = "Needs an image, icon, or visual asset generated.",
            agentKind = RoutingAgentKind.AGY.kind,
        ),
        TagPoolEntry(
            key = "review",
            label = "Review",
            definition = "Needs an independent code review or second opinion.",
            agentKind = RoutingAgentKind.CURSOR.kind,
        ),
        TagPoolEntry(
            key = "quick-fix",
            label = "Quick fix",
            definition = "A small, well-scoped fix — compile, read the error, say what broke.",
            agentKind = RoutingAgentKind.CODEBUDDY.kind,
        ),
    )

    /** Returns the built-in tag pool. */
    suspend fun pool(): List<TagPoolEntry> = fallback

    /**
     * Preview which agent kind the given tags route to, given [pool].
     *
     * The first tag (in order) that has an entry in [pool] wins.
     */
    fun previewResolution(tags: List<String>, pool: List<TagPoolEntry>): TagResolutionPreview {
        // Tag order sets priority, not pool order: tags [review, image] match "review" even when
        // "image" comes first in the pool.
        val best = tags.firstNotNullOfOrNull { tag ->
            pool.firstOrNull { it.key == tag }
        }

        // No tags and unmatched tags both give a null agentKind, so isFallback is true; only the
        // reason text differs.
        if (best == null) {
            return TagResolutionPreview(
                agentKind = null,
                matchedTag = null,
                reason = if (tags.isEmpty()) "No tags — goes to the Assign-to team as usual."
                else "No tag in the pool matches — goes to the Assign-to team as usual.",
            )
        }

        val kind = RoutingAgentKind.from(best.agentKind)
        // When RoutingAgentKind.from returns null, the entry still routes, and its raw agentKind
        // is shown uppercased in the reason.
        val agentLabel = kind?.label ?: best.agentKind.uppercase()
        return TagResolutionPreview(
            agentKind = best.agentKind,
            matchedTag = best.key,
            reason = "\"${best.label}\" routes to $agentLabel.",
        )
    }
}
