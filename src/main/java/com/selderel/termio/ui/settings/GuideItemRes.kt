/*
 * Pairs a heading Int with a body Int for one guide item.
 */
package com.selderel.termio.ui.settings

internal data class GuideItemRes(
    val heading: Int,
    val body: Int,
)
