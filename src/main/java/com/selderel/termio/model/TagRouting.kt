package com.selderel.termio.model

/**
 * Offline token-overlap tag suggestion over a [TagPoolEntry] list.
 *
 * The title is split into lowercase alphanumeric tokens of at least 3 characters; an entry is
 * suggested when any token occurs in its `key`, `label` or `definition`. Returns entry `key`
 * strings in pool order, or an empty list when the title has no usable tokens.
 */
fun suggestTags(title: String, pool: List<TagPoolEntry>): List<String> {
    val q = title.lowercase()
    // Only ASCII letters and digits count, and short tokens are dropped, so a title like "a ui"
    // suggests nothing.
    val tokens = q.split(Regex("[^a-z0-9]+")).filter { it.length >= 3 }.toSet()
    if (tokens.isEmpty()) return emptyList()

    val hits = pool.mapNotNull { t ->
        val hay = "${t.key} ${t.label} ${t.definition}".lowercase()
        // Substring match, not whole word: token "fix" hits "quick-fix".
        if (tokens.any { it in hay }) t else null
    }
    return hits.map { it.key }
}
