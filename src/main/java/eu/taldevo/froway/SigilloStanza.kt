/*
 * Encrypts a byte payload for the holder of a public key, and decrypts it again with the matching
 * secret key. It makes a fresh key pair with Curva, derives a shared secret, hashes its hex form
 * with SHA-256 into an AES key, and seals with AES-GCM under a random 12-byte nonce. apri reads
 * back the same layout that sigilla writes.
 */
package eu.taldevo.froway

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object SigilloStanza {
    private val caso = SecureRandom()

    /** Chiave AES dal segreto ECDH (entrambe le parti ottengono la stessa). */
    private fun chiaveAes(scambio: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(scambio.joinToString("") { "%02x".format(it) }.toByteArray())

    /**
     * Sigilla [chiaro] per il proprietario della [pubblica]:
     * layout = [33 pubblica propria][12 nonce][ciphertext+tag].
     */
    fun sigilla(curva: Curva, pubblica: ByteArray, chiaro: ByteArray): ByteArray {
        val (segreta, miaPub) = curva.coppia()
        // The key is the SHA-256 of the lowercase hex text of the shared secret, not of its raw
        // bytes, so apri must derive it the same way.
        val key = chiaveAes(curva.accordo(segreta, pubblica))
        // The one-time secret is wiped once the agreement is done, since later steps do not need
        // it.
        segreta.fill(0)
        val nonce = ByteArray(12).also(caso::nextBytes)
        val aes = Cipher.getInstance("AES/GCM/NoPadding")
        aes.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        return miaPub + nonce + aes.doFinal(chiaro)
    }

    /** Apre un sigillo con la [segreta]; null se errato. */
    fun apri(curva: Curva, segreta: ByteArray, chiuso: ByteArray): ByteArray? {
        // The shortest valid input is 61 bytes: a 33-byte key, a 12-byte nonce and a 16-byte tag
        // with empty ciphertext.
        if (chiuso.size < 33 + 12 + 16) return null
        // A wrong key or a failed GCM tag check throws, and getOrNull turns that into null.
        return runCatching {
            val alicePub = chiuso.copyOfRange(0, 33)
            val key = chiaveAes(curva.accordo(segreta, alicePub))
            val aes = Cipher.getInstance("AES/GCM/NoPadding")
            aes.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, chiuso, 33, 12))
            // Ciphertext and tag start at offset 45, which is 33 plus 12.
            aes.doFinal(chiuso, 45, chiuso.size - 45)
        }.getOrNull()
    }
}
