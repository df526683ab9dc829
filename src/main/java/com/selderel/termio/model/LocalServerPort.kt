/*
 * Serializable record of a local server port and its process. isReachableFromPhone just returns
 * the stored reachable flag.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
data class LocalServerPort(
    val port: Int,
    val pid: Int? = null,
    val process: String,
    val bindAddr: String,
    val reachable: Boolean,
    val listening: Boolean = true,
    val origin: PortOrigin = PortOrigin.pinned,
) {
    val isReachableFromPhone: Boolean get() = reachable
}
