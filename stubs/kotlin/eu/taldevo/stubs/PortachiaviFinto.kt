// STAND-IN: the Android keystore (the "AndroidKeyStore" security provider), which Robolectric lacks.
// A java.security Provider under that name whose keys live in memory for the life of the JVM: EC key
// pairs (KeyPairGenerator "EC": ChiaviDispositivo's device key), AES keys (KeyGenerator "AES":
// ChiaviV2's storage key, EncryptedSharedPreferences' master key), the KeyStore that finds them by
// alias, and ECDH (KeyAgreement) with a stored private key. The keys are plain JCE keys: the JDK's
// own providers do the arithmetic and AES-GCM. A run calls PortachiaviFinto.installa() before the
// app touches a key. KeyGenParameterSpec is read by reflection, so a provider installed from one
// Robolectric sandbox also serves the next.
package eu.taldevo.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyAgreement
import javax.crypto.KeyAgreementSpi
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class PortachiaviFinto : Provider("AndroidKeyStore", "1.0", "Android keystore stand-in, in memory") {
    init {
        put("KeyStore.AndroidKeyStore", Magazzino::class.java.name)
        put("KeyPairGenerator.EC", CoppiaEc::class.java.name)
        put("KeyGenerator.AES", ChiaveAes::class.java.name)
        put("KeyAgreement.ECDH", Accordo::class.java.name)
    }

    companion object {
        /** Alias → KeyPair or SecretKey. */
        val chiavi = ConcurrentHashMap<String, Any>()
        private val nate = ConcurrentHashMap<String, Date>()

        fun installa() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(PortachiaviFinto())
        }

        fun metti(alias: String, k: Any) { chiavi[alias] = k; nate[alias] = Date() }

        // KeyGenParameterSpec's alias and curve, read by name.
        fun alias(spec: Any?): String =
            spec?.javaClass?.getMethod("getKeystoreAlias")?.invoke(spec) as? String
                ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec expected")

        fun curva(spec: Any): AlgorithmParameterSpec =
            spec.javaClass.getMethod("getAlgorithmParameterSpec").invoke(spec) as? AlgorithmParameterSpec
                ?: ECGenParameterSpec("secp256r1")
    }

    /** A stored key pair's "certificate": only its public key is real. */
    class Certificato(private val chiave: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = chiave.encoded
        /**
         * Both verify overloads accept any key without checking a signature, unlike a real X.509
         * certificate, which throws when verification fails.
         */
        override fun verify(key: PublicKey) {}
        override fun verify(key: PublicKey, sigProvider: String) {}
        override fun toString() = "stand-in certificate for ${chiave.algorithm}"
        override fun getPublicKey(): PublicKey = chiave
    }

    class Magazzino : KeyStoreSpi() {
        /**
         * Returns the raw JCE key, so its encoded bytes can be read, unlike the real keystore,
         * whose private keys do not export their material.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val k = chiavi[alias]) {
            is KeyPair -> k.private
            is SecretKey -> k
            else -> null
        }
        override fun engineGetCertificate(alias: String): Certificate? = (chiavi[alias] as? KeyPair)?.let { Certificato(it.public) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCreationDate(alias: String): Date? = nate[alias]
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            when (key) {
                is PrivateKey -> metti(alias, KeyPair(chain?.firstOrNull()?.publicKey, key))
                is SecretKey -> metti(alias, key)
                else -> throw java.security.KeyStoreException("unsupported key")
            }
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
            throw java.security.KeyStoreException("unsupported")
        }
        /**
         * Trusted-certificate entries are refused here, and isCertificateEntry is always false,
         * while the real AndroidKeyStore can store them.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) { throw java.security.KeyStoreException("unsupported") }
        override fun engineDeleteEntry(alias: String) { chiavi.remove(alias); nate.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(chiavi.keys.toList())
        override fun engineContainsAlias(alias: String) = chiavi.containsKey(alias)
        override fun engineSize() = chiavi.size
        override fun engineIsKeyEntry(alias: String) = chiavi.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            chiavi.entries.firstOrNull { (it.value as? KeyPair)?.public == cert.publicKey }?.key
        /**
         * Store and load do nothing, so keys last only for this JVM and vanish with it, unlike a
         * phone's keystore, which keeps them across app restarts.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class CoppiaEc : KeyPairGeneratorSpi() {
        private var spec: Any? = null
        override fun initialize(keysize: Int, random: SecureRandom?) {
            throw java.security.InvalidParameterException("KeyGenParameterSpec expected")
        }
        /**
         * Only the spec's alias and curve are read. Purposes, user-authentication rules and other
         * KeyGenParameterSpec settings are ignored, while the real keystore enforces them on each
         * use of the key.
         */
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { alias(params); spec = params }
        override fun generateKeyPair(): KeyPair {
            val s = spec ?: throw IllegalStateException("not initialized")
            val p = KeyPairGenerator.getInstance("EC", "SunEC").apply { initialize(curva(s)) }.generateKeyPair()
            metti(alias(s), p)
            return p
        }
    }

    class ChiaveAes : KeyGeneratorSpi() {
        private var spec: Any? = null
        override fun engineInit(random: SecureRandom?) { throw java.security.InvalidParameterException("KeyGenParameterSpec expected") }
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { alias(params); spec = params }
        override fun engineInit(keysize: Int, random: SecureRandom?) { throw java.security.InvalidParameterException("KeyGenParameterSpec expected") }
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialized")
            val bit = (s.javaClass.getMethod("getKeySize").invoke(s) as Int).takeIf { it > 0 } ?: 256
            val k = SecretKeySpec(ByteArray(bit / 8).also { SecureRandom().nextBytes(it) }, "AES")
            metti(alias(s), k)
            return k
        }
    }

    class Accordo : KeyAgreementSpi() {
        private val vero: KeyAgreement = KeyAgreement.getInstance("ECDH", "SunEC")
        override fun engineInit(key: Key, random: SecureRandom?) = vero.init(key)
        override fun engineInit(key: Key, params: AlgorithmParameterSpec?, random: SecureRandom?) = vero.init(key, params)
        override fun engineDoPhase(key: Key, lastPhase: Boolean): Key? = vero.doPhase(key, lastPhase)
        override fun engineGenerateSecret(): ByteArray = vero.generateSecret()
        override fun engineGenerateSecret(sharedSecret: ByteArray, offset: Int): Int = vero.generateSecret(sharedSecret, offset)
        override fun engineGenerateSecret(algorithm: String): SecretKey = vero.generateSecret(algorithm)
    }
}
