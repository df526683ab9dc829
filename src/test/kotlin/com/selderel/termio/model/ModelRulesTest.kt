/*
 * Plain JVM tests of model rules: which answer states and card ids the inbox answer parser keeps,
 * when the daemon's agent kind overrides the heuristic, and which task events the merged timeline
 * keeps.
 */
package com.selderel.termio.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ModelRulesTest {
    private fun json(text: String): JsonElement = Json.parseToJsonElement(text)

    @Test
    fun answerLadderParsesKnownStateAndDropsBadIds() {
        val answer = InboxAnswer.parse(json("""{"state":"failed","cardIds":[3, "x", 7.5]}"""))
        assertEquals(InboxAnswerState.FAILED, answer?.state)
        // The string id is dropped and the rest are read as doubles, so 3 becomes 3.0.
        assertEquals(listOf(3.0, 7.5), answer?.cardIds)
        // A state that isn't a string, or isn't a known name, makes the whole answer null rather
        // than just its state.
        assertNull(InboxAnswer.parse(json("""{"state":42}""")))
        assertNull(InboxAnswer.parse(json("""{"state":"no-such-state"}""")))
    }

    @Test
    fun daemonAgentKindWinsOverTheHeuristicUnlessBlankOrUnknown() {
        // The daemon's value is trimmed and used even when the heuristic offers nothing.
        assertEquals(RoutingAgentKind.AGY, resolveDisplayAgentKind(" AGY ", null))
        // A blank daemon value falls back to the heuristic, which here reads the agent from the
        // binary's path.
        assertEquals(RoutingAgentKind.AGY, resolveDisplayAgentKind("", heuristicAgentBadgeKind("/usr/bin/agy", "", "")))
    }

    @Test
    fun timelineKeepsEventsThatTellOfARefusalOrAReproducedBug() {
        val events = listOf("Refused the migration", "Reproduced the crash on login", "Looked around").mapIndexed { i, body ->
            TaskEvent("e$i", actor = "claude-1", body = body)
        }
        // Only the refusal and the reproduced bug stay; "Looked around" is dropped, and the second
        // list adds nothing.
        assertEquals(listOf("e0", "e1"), mergeTaskTimeline(events, emptyList()).map { (it as TaskTimelineEntry.Event).event.id })
    }
}
