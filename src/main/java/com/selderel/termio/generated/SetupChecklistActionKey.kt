/*
 * Names the four checklist actions. Each `wireValue` is the camelCase string equal to its adapter
 * method's name.
 */
package com.selderel.termio.generated

enum class SetupChecklistActionKey(val wireValue: String) {
    OPENACCOUNTSIGNIN("openAccountSignIn"),
    OPENMACDOWNLOADORSTATUS("openMacDownloadOrStatus"),
    OPENPAIRINGCODE("openPairingCode"),
    OPENPHONEAPPROVAL("openPhoneApproval"),
}
