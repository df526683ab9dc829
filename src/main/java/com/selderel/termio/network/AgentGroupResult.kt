/*
 * Bundles one window id string with a list of pane id strings.
 */
package com.selderel.termio.network

data class AgentGroupResult(
    val windowId: String,
    val paneIds: List<String>
)
