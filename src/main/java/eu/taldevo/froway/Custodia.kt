package eu.taldevo.froway

import java.util.UUID

import org.signal.libsignal.protocol.IdentityKey
import org.signal.libsignal.protocol.IdentityKeyPair
import org.signal.libsignal.protocol.InvalidKeyIdException
import org.signal.libsignal.protocol.NoSessionException
import org.signal.libsignal.protocol.ReusedBaseKeyException
import org.signal.libsignal.protocol.SignalProtocolAddress
import org.signal.libsignal.protocol.ecc.ECPublicKey
import org.signal.libsignal.protocol.groups.state.SenderKeyRecord
import org.signal.libsignal.protocol.state.IdentityKeyStore
import org.signal.libsignal.protocol.state.KyberPreKeyRecord
import org.signal.libsignal.protocol.state.PreKeyRecord
import org.signal.libsignal.protocol.state.SessionRecord
import org.signal.libsignal.protocol.state.SignalProtocolStore
import org.signal.libsignal.protocol.state.SignedPreKeyRecord
import org.signal.libsignal.protocol.util.KeyHelper

/**
 * Le chiavi di Signal nello Scaffale. Implementa ogni magazzino di
 * libsignal: ogni voce si deposita in base64 sotto una chiave con prefisso.
 */
