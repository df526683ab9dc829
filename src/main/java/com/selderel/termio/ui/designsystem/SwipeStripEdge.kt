/*
 * Names the two edges where a swipe strip can appear.
 */
package com.selderel.termio.ui.designsystem

internal enum class SwipeStripEdge { LEADING, TRAILING }
