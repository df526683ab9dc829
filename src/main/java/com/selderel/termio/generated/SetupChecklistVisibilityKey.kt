/*
 * Lists the visibility keys a row descriptor can reference, each with its wire string.
 */
package com.selderel.termio.generated

enum class SetupChecklistVisibilityKey(val wireValue: String) {
    ALWAYS("always"),
    PHONEDEVICEAUTHORIZATIONUNRESOLVED("phoneDeviceAuthorizationUnresolved"),
}
