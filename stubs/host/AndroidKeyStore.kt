/*
 * Stand-in for the device's key store, which Robolectric lacks: a JCA provider named
 * AndroidKeyStore. Its KeyGenerator makes AES keys under the alias a KeyGenParameterSpec names and
 * its KeyStore hands them back, kept in memory for this process as the device keeps them in its
 * hardware. install() puts it among this JVM's providers, as the device has it.
 */
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStore : Provider(NAME, "1.0", "stand-in for the device's key store") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetEntry(alias: String, protection: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
        }

        // Keys come from the KeyGenerator alone, and no certificates are kept.
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Importing a key throws here, unlike the device's AndroidKeyStore, which accepts a secret
         * key entry given with KeyProtection.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = readOnly()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = readOnly()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = readOnly()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = readOnly()
        private fun readOnly(): Nothing = throw KeyStoreException("keys are made by the KeyGenerator")
    }

    class Generator : KeyGeneratorSpi() {
        private var alias: String? = null

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            alias = (params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")).keystoreAlias
        }

        override fun engineInit(random: SecureRandom?) = throw InvalidParameterException("KeyGenParameterSpec required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw InvalidParameterException("KeyGenParameterSpec required")

        override fun engineGenerateKey(): SecretKey {
            // Always a 256-bit key whose bytes are readable, with the spec's key size, purposes,
            // block modes and padding ignored; the device's generator honours those and gives keys
            // whose encoded form is null.
            val key = SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES")
            keys[alias ?: throw IllegalStateException("not initialized")] = key
            return key
        }
    }

    companion object {
        private const val NAME = "AndroidKeyStore"
        private val keys = ConcurrentHashMap<String, SecretKey>()

        fun install() {
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStore())
        }
    }
}
