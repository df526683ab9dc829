/*
 * Holds a P-256 key pair kept in the Android keystore and uses it to sign pairing messages built
 * by PairingPayloads. loadOrCreate reuses the entry under a fixed alias, or else generates a new
 * one. Generation asks for StrongBox on API 28 and later, and retries without it if the provider
 * rejects the request. Whether the private key sits in secure hardware is read back through
 * KeyInfo and sent as an assurance value. Both signing methods reject a code that is not six
 * digits before they sign anything.
 */
package com.selderel.termio.security

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.security.InvalidAlgorithmParameterException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.ProviderException
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

class DevicePairingKey private constructor(
    private val privateKey: PrivateKey,
    private val publicKey: ECPublicKey,
    private val assurance: PairingKeyAssurance
) : DevicePairingSigner {
    /**
     * The raw public key is the 65-byte uncompressed point in Base64. The same string goes into
     * the proof and into the signed request payload, which ties the sent key to the signature.
     */
    override fun enrollmentProof(deviceId: String, code: String): PairingEnrollmentProof {
        PairingPayloads.requireCode(code)
        val rawPublicKey = PairingPayloads.base64(PairingPayloads.rawPublicKey(publicKey))
        return PairingEnrollmentProof(
            code = code,
            publicKeyBase64 = rawPublicKey,
            assurance = assurance.wireValue,
            signatureBase64 = PairingPayloads.base64(
                sign(PairingPayloads.request(deviceId, rawPublicKey, code))
            )
        )
    }

    override fun approvalSignature(
        requestId: String,
        requesterPublicKeyBase64: String,
        code: String
    ): String {
        PairingPayloads.requireCode(code)
        return PairingPayloads.base64(
            sign(PairingPayloads.approval(requestId, requesterPublicKeyBase64, code))
        )
    }

    /**
     * ECDSA over SHA-256 matches the single digest allowed at key generation. A fresh Signature
     * instance per call means no signing state is shared between calls.
     */
    private fun sign(payload: ByteArray): ByteArray =
        Signature.getInstance("SHA256withECDSA").run {
            initSign(privateKey)
            update(payload)
            sign()
        }

    companion object {
        private const val ALIAS = "termio.device.pairing.p256.v1"
        private const val STORE = "AndroidKeyStore"

        fun loadOrCreate(): DevicePairingKey {
            // load(null) must run before AndroidKeyStore entries can be read; this store takes no
            // password.
            val keyStore = KeyStore.getInstance(STORE).apply { load(null) }
            val privateKey = keyStore.getKey(ALIAS, null) as? PrivateKey
            val publicKey = keyStore.getCertificate(ALIAS)?.publicKey as? ECPublicKey
            // Both halves must be found. If either is missing, a new pair is generated under the
            // same alias, replacing the old entry.
            if (privateKey != null && publicKey != null) {
                return DevicePairingKey(
                    privateKey,
                    publicKey,
                    assuranceFor(privateKey)
                )
            }
            // StrongBox is requested only on API 28 and later, where setIsStrongBoxBacked exists.
            val generated = generate(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            return DevicePairingKey(
                generated.private,
                generated.public as ECPublicKey,
                assuranceFor(generated.private)
            )
        }

        // Tries StrongBox first when requested and falls back to a regular keystore key.
        private fun generate(strongBox: Boolean): KeyPair = try {
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, STORE).apply {
                val builder = KeyGenParameterSpec.Builder(
                    ALIAS,
                    KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
                )
                    .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                if (strongBox && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    builder.setIsStrongBoxBacked(true)
                }
                initialize(builder.build())
            }.generateKeyPair()
        } catch (error: ProviderException) {
            // StrongBoxUnavailableException is a ProviderException. A StrongBox failure retries
            // once with strongBox false, and a failure in that retry is rethrown, so the recursion
            // goes at most two levels deep.
            if (strongBox) generate(false) else throw error
        } catch (error: InvalidAlgorithmParameterException) {
            if (strongBox) generate(false) else throw error
        }

        /**
         * Any error while reading KeyInfo counts as not hardware-backed, so the key reports
         * SOFTWARE_KEYCHAIN instead of failing the load.
         */
        private fun assuranceFor(privateKey: PrivateKey): PairingKeyAssurance = assuranceForHardware(
            runCatching {
                val factory = KeyFactory.getInstance(
                    privateKey.algorithm,
                    STORE
                )
                val info = factory.getKeySpec(privateKey, KeyInfo::class.java) as KeyInfo
                info.isInsideSecureHardware
            }.getOrDefault(false)
        )

        internal fun assuranceForHardware(isHardwareBacked: Boolean): PairingKeyAssurance =
            when {
                isHardwareBacked -> PairingKeyAssurance.HARDWARE_KEYSTORE
                else -> PairingKeyAssurance.SOFTWARE_KEYCHAIN
            }
    }
}
