package com.selderel.termio.ui.pairing

/** A short pairing code for the Mac and the wall-clock time (ms) at which it expires. */
data class PairToken(
    val token: String,
    val expiresAtMs: Long,
)
