package com.selderel.termio.generated

// Declares the completion rule version, the ordered row identifiers and the row descriptors for the
// phone setup checklist.
object SetupChecklistContract {
    const val completionRuleVersion = 1
    /**
     * This list holds the same four identifiers as the descriptors in rows, in the same order.
     * Renaming, adding or reordering a row means changing both lists together.
     */
    val rowIDs = listOf(
        "phone.account_signed_in",
        "phone.mac_seen",
        "phone.mac_connected",
        "phone.device_authorized"
    )
    /**
     * Each descriptor's first argument must match the rowIDs entry at the same position. Every
     * row's state map covers all seven SetupChecklistState values. Only the UNKNOWN text is
     * row-specific; the other six keys are the shared "setup.state.*" strings. The last row is the
     * only one whose visibility key is not ALWAYS and whose second boolean is true. "foreground"
     * appears in every row's trigger list.
     */
    val rows = listOf(
        SetupChecklistRowDescriptor(
            "phone.account_signed_in",
            true,
            false,
            SetupChecklistVisibilityKey.ALWAYS,
            "setup.phone.account_signed_in.title",
            SetupChecklistPredicateKey.PHONEACCOUNTVALIDATED,
            SetupChecklistActionKey.OPENACCOUNTSIGNIN,
            "relayValidatedAccountIdentity",
            listOf("coldLaunchValidation", "signInCompletion", "foreground", "authenticationFailure"),
            mapOf(SetupChecklistState.UNKNOWN to "setup.phone.account_signed_in.unknown", SetupChecklistState.BLOCKED to "setup.state.blocked", SetupChecklistState.ACTIONREQUIRED to "setup.state.action_required", SetupChecklistState.INPROGRESS to "setup.state.in_progress", SetupChecklistState.WAITINGEXTERNAL to "setup.state.waiting_external", SetupChecklistState.COMPLETE to "setup.state.complete", SetupChecklistState.ERROR to "setup.state.error")
        ),
        SetupChecklistRowDescriptor(
            "phone.mac_seen",
            true,
            false,
            SetupChecklistVisibilityKey.ALWAYS,
            "setup.phone.mac_seen.title",
            SetupChecklistPredicateKey.RELAYMACOBSERVED,
            SetupChecklistActionKey.OPENMACDOWNLOADORSTATUS,
            "relayMacSetupState",
            listOf("entry", "foreground", "incompleteEightSecondPoll"),
            mapOf(SetupChecklistState.UNKNOWN to "setup.phone.mac_seen.unknown", SetupChecklistState.BLOCKED to "setup.state.blocked", SetupChecklistState.ACTIONREQUIRED to "setup.state.action_required", SetupChecklistState.INPROGRESS to "setup.state.in_progress", SetupChecklistState.WAITINGEXTERNAL to "setup.state.waiting_external", SetupChecklistState.COMPLETE to "setup.state.complete", SetupChecklistState.ERROR to "setup.state.error")
        ),
        SetupChecklistRowDescriptor(
            "phone.mac_connected",
            true,
            false,
            SetupChecklistVisibilityKey.ALWAYS,
            "setup.phone.mac_connected.title",
            SetupChecklistPredicateKey.RELAYDAEMONASSOCIATED,
            SetupChecklistActionKey.OPENPAIRINGCODE,
            "relayBootstrapHasPairedDaemon",
            listOf("pairCompletion", "foreground", "incompleteEightSecondPoll"),
            mapOf(SetupChecklistState.UNKNOWN to "setup.phone.mac_connected.unknown", SetupChecklistState.BLOCKED to "setup.state.blocked", SetupChecklistState.ACTIONREQUIRED to "setup.state.action_required", SetupChecklistState.INPROGRESS to "setup.state.in_progress", SetupChecklistState.WAITINGEXTERNAL to "setup.state.waiting_external", SetupChecklistState.COMPLETE to "setup.state.complete", SetupChecklistState.ERROR to "setup.state.error")
        ),
        SetupChecklistRowDescriptor(
            "phone.device_authorized",
            true,
            true,
            SetupChecklistVisibilityKey.PHONEDEVICEAUTHORIZATIONUNRESOLVED,
            "setup.phone.device_authorized.title",
            SetupChecklistPredicateKey.PHONEDEVICEAUTHORIZED,
            SetupChecklistActionKey.OPENPHONEAPPROVAL,
            "relayDeviceEnrollmentStatus",
            listOf("enrollmentResponse", "foreground", "approvalEightSecondPoll"),
            mapOf(SetupChecklistState.UNKNOWN to "setup.phone.device_authorized.unknown", SetupChecklistState.BLOCKED to "setup.state.blocked", SetupChecklistState.ACTIONREQUIRED to "setup.state.action_required", SetupChecklistState.INPROGRESS to "setup.state.in_progress", SetupChecklistState.WAITINGEXTERNAL to "setup.state.waiting_external", SetupChecklistState.COMPLETE to "setup.state.complete", SetupChecklistState.ERROR to "setup.state.error")
        ),
    )
}
