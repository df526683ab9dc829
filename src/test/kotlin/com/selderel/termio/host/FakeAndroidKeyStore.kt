/*
 * Registers a JCA provider named "AndroidKeyStore" that serves a KeyStore, an AES KeyGenerator and
 * an EC KeyPairGenerator, all backed by the one keys map. The generators need a
 * KeyGenParameterSpec: they build the key with the JDK's default providers and write it into the
 * map under spec.keystoreAlias. Generating a key therefore also stores it, as on a device. A later
 * KeyStore.getInstance("AndroidKeyStore") followed by load then reads, lists and deletes the same
 * entries. The map lives as long as this object, so nothing is cleared between callers.
 */
package com.selderel.termio.host

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Robolectric has no "AndroidKeyStore" provider; the device has one. This stands in for it: keys are
 * made by the JDK's providers and kept in memory under the alias the app's KeyGenParameterSpec names.
 */
object FakeAndroidKeyStore {
    /**
     * Maps an alias to a key and its certificate: a PublicKeyCertificate for EC pairs, null for
     * AES keys; each single map call is synchronized.
     */
    internal val keys = Collections.synchronizedMap(mutableMapOf<String, Pair<Key, Certificate?>>())

    fun install() {
        // Security.addProvider would ignore a second provider of the same name anyway; the early
        // return also avoids building one.
        if (Security.getProvider("AndroidKeyStore") != null) return
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "in-memory stand-in for AndroidKeyStore") {
            init {
                // The JCA creates these classes by name through reflection, so each one needs a
                // public no-argument constructor, which nested Kotlin classes have.
                put("KeyStore.AndroidKeyStore", Store::class.java.name)
                put("KeyGenerator.AES", AesGenerator::class.java.name)
                put("KeyPairGenerator.EC", EcGenerator::class.java.name)
            }
        })
    }

    /** Only what a keystore certificate is read for here: its public key. */
    class PublicKeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        /**
         * Returns the public key's encoding, not a real certificate, so two certificates of the
         * same key have equal encodings.
         */
        override fun getEncoded(): ByteArray = key.encoded
        /**
         * Verification always succeeds: no signature exists to check.
         */
        override fun verify(key: PublicKey) = Unit
        override fun verify(key: PublicKey, sigProvider: String) = Unit
        override fun toString() = "certificate of $key"
        override fun getPublicKey(): PublicKey = key
    }

    class Store : KeyStoreSpi() {
        /**
         * The password is ignored; an unknown alias gives null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.first
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = keys[alias]?.second?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = keys[alias]?.second
        /**
         * The date is taken at the time of the call, not at generation; it is null for an unknown
         * alias.
         */
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.let { Date() }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            // Only the chain's first certificate is kept, so engineGetCertificateChain always
            // returns a chain of length one.
            keys[alias] = key to chain?.firstOrNull()
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * Copies the aliases first, so the enumeration doesn't see later changes.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        /**
         * Every entry is a key entry: certificate entries can't be added, since
         * engineSetCertificateEntry throws.
         */
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        /**
         * Certificate.equals compares encoded bytes, so any certificate for the same public key
         * finds the alias.
         */
        override fun engineGetCertificateAlias(cert: Certificate): String? = keys.entries.firstOrNull { it.value.second == cert }?.key
        /**
         * Storing and loading do nothing, so the usual load(null) before reading succeeds and the
         * map remains the only storage.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class AesGenerator : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        /**
         * Any spec other than KeyGenParameterSpec fails here with ClassCastException.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES").apply { init(spec.keySize.takeIf { it > 0 } ?: 256) }.generateKey()
                .also { keys[spec.keystoreAlias] = it to null }
    }

    class EcGenerator : KeyPairGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun generateKeyPair(): KeyPair =
            KeyPairGenerator.getInstance("EC").apply { initialize(spec.algorithmParameterSpec) }.generateKeyPair()
                .also { keys[spec.keystoreAlias] = it.private to PublicKeyCertificate(it.public) }
    }
}
