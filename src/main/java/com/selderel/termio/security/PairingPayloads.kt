/*
 * Builds the exact bytes that pairing signatures cover, plus helpers for codes, Base64, SHA-256
 * and raw EC keys. Each payload is a version tag followed by newline-separated fields, encoded as
 * UTF-8. Request and approval payloads carry the code only as the Base64 of its SHA-256 hash.
 */
package com.selderel.termio.security

import java.math.BigInteger
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.util.Base64
import java.util.Locale

object PairingPayloads {
    /**
     * matches needs the whole string to fit, so "12345", "1234567" and "12a456" are all rejected.
     */
    private val sixDigits = Regex("\\d{6}")

    fun request(deviceId: String, publicKeyBase64: String, code: String): ByteArray =
        "termio-device-pairing-request-v1\n$deviceId\n$publicKeyBase64\n${base64(sha256(code))}"
            .toByteArray()

    fun approval(requestId: String, requesterPublicKeyBase64: String, code: String): ByteArray =
        "termio-device-pairing-approve-v1\n$requestId\n$requesterPublicKeyBase64\n${base64(sha256(code))}"
            .toByteArray()

    fun keyRegistration(deviceId: String, publicKeyBase64: String, assurance: String): ByteArray =
        "termio-device-pairing-key-registration-v1\n$deviceId\n$publicKeyBase64\n$assurance"
            .toByteArray()

    fun requireCode(code: String) {
        require(sixDigits.matches(code)) { "Pairing code must be six digits" }
    }

    /**
     * nextInt gives 0 to 999999, and %06d pads it, so 4821 becomes "004821" and always passes
     * requireCode. Locale.US keeps the digits ASCII.
     */
    fun newCode(): String = "%06d".format(Locale.US, SecureRandom().nextInt(1_000_000))

    fun base64(value: ByteArray): String = Base64.getEncoder().encodeToString(value)

    fun sha256(value: String): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray())

    // Uncompressed EC point: 0x04 || X || Y, each coordinate padded to 32 bytes.
    fun rawPublicKey(key: ECPublicKey): ByteArray =
        byteArrayOf(0x04) +
            fixed32(key.w.affineX) +
            fixed32(key.w.affineY)

    // Strips the sign byte BigInteger may add and left-pads to exactly 32 bytes.
    private fun fixed32(value: BigInteger): ByteArray {
        val bytes = value.toByteArray()
        // A coordinate with its top bit set comes back as 33 bytes with a leading 0x00, and
        // dropping that byte leaves 32. A coordinate that encodes to 31 bytes gets one zero byte
        // prepended.
        val normalized = if (bytes.size == 33 && bytes.first() == 0.toByte()) {
            bytes.copyOfRange(1, bytes.size)
        } else {
            bytes
        }
        require(normalized.size <= 32)
        return ByteArray(32 - normalized.size) + normalized
    }
}
