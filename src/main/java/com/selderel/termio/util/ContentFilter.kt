/*
 * Two entry points over ControlEnvelopeStripper.strip that differ only in whether ANSI sequences
 * are also removed; the live variant passes stripAnsi = false.
 */
package com.selderel.termio.util

/**
 * Cleans agent output before it is shown: envelope tags are removed through
 * [ControlEnvelopeStripper]. Conversation text also loses its ANSI sequences; live terminal
 * content keeps them, because the terminal view renders colours.
 */
object ContentFilter {
    fun filter(text: String): String = ControlEnvelopeStripper.strip(text)

    fun filterForLive(text: String): String = ControlEnvelopeStripper.strip(text, stripAnsi = false)
}
