/*
 * Defines the two trial inbox actions, PLANS and UPGRADE, as a fixed set.
 */
package com.selderel.termio.model

enum class TrialInboxAction {
    PLANS,

    UPGRADE,
}
