@file:JvmName("PlatformNotificationKt")

package com.selderel.termio.model

/**
 * The inbox action for a trial notification: `"upgrade"` as [PlatformNotification.trialAction]
 * maps to [TrialInboxAction.UPGRADE], anything else to [TrialInboxAction.PLANS].
 * Notifications of any other kind have no trial action.
 */
fun PlatformNotification.trialInboxAction(): TrialInboxAction? =
    if (kind != "trial") {
        // Non-trial kinds get null even when trialAction is set.
        null
    } else if (trialAction == "upgrade") {
        TrialInboxAction.UPGRADE
    } else {
        // A null or unrecognised trialAction falls back to plans.
        TrialInboxAction.PLANS
    }
