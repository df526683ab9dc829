/*
 * Serializable grant statuses whose lowercase constant names are also their serialized names.
 */
package com.selderel.termio.model

import kotlinx.serialization.Serializable

@Serializable
enum class TargetGrantStatus {
    none,
    pending,
    granted,
    denied,
    expired
}
