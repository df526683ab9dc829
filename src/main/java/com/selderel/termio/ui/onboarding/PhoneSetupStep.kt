/*
 * Pairs a step id with its emphasis; only "phone.device_authorized" counts as waiting.
 */
package com.selderel.termio.ui.onboarding

data class PhoneSetupStep(
    val id: String,
    val emphasis: PhoneSetupEmphasis
) {
    val waitsOnMac: Boolean
        get() = id == "phone.device_authorized"
}
