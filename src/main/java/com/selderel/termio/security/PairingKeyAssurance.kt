/*
 * Key storage levels, each with the string form used in payloads.
 */
package com.selderel.termio.security

enum class PairingKeyAssurance(val wireValue: String) {
    HARDWARE_KEYSTORE("hardware_keystore"),
    SOFTWARE_KEYCHAIN("software_keychain")
}
