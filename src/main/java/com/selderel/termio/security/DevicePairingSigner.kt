/*
 * Signing operations a device uses for pairing enrollment and approval.
 */
package com.selderel.termio.security

interface DevicePairingSigner {
    fun enrollmentProof(deviceId: String, code: String): PairingEnrollmentProof
    fun approvalSignature(requestId: String, requesterPublicKeyBase64: String, code: String): String
}
