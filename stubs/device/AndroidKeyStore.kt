// Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric lacks. Keys live in
// memory; key pairs get a self-signed certificate made with BouncyCastle. Only the start and the
// tests register it, as a phone has it built in.
package stubs.device

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStoreSpi
import java.security.KeyPairGeneratorSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "in-memory stand-in of the device key store") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
        put("KeyPairGenerator.EC", EcGenerator::class.java.name)
    }

    private class Entry(val key: Key, val cert: Certificate?)

    class Store : KeyStoreSpi() {
        /**
         * This returns keys whose material can be read; on a device, AndroidKeyStore keys can't be
         * exported and their getEncoded gives null.
         */
        override fun engineGetKey(alias: String, password: CharArray?) = entries[alias]?.key
        /**
         * Only the first certificate of a stored chain is kept, unlike the device store, which
         * keeps the whole chain.
         */
        override fun engineGetCertificateChain(alias: String) = entries[alias]?.cert?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String) = entries[alias]?.cert
        /**
         * This gives the time of the call, not the time the entry was made, which is what the
         * device store gives.
         */
        override fun engineGetCreationDate(alias: String) = if (alias in entries) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            entries[alias] = Entry(key, chain?.firstOrNull())
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
            throw UnsupportedOperationException()
        /**
         * This throws here; the device store accepts trusted certificate entries.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases() = Collections.enumeration(entries.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in entries
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = alias in entries
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate) = entries.entries.firstOrNull { it.value.cert == cert }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()
        override fun engineInit(random: SecureRandom?) = error("KeyGenParameterSpec needed")
        override fun engineInit(keysize: Int, random: SecureRandom?) = error("KeyGenParameterSpec needed")
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
            random?.let { this.random = it }
        }
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: error("not initialised")
            val bytes = ByteArray((if (s.keySize > 0) s.keySize else 256) / 8).also(random::nextBytes)
            return SecretKeySpec(bytes, "AES").also { entries[s.keystoreAlias] = Entry(it, null) }
        }
    }

    class EcGenerator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) = error("KeyGenParameterSpec needed")
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }
        override fun generateKeyPair(): KeyPair {
            val s = spec ?: error("not initialised")
            // The key is always 256 bits, whatever key size the spec asks for, unlike the device,
            // which honours the spec.
            val pair = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
            // The JDK can't parse a certificate with an empty name; such a subject gets a plain one.
            val subject = X500Name(s.certificateSubject.name.ifEmpty { "CN=$ALIAS_NAME" })
            val holder = JcaX509v3CertificateBuilder(subject, s.certificateSerialNumber,
                s.certificateNotBefore, s.certificateNotAfter, subject, pair.public)
                .build(JcaContentSignerBuilder("SHA256withECDSA").build(pair.private))
            val cert = JcaX509CertificateConverter().getCertificate(holder)
            entries[s.keystoreAlias] = Entry(pair.private, cert)
            return pair
        }
    }

    companion object {
        private const val ALIAS_NAME = "AndroidKeyStore"
        private val entries = Collections.synchronizedMap(mutableMapOf<String, Entry>())

        /** Registers the provider once, as the device has it. */
        fun register() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStore())
        }
    }
}
