package com.selderel.termio.ui.onboarding

/**
 * One page of the beginner guide: a large icon, a title, a subtitle and icon-labelled bullets.
 */
internal data class GuidePage(
    val icon: String,
    val title: String,
    val subtitle: String,
    val bullets: List<Pair<String, String>>
)
