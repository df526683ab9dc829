/*
 * Lists the settings tab destinations as a closed set; only LocalServers carries data, the id and
 * optional name of one paired Mac.
 */
package com.selderel.termio.ui.settings

/** The pages of the settings tab: the list and the sub-pages opened from it. */
sealed class SettingsRoute {
    data object List : SettingsRoute()

    /**
     * My Macs is the page that LocalServers opens from.
     */
    data object MyMacs : SettingsRoute()

    /** Local servers of one paired Mac, opened from My Macs. */
    data class LocalServers(val daemonId: Int, val machineName: String?) : SettingsRoute()

    data object PairMac : SettingsRoute()

    data object Advanced : SettingsRoute()

    data object Feedback : SettingsRoute()

    data object Tips : SettingsRoute()

    data object Language : SettingsRoute()

    data object Routing : SettingsRoute()
}