class Custodia(
    private val store: Scaffale,
    /** Chiamata con il nome del contatto ogni volta che la sua identità
     *  già nota viene sostituita. */
    private val cambiata: (String) -> Unit = {},
) : SignalProtocolStore {

    // The device id goes after the last dot, so getSubDeviceSessions can read it back with
    // substringAfterLast.
    private fun indirizzo(a: SignalProtocolAddress) = "${a.name}.${a.deviceId}"

    // ────────────────── identità del quaderno ──────────────────

    override fun getIdentityKeyPair(): IdentityKeyPair {
        // The pair is created and stored on the first call only, and every later call reads back
        // that same pair.
        store.leggi("identita")?.let { return IdentityKeyPair(it.da64()) }
        val coppia = IdentityKeyPair.generate()
        store.scrivi("identita", coppia.serialize().b64())
        return coppia
    }

    override fun getLocalRegistrationId(): Int {
        // A missing or non-numeric value makes a new id that replaces the stored one.
        store.leggi("registrazione")?.toIntOrNull()?.let { return it }
        val id = KeyHelper.generateRegistrationId(false)
        store.scrivi("registrazione", id.toString())
        return id
    }

    // ────────────────── identità altrui: rubrica delle impronte ──────────────────

    override fun saveIdentity(a: SignalProtocolAddress, chiave: IdentityKey): IdentityKeyStore.IdentityChange {
        val scritta = chiave.serialize().b64()
        // The key is the name without the device id, so every device of a contact shares one
        // identity entry.
        val vecchia = store.leggi("di|${a.name}")
        return when {
            // la stessa di sempre
            vecchia == scritta -> IdentityKeyStore.IdentityChange.NEW_OR_UNCHANGED
            // prima impronta notata: nessun cambio, si segna e si tace
            vecchia == null -> {
                store.scrivi("di|${a.name}", scritta)
                IdentityKeyStore.IdentityChange.NEW_OR_UNCHANGED
            }
            // un'identità già scritta cambiata: si adotta e si avvisa
            else -> {
                store.scrivi("di|${a.name}", scritta)
                // The new key is already written, so a failing callback cannot stop the
                // REPLACED_EXISTING result.
                runCatching { cambiata(a.name) }
                IdentityKeyStore.IdentityChange.REPLACED_EXISTING
            }
        }
    }

    /**
     * TOFU col freno. Senza un'impronta verificata ci si fida. Se ce n'è una
     * e la chiave in uscita è diversa, si rifiuta e si accantona la nuova in
     * "vx|", finché segnaVerificata non la promuove.
     */
    override fun isTrustedIdentity(a: SignalProtocolAddress, chiave: IdentityKey, verso: IdentityKeyStore.Direction): Boolean {
        // Only outgoing messages are checked, so incoming ones are always accepted whatever the
        // key.
        if (verso != IdentityKeyStore.Direction.SENDING) return true
        val nota = store.leggi("vf|${a.name}") ?: return true          // mai verificata: si fida
        val scritta = chiave.serialize().b64()
        if (nota == scritta) return true
        // diversa da quella buona: niente messaggi in uscita, e la nuova in vetrina
        store.scrivi("vx|${a.name}", scritta)
        return false
    }

    /** L'impronta rifiutata, se ce n'è una in vetrina. Per mostrarla a chi decide. */
    fun rifiutata(telefono: String): String? {
        val rifiutata = store.leggi("vx|$telefono") ?: return null
        // A rejected key equal to the verified one is not reported, even if its "vx|" entry is
        // still there.
        return rifiutata.takeIf { it != store.leggi("vf|$telefono") }
    }

    /** L'impronta a cui ci si è legati, se c'è. */
    fun verificata(telefono: String): String? = store.leggi("vf|$telefono")

    /**
     * Si promuove a verificata l'impronta rifiutata, o in mancanza di quella
     * l'impronta nota del contatto, e si toglie la rifiutata.
     * Falso se non c'è niente da legare.
     */
    fun segnaVerificata(telefono: String): Boolean {
        // A rejected key wins over the known identity, and the result is false only when neither
        // exists.
        val impronta = rifiutata(telefono) ?: store.leggi("di|$telefono") ?: return false
        store.scrivi("vf|$telefono", impronta)
        store.togli("vx|$telefono")
        return true
    }

    /** Toglie l'impronta verificata e quella rifiutata del contatto. */
    fun togliVerifica(telefono: String) {
        store.togli("vf|$telefono")
        store.togli("vx|$telefono")
    }

    override fun getIdentity(a: SignalProtocolAddress): IdentityKey? =
        store.leggi("di|${a.name}")?.let { IdentityKey(it.da64()) }

    // ────────────────── chiavi di preparazione ──────────────────
    //   "ug" = usa-e-getta, "fi" = firmata, "ky" = kyber, "se" = sessioni

    override fun loadPreKey(id: Int): PreKeyRecord =
        store.leggi("ug|$id")?.let { PreKeyRecord(it.da64()) }
            ?: throw InvalidKeyIdException("usa-e-getta $id")

    override fun storePreKey(id: Int, r: PreKeyRecord) = store.scrivi("ug|$id", r.serialize().b64())

    override fun containsPreKey(id: Int) = store.leggi("ug|$id") != null

    override fun removePreKey(id: Int) = store.togli("ug|$id")

    override fun loadSignedPreKey(id: Int): SignedPreKeyRecord =
        store.leggi("fi|$id")?.let { SignedPreKeyRecord(it.da64()) }
            ?: throw InvalidKeyIdException("firmata $id")

    // mapNotNull skips a name whose entry is gone by the time it is read.
    override fun loadSignedPreKeys(): List<SignedPreKeyRecord> =
        store.nomi("fi|").mapNotNull { store.leggi(it) }.map { SignedPreKeyRecord(it.da64()) }

    override fun storeSignedPreKey(id: Int, r: SignedPreKeyRecord) = store.scrivi("fi|$id", r.serialize().b64())

    override fun containsSignedPreKey(id: Int) = store.leggi("fi|$id") != null

    override fun removeSignedPreKey(id: Int) = store.togli("fi|$id")

    override fun loadKyberPreKey(id: Int): KyberPreKeyRecord =
        store.leggi("ky|$id")?.let { KyberPreKeyRecord(it.da64()) }
            ?: throw InvalidKeyIdException("kyber $id")

    override fun loadKyberPreKeys(): List<KyberPreKeyRecord> =
        store.nomi("ky|").mapNotNull { store.leggi(it) }.map { KyberPreKeyRecord(it.da64()) }

    override fun storeKyberPreKey(id: Int, r: KyberPreKeyRecord) = store.scrivi("ky|$id", r.serialize().b64())

    override fun containsKyberPreKey(id: Int) = store.leggi("ky|$id") != null

    override fun markKyberPreKeyUsed(id: Int, firmata: Int, base: ECPublicKey) {
        // The key joins the kyber id, the signed prekey id and the base key. The stored "1" only
        // marks that this combination has been seen.
        val chiave = "kv|$id|$firmata|${base.serialize().b64()}"
        // The first use of a combination is recorded, and any later use with the same three values
        // throws ReusedBaseKeyException.
        if (store.leggi(chiave) != null) throw ReusedBaseKeyException()
        store.scrivi(chiave, "1")
    }

    // ────────────────── sessioni: una per interlocutore e apparecchio ──────────────────

    override fun loadSession(a: SignalProtocolAddress): SessionRecord? =
        store.leggi("se|${indirizzo(a)}")?.let { SessionRecord(it.da64()) }

    // Throws at the first address without a session, so callers get either every record or none.
    override fun loadExistingSessions(lista: List<SignalProtocolAddress>): List<SessionRecord> =
        lista.map { loadSession(it) ?: throw NoSessionException("nessuna sessione con ${it.name}") }

    override fun getSubDeviceSessions(nome: String): List<Int> =
        store.nomi("se|$nome.")
            .mapNotNull { it.substringAfterLast('.').toIntOrNull() }
            .filter { it != 1 }     // l'apparecchio 1 è il padrone, non un subalterno

    override fun storeSession(a: SignalProtocolAddress, r: SessionRecord) =
        store.scrivi("se|${indirizzo(a)}", r.serialize().b64())

    override fun containsSession(a: SignalProtocolAddress) = store.leggi("se|${indirizzo(a)}") != null

    override fun deleteSession(a: SignalProtocolAddress) = store.togli("se|${indirizzo(a)}")

    // The "name." prefix removes the sessions of every device of that contact.
    override fun deleteAllSessions(nome: String) =
        store.nomi("se|$nome.").forEach { store.togli(it) }

    // ────────────────── chiavi di mittente: per la cerchia in gruppo ──────────────────
    //   "gr" = SenderKey

    override fun storeSenderKey(a: SignalProtocolAddress, id: UUID, r: SenderKeyRecord) =
        store.scrivi("gr|${indirizzo(a)}|$id", r.serialize().b64())

    // Null when there is no record for this sender and distribution id.
    override fun loadSenderKey(a: SignalProtocolAddress, id: UUID): SenderKeyRecord? =
        store.leggi("gr|${indirizzo(a)}|$id")?.let { SenderKeyRecord(it.da64()) }
}
