/*
 * Wraps libsignal end-to-end encryption for contacts keyed by phone number, keeping identity,
 * prekeys, sessions and verification marks in a Custodia built over the Scaffale. mazzo publishes
 * this device's keys. A contact's bundle passed to apriConversazione starts a session, after which
 * chiudi encrypts and apri decrypts. libsignal errors surface as NonVerificata, Doppione or
 * Guasto. verifica and numeroDiSicurezza compare the identity libsignal has seen against the one
 * the user confirmed. Most public methods are @Synchronized on the instance, so these calls reach
 * the shared Custodia and counters one at a time.
 */
package eu.taldevo.froway

import java.util.Base64

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.signal.libsignal.protocol.DuplicateMessageException
import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.InvalidKeyException
import org.signal.libsignal.protocol.SessionBuilder
import org.signal.libsignal.protocol.SessionCipher
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.UntrustedIdentityException
import org.signal.libsignal.protocol.ecc.ECKeyPair
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.fingerprint.NumericFingerprintGenerator
import org.signal.libsignal.protocol.kem.KEMKeyPair
import org.signal.libsignal.protocol.kem.KEMKeyType
import org.signal.libsignal.protocol.kem.KEMPublicKey
import org.signal.libsignal.protocol.message.PreKeySignalMessage
import org.signal.libsignal.protocol.message.SignalMessage
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyBundle
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SignedPreKeyRecord

/**
 * Libreria libsignal da sola: identità, pacco di chiavi, primo tuffo
 * (X3DH + Kyber/PQXDH) e la chiave che macina messaggi (Double Ratchet).
 * Le chiavi stanno dentro lo [Scaffale].
 */
class Sigillo(private val scaffale: Scaffale, cambiata: (String) -> Unit = {}) {

    // Single store every method goes through; cambiata is handed to it unchanged.
    private val custodia = Custodia(scaffale, cambiata)

    fun verifica(telefono: String): Verifica {
        // NESSUNA when nothing was ever confirmed for this phone; a pending rejected identity wins
        // over everything else and yields CAMBIATA.
        val tenuta = custodia.verificata(telefono) ?: return Verifica.NESSUNA
        if (custodia.rifiutata(telefono) != null) return Verifica.CAMBIATA
        // With no identity seen yet the confirmed one stands; otherwise the base64 forms are
        // compared, and any difference means CAMBIATA.
        val visto = custodia.getIdentity(indirizzo(telefono))?.serialize() ?: return Verifica.VERIFICATA
        return if (visto.b64() != tenuta) Verifica.CAMBIATA else Verifica.VERIFICATA
    }

    fun segnaVerificata(telefono: String): Boolean = custodia.segnaVerificata(telefono)

    fun togliVerifica(telefono: String) = custodia.togliVerifica(telefono)

    /** L'identita' segnata come verificata per quel telefono. */
    @Synchronized
    fun identitaVerificata(telefono: String): String? = custodia.verificata(telefono)

    // Device id is fixed at 1, so each phone has exactly one address for sessions and identities.
    private fun indirizzo(telefono: String) = SignalProtocolAddress(telefono, 1)

    /** Numero progressivo duraturo (scaffale), per le chiavi usa e getta. */
    private fun prossimo(contatore: String): Int {
        // A missing or non-numeric stored value counts as 0, so the first id is 1.
        val c = (scaffale.leggi(contatore)?.toIntOrNull() ?: 0) + 1
        // Ids wrap back to 1 on reaching 0xFFFFFF: stored "16777214" gives c = 16777215, and 1 is
        // written and returned. Ids therefore stay within 1..16777214.
        val valido = if (c >= 0xFFFFFF) 1 else c
        // Persisted before returning, so the next call continues from this id even across
        // restarts.
        scaffale.scrivi(contatore, valido.toString())
        return valido
    }

