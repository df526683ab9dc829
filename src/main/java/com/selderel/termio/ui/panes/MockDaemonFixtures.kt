/*
 * Supplies a fixed one-entry list of paired Macs, id 1 and connected, for mock mode.
 */
package com.selderel.termio.ui.panes

import com.selderel.termio.model.DaemonEntry

/** The paired Macs of mock mode: the one connected "Mock Mac" that the mock panes run on. */
object MockDaemonFixtures {
    val daemons: List<DaemonEntry> = listOf(
        DaemonEntry(id = 1, machineName = "Mock Mac", connected = true),
    )
}
