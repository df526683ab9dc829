package com.selderel.termio.network

/**
 * An initial session snapshot: the scrollback [content], its [seq] number, and the terminal [cols]
 * when known.
 */
data class SnapshotInitial(val content: String, val seq: Int?, val cols: Int? = null)
