/*
 * Message content is either plain text or a list of content blocks.
 */
package com.selderel.termio.model

sealed interface MessageContent {
    data class Text(val text: String) : MessageContent

    data class Blocks(val blocks: List<ContentBlock>) : MessageContent
}
