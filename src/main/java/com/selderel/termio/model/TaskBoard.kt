/*
 * Builds a filtered, ordered task timeline: events and child results become entries,
 * keepTimelineEntry drops the noise, and what remains is sorted by sortKey with entryId breaking
 * ties.
 */
package com.selderel.termio.model

fun mergeTaskTimeline(
    events: List<TaskEvent>,
    children: List<TaskItem>,
): List<TaskTimelineEntry> {
    return (
        events.map { TaskTimelineEntry.Event(it) } +
            children.map { TaskTimelineEntry.ChildResult(it) }
    )
        .filter(::keepTimelineEntry)
        .sortedWith(compareBy<TaskTimelineEntry>({ it.sortKey }, { it.entryId }))
}

/**
 * Trims and lowercases first, so " Owner-7" matches; a null actor gives false.
 */
fun isOwnerOriginatedActor(actor: String?): Boolean {
    val value = actor?.trim()?.lowercase()
    return value == "owner" || value?.startsWith("owner-") == true
}

/**
 * Matches whole words anywhere in an event body, ignoring case.
 */
private val courseOrDeliverySignal = Regex(
    "(?i)\\b(root cause|trade[- ]?off|decision|because|why|refus\\w*|block|not verified|not observed|sha|commit|landed|installed|deployed|failed|regression|reproduc\\w*|broken|fixed|changed course|chose|rejected)\\b",
)

/**
 * Anchored at the start, so a child result is dropped only when it opens with one of these verbs.
 */
private val processNoisePrefix = Regex(
    "(?i)^\\s*(starting|started|running|integrat(?:e|ing)|build(?:ing)?|capture|verify(?:ing)?|re-?run(?:ning)?|dispatch(?:ed|ing)?)\\b",
)

fun keepTimelineEntry(entry: TaskTimelineEntry): Boolean =
    when (entry) {
        is TaskTimelineEntry.Event ->
            entry.event.eventType == "created" ||
                isOwnerOriginatedActor(entry.event.actor) ||
                (
                    entry.event.eventType != "dispatched" &&
                        courseOrDeliverySignal.containsMatchIn(entry.event.body.orEmpty())
                )
        is TaskTimelineEntry.ChildResult -> {
            val text = entry.task.result.orEmpty().trim()
            text.isNotEmpty() && !processNoisePrefix.containsMatchIn(text)
        }
    }
