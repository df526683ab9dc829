package com.selderel.termio.ui.onboarding

import com.selderel.termio.generated.SetupChecklistObservation
import com.selderel.termio.generated.SetupChecklistPredicateAdapter

/**
 * The prepared checklist input.
 */
data class AndroidSetupChecklistObservations(
    override val phoneAccountValidated: SetupChecklistObservation,
    override val relayMacObserved: SetupChecklistObservation,
    override val relayDaemonAssociated: SetupChecklistObservation,
    override val phoneDeviceAuthorized: SetupChecklistObservation,
    val deviceAuthorizationUnresolved: Boolean
) : SetupChecklistPredicateAdapter
