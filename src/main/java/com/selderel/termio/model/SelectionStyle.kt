/*
 * Serializable selection styles, each mapped by @SerialName to a hyphenated wire string instead of
 * its constant name.
 */
package com.selderel.termio.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class SelectionStyle {
    @SerialName("numbered")
    NUMBERED,

    @SerialName("yes-no")
    YES_NO,

    @SerialName("menu-arrow")
    MENU_ARROW,

    @SerialName("free-text-prompt")
    FREE_TEXT_PROMPT,

    @SerialName("free-text-options")
    FREE_TEXT_OPTIONS,

    @SerialName("crew-signal")
    CREW_SIGNAL,
}
