/*
 * Keys for the four setup predicates. Each `wireValue` equals the matching adapter property name,
 * written in camelCase.
 */
package com.selderel.termio.generated

enum class SetupChecklistPredicateKey(val wireValue: String) {
    PHONEACCOUNTVALIDATED("phoneAccountValidated"),
    RELAYMACOBSERVED("relayMacObserved"),
    RELAYDAEMONASSOCIATED("relayDaemonAssociated"),
    PHONEDEVICEAUTHORIZED("phoneDeviceAuthorized"),
}
