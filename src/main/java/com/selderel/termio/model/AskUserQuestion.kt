/*
 * Turns the JSON input of an AskUserQuestion tool call into data classes. It skips questions and
 * options that are not objects, drops unlabeled options and defaults missing fields. A null result
 * means nothing usable remained.
 */
package com.selderel.termio.model

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Structured parsing result for an `AskUserQuestion` tool call.
 */
data class AskUserQuestion(
    val toolUseId: String,
    val questions: List<AskUserQuestionItem>,
) {
    companion object {
        /**
         * Parse the raw tool-call input JSON into a structured [AskUserQuestion].
         * Returns null if the input does not match the expected schema.
         */
        fun fromInput(toolUseId: String, input: JsonObject): AskUserQuestion? {
            // A missing or non-array "questions" field rejects the whole input at once.
            val questionsArr = input["questions"] as? JsonArray ?: return null
            val questions = questionsArr.mapNotNull { qEl ->
                val q = qEl as? JsonObject ?: return@mapNotNull null
                // Absent or JSON-null fields fall back to defaults: empty question text, a
                // "Question" header, and single-select.
                val question = q["question"]?.jsonPrimitive?.contentOrNull ?: ""
                val header = q["header"]?.jsonPrimitive?.contentOrNull ?: "Question"
                val multiSelect = q["multiSelect"]?.jsonPrimitive?.booleanOrNull ?: false
                // A missing options array still keeps the question, just with no options.
                val optionsArr = (q["options"] as? JsonArray) ?: JsonArray(emptyList())
                val options = optionsArr.mapNotNull { oEl ->
                    val o = oEl as? JsonObject ?: return@mapNotNull null
                    val label = o["label"]?.jsonPrimitive?.contentOrNull ?: ""
                    // Options need a non-empty label, so two options where one lacks "label" leave
                    // a one-element list.
                    if (label.isEmpty()) return@mapNotNull null
                    AskUserQuestionOption(
                        label = label,
                        description = o["description"]?.jsonPrimitive?.contentOrNull,
                    )
                }
                AskUserQuestionItem(
                    question = question,
                    header = header,
                    multiSelect = multiSelect,
                    options = options,
                )
            }
            // Null when every entry was skipped; for example, "questions": [1, "x"] yields no
            // items.
            if (questions.isEmpty()) return null
            return AskUserQuestion(toolUseId = toolUseId, questions = questions)
        }
    }
}
