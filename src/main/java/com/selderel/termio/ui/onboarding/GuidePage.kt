package com.selderel.termio.ui.onboarding

/**
 * Private, so only code in this file can build guide pages.
 */
private data class GuidePage(
    val emoji: String,
    val title: String,
    val subtitle: String,
    val steps: List<Pair<String, String>>
)