    /** I pezzi da lasciare in vetrina: pacco firmato + le chiavi usa e getta. */
    @Synchronized
    @Throws(JSONException::class, InvalidKeyException::class)
    fun mazzo(quante: Int): JSONObject {
        val identita = custodia.getIdentityKeyPair()
        // Reuses the stored signed prekey with the highest id. Only when none exists is one
        // generated, signed over its serialized public key with the identity private key, and
        // stored.
        val firmata = custodia.loadSignedPreKeys().maxByOrNull { it.id } ?: run {
            val coppia = ECKeyPair.generate()
            val nuova = SignedPreKeyRecord(prossimo("n|fi"), System.currentTimeMillis(), coppia,
                identita.privateKey.calculateSignature(coppia.publicKey.serialize()))
            custodia.storeSignedPreKey(nuova.id, nuova)
            nuova
        }
        // Same rule for the Kyber-1024 prekey.
        val kyber = custodia.loadKyberPreKeys().maxByOrNull { it.id } ?: run {
            val coppia = KEMKeyPair.generate(KEMKeyType.KYBER_1024)
            val nuova = KyberPreKeyRecord(prossimo("n|ky"), System.currentTimeMillis(), coppia,
                identita.privateKey.calculateSignature(coppia.publicKey.serialize()))
            custodia.storeKyberPreKey(nuova.id, nuova)
            nuova
        }
        val usa_e_getta = JSONArray()
        // Each call stores quante fresh one-time prekeys numbered from counter n|ug; zero or a
        // negative count leaves the array empty.
        repeat(quante) {
            val chiave = PreKeyRecord(prossimo("n|ug"), ECKeyPair.generate())
            custodia.storePreKey(chiave.id, chiave)
            usa_e_getta.put(JSONObject()
                .put("id", chiave.id).put("pub", chiave.keyPair.publicKey.serialize().b64()))
        }
        // Only public halves and signatures leave, base64-encoded; private keys stay in custodia.
        return JSONObject()
            .put("pacco", JSONObject()
                .put("identita", identita.publicKey.serialize().b64())
                .put("registrazione", custodia.getLocalRegistrationId())
                .put("firmata", JSONObject().put("id", firmata.id)
                    .put("pub", firmata.keyPair.publicKey.serialize().b64())
                    .put("firma", firmata.signature.b64()))
                .put("kyber", JSONObject().put("id", kyber.id)
                    .put("pub", kyber.keyPair.publicKey.serialize().b64())
                    .put("firma", kyber.signature.b64())))
            .put("usa_e_getta", usa_e_getta)
    }

    // True only when a session exists and has a sender chain; any exception reads as false.
    @Synchronized
    fun aperta(telefono: String): Boolean =
        runCatching { custodia.loadSession(indirizzo(telefono))?.hasSenderChain() == true }.getOrDefault(false)

    /** Tuffo fatto dall'iniziatore: prende il mazzo del contatto e apre la sessione. */
    @Synchronized
    fun apriConversazione(telefono: String, lasciato: JSONObject) {
        try {
            val pacco = lasciato.getJSONObject("pacco")
            val firmata = pacco.getJSONObject("firmata")
            val kyber = pacco.getJSONObject("kyber")
            // The contact's bundle carries at most one one-time key under usa; without it, id -1
            // and a null key build the session without one.
            val usa = lasciato.optJSONObject("usa")
            val bundle = PreKeyBundle(
                pacco.getInt("registrazione"), 1,
                usa?.getInt("id") ?: -1,
                usa?.let { ECPublicKey(it.getString("pub").da64()) },
                firmata.getInt("id"),
                ECPublicKey(firmata.getString("pub").da64()),
                firmata.getString("firma").da64(),
                IdentityKey(pacco.getString("identita").da64()),
                kyber.getInt("id"),
                KEMPublicKey(kyber.getString("pub").da64()),
                kyber.getString("firma").da64())
            // Identity trust is decided through custodia: an untrusted identity becomes
            // NonVerificata, and any other failure, including bad base64 or missing fields,
            // becomes Guasto with the cause kept.
            SessionBuilder(custodia, indirizzo(telefono)).process(bundle)
        } catch (e: UntrustedIdentityException) {
            throw NonVerificata(telefono)
        } catch (e: Exception) {
            throw Guasto("Le chiavi di quel telefono non sono valide.", e)
        }
    }

    class Chiuso(val tipo: Int, val dati: ByteArray)

    @Synchronized
    fun chiudi(telefono: String, chiaro: ByteArray): Chiuso {
        try {
            // libsignal reports type 3 (prekey message) until the contact has answered, and 2
            // afterwards; apri expects the same numbers.
            val cifrato = SessionCipher(custodia, indirizzo(telefono)).encrypt(chiaro)
            return Chiuso(cifrato.type, cifrato.serialize())
        } catch (e: UntrustedIdentityException) {
            throw NonVerificata(telefono)
        } catch (e: Exception) {
            throw Guasto("Non ho potuto sigillare il messaggio.", e)
        }
    }

