/*
 * Builds one fixed assistant conversation event holding a single AskUserQuestion tool-use block
 * whose input carries two questions, each with a header, a multiSelect flag and an options array.
 * MockConversationSource emits this event as the live event for pane %3, so whatever is shown for
 * that pane's question popup comes from the JSON built here.
 */
package com.selderel.termio.ui.panes

import com.selderel.termio.model.ContentBlock
import com.selderel.termio.model.ConversationEvent
import com.selderel.termio.model.ConversationEventMessage
import com.selderel.termio.model.MessageContent
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.put

internal object MockAuq {

    /**
     * Each option is a two-key JSON object, label then description, and every entry of both
     * options arrays below goes through this helper.
     */
    private fun option(label: String, description: String) = buildJsonObject {
        put("label", label)
        put("description", description)
    }

    /**
     * Initialized once, on first access to the object, and the same instance is handed to every
     * collector; the message holds exactly one content block and carries no timestamp.
     */
    val event: ConversationEvent = ConversationEvent(
        type = "assistant",
        message = ConversationEventMessage(
            role = "assistant",
            content = MessageContent.Blocks(
                listOf(
                    ContentBlock.ToolUse(
                        id = "auq-mock-1",
                        name = "AskUserQuestion",
                        input = buildJsonObject {
                            putJsonArray("questions") {
                                add(buildJsonObject {
                                    put("question", "Which targets should the CI pipeline build?")
                                    put("header", "CI targets")
                                    // The first question allows several of its three options at
                                    // once, while the second sets multiSelect to false and offers
                                    // two.
                                    put("multiSelect", true)
                                    putJsonArray("options") {
                                        add(option("Android (debug)", "Assemble the debug APK"))
                                        add(option("Android (release) (Recommended)", "Signed release build"))
                                        add(option("Run unit tests", "JVM testDebugUnitTest"))
                                    }
                                })
                                add(buildJsonObject {
                                    put("question", "Notify on completion?")
                                    put("header", "Notify")
                                    put("multiSelect", false)
                                    putJsonArray("options") {
                                        add(option("Push notification", "FCM to your phone"))
                                        add(option("Email", "Send a summary email"))
                                    }
                                })
                            }
                        },
                    ),
                ),
            ),
        ),
        timestamp = null,
    )
}
