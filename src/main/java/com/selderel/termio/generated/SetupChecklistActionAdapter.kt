/*
 * Receives one callback per setup checklist action, called by `perform` for the matching
 * `SetupChecklistActionKey`.
 */
package com.selderel.termio.generated

interface SetupChecklistActionAdapter {
    fun openAccountSignIn()

    fun openMacDownloadOrStatus()

    fun openPairingCode()

    fun openPhoneApproval()
}