    // Lets callers tell a message already decrypted once apart from one that cannot be opened.
    class Doppione : RuntimeException("gia' aperto")

    @Synchronized
    fun apri(telefono: String, tipo: Int, dati: ByteArray): ByteArray {
        try {
            val cifra = SessionCipher(custodia, indirizzo(telefono))
            // tipo must be the Chiuso.tipo produced by chiudi on the other side.
            return when (tipo) {
                2 -> cifra.decrypt(SignalMessage(dati))
                3 -> cifra.decrypt(PreKeySignalMessage(dati))
                else -> throw Guasto("Tipo di messaggio sconosciuto: $tipo")
            }
        } catch (e: DuplicateMessageException) {
            throw Doppione()
        } catch (e: Guasto) {
            // Rethrown as is so the unknown-type message is not replaced by the generic one below.
            throw e
        } catch (e: Exception) {
            throw Guasto("Il messaggio non si apre.", e)
        }
    }

    /** Firma col sigillo dell'identita'. */
    @Synchronized
    fun firmaIdentita(messaggio: ByteArray): ByteArray =
        custodia.getIdentityKeyPair().privateKey.calculateSignature(messaggio)

    // Base64 of the serialized public identity key, the same form mazzo publishes.
    @Synchronized
    fun miaIdentita(): String = custodia.getIdentityKeyPair().publicKey.serialize().b64()

    // Null when libsignal holds no identity for this phone.
    @Synchronized
    fun identitaDi(telefono: String): String? = custodia.getIdentity(indirizzo(telefono))?.serialize()?.b64()

    companion object {
        /** Controlla che la firma sia di quell'identita'. */
        fun firmaIdentitaValida(identita: String, messaggio: ByteArray, firma: ByteArray): Boolean = runCatching {
            // Any decoding or key error counts as an invalid signature; needs no store, so it
            // works without an instance.
            IdentityKey(identita.da64()).publicKey.verifySignature(messaggio, firma)
        }.getOrDefault(false)
    }

    // Removes only the session; the stored identity and the verification mark stay.
    @Synchronized
    fun dimentica(telefono: String) = custodia.deleteSession(indirizzo(telefono))

    /** Quante chiavi usa e getta sono ancora in casa. */
    @Synchronized
    fun usaEGettaInCasa(): Int = scaffale.nomi("ug|").size

    /** Il numero di sicurezza da confrontare col contatto, a gruppi di cinque cifre. */
    @Synchronized
    @Throws(InvalidKeyException::class)
    fun numeroDiSicurezza(mioTelefono: String, suoTelefono: String): String {
        // A pending rejected identity is preferred, so the number shown is the one for the new key
        // awaiting comparison; empty string when no identity is known.
        val visto = custodia.rifiutata(suoTelefono)?.let { IdentityKey(it.da64()) }
            ?: custodia.getIdentity(indirizzo(suoTelefono)) ?: return ""
        // Version 2 with 5200 iterations, using the phone strings as identifiers on both sides, so
        // both devices derive the same digits.
        val cifre = NumericFingerprintGenerator(5200).createFor(
            2, mioTelefono.toByteArray(), custodia.getIdentityKeyPair().publicKey,
            suoTelefono.toByteArray(), visto).displayableFingerprint.displayText
        // The displayable fingerprint has 60 digits, giving twelve space-separated groups.
        return cifre.chunked(5).joinToString(" ")
    }

    enum class Verifica { NESSUNA, VERIFICATA, CAMBIATA }

    // Carries the phone so the caller knows which contact needs comparing again.
    class NonVerificata(val telefono: String) :
        RuntimeException("La chiave di sicurezza e' cambiata dopo la verifica: va confrontata di nuovo.")

    class Guasto(messaggio: String, causa: Throwable? = null) : RuntimeException(messaggio, causa)
}

/**
 * Standard Base64 alphabet with padding, as used for every key and signature here.
 */
internal fun ByteArray.b64(): String = Base64.getEncoder().encodeToString(this)
/**
 * Throws IllegalArgumentException on malformed input, which callers here turn into Guasto or
 * false.
 */
internal fun String.da64(): ByteArray = Base64.getDecoder().decode(this)
