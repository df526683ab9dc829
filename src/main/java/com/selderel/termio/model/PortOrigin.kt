/*
 * Says whether a port is pinned or discovered, serialized by its constant name.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
enum class PortOrigin {
    pinned,
    discovered,
}
