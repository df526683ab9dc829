/*
 * Serializable startup flags; omitted fields decode as not pro, unpaired, with zero daemons.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
data class BootstrapState(
    val isPro: Boolean = false,
    val hasPairedDaemon: Boolean = false,
    val daemonCount: Int = 0,
)
