/*
 * Models one block of a structured message as a closed set of kinds, so an exhaustive `when` must
 * handle each of them, with Unknown holding the raw type of any other block.
 */
package com.selderel.termio.model

import kotlinx.serialization.json.JsonObject

/** One block of a structured conversation message (see [contentBlockFrom]). */
sealed interface ContentBlock {
    data class Text(val text: String) : ContentBlock

    data class ToolUse(val id: String, val name: String, val input: JsonObject) : ContentBlock

    data class ToolResult(val toolUseId: String, val content: String?) : ContentBlock

    data class Image(val mediaType: String, val data: String?) : ContentBlock

    /** A block type this client does not know, kept by its raw [type]. */
    data class Unknown(val type: String) : ContentBlock
}
