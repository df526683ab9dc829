/*
 * Models a target grant as one of five states; every state except Granted carries the requirement,
 * and Pending also keeps an optional fingerprint.
 */
package com.selderel.termio.model

sealed interface TargetGrantState {
    object Granted : TargetGrantState
    data class Required(val requirement: TargetGrantRequirement) : TargetGrantState
    data class Pending(
        val requirement: TargetGrantRequirement,
        val fingerprint: String?,
    ) : TargetGrantState
    data class Denied(val requirement: TargetGrantRequirement) : TargetGrantState
    data class Requesting(val requirement: TargetGrantRequirement) : TargetGrantState
}
