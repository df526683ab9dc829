/*
 * Supplies the current observation for each of four setup predicates, read through
 * `observation(key)` by `SetupChecklistPredicateKey`.
 */
package com.selderel.termio.generated

interface SetupChecklistPredicateAdapter {
    val phoneAccountValidated: SetupChecklistObservation

    val phoneDeviceAuthorized: SetupChecklistObservation

    val relayDaemonAssociated: SetupChecklistObservation

    val relayMacObserved: SetupChecklistObservation
}
