/*
 * Fields a device sends to enroll its pairing key, all as strings.
 */
package com.selderel.termio.security

data class PairingEnrollmentProof(
    val code: String,
    val publicKeyBase64: String,
    val assurance: String,
    val signatureBase64: String
)
