/*
 * Lets callers reach the setup checklist adapters by key rather than by member name: `observation`
 * reads one predicate's state, and `perform` triggers one action.
 */
package com.selderel.termio.generated

fun SetupChecklistPredicateAdapter.observation(key: SetupChecklistPredicateKey): SetupChecklistObservation =
    when (key) {
        SetupChecklistPredicateKey.PHONEACCOUNTVALIDATED -> phoneAccountValidated
        SetupChecklistPredicateKey.RELAYMACOBSERVED -> relayMacObserved
        SetupChecklistPredicateKey.RELAYDAEMONASSOCIATED -> relayDaemonAssociated
        SetupChecklistPredicateKey.PHONEDEVICEAUTHORIZED -> phoneDeviceAuthorized
    }

fun SetupChecklistActionAdapter.perform(key: SetupChecklistActionKey) {
    // The same rule holds for action keys: each one must map to exactly one adapter method.
    when (key) {
        SetupChecklistActionKey.OPENACCOUNTSIGNIN -> openAccountSignIn()
        SetupChecklistActionKey.OPENMACDOWNLOADORSTATUS -> openMacDownloadOrStatus()
        SetupChecklistActionKey.OPENPAIRINGCODE -> openPairingCode()
        SetupChecklistActionKey.OPENPHONEAPPROVAL -> openPhoneApproval()
    }
}
