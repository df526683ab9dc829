/*
 * Holds pane entries split three ways: meaningful, stale and hidden.
 */
package com.selderel.termio.util

import com.selderel.termio.model.PaneEntry

data class PanePartition(
    val meaningful: List<PaneEntry>,
    val stale: List<PaneEntry>,
    val hidden: List<PaneEntry>,
)
