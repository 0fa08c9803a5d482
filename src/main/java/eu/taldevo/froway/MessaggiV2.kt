/*
 * Encrypts outgoing chat text with the new cipher and opens incoming v2 envelopes, keeping
 * per-phone session state in a private SharedPreferences file. To send, sigilla reuses the newest
 * stored session or, lacking one, fetches the contact's v2 keys from Deposito, checks them through
 * ChiaviV2 and opens a session through Cifrario. To receive, apri drops repeated envelopes by
 * hash, then continues a known session or opens a new one from the sender's curve25519 key. Each
 * successful call stores the updated session back. The synchronized members lock on this object,
 * so their read-modify-write of preferences does not interleave.
 */
package eu.taldevo.froway

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/**
 * I messaggi con il cifrario nuovo, sopra libsignal.
 *
 *   · In chat v2, ogni messaggio DEVE andare col cifrario nuovo: se qui non
 *     va, meglio non spedire (lo dice [Sigilli]).
 *   · In chat normale, se qui il cifrario nuovo non va, si manda con
 *     libsignal.
 */
object MessaggiV2 {
    private const val PREF = "froway_v2_sessioni"
    /**
     * At most this many sessions are kept per phone, newest first.
     */
    private const val SESSIONI = 4
    private const val TAG = "FroWay"
    const val TIPO_TASTIERA = 33
    /**
     * Maps a phone to the time of its last failed v2 attempt; it lives only in memory, so a
     * process restart clears the ten-minute wait.
     */
    private val senzaV2 = ConcurrentHashMap<String, Long>()
    private fun sessioni(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    // ── Inviare ──

    fun attivi(ctx: Context) = Sviluppatore.messaggiV2(ctx) && ChiaviV2.disponibile()

    /**
     * salva sets this flag and dimentica leaves it in place; only svuota clears it, so once set,
     * sends to that phone must go v2 or fail.
     */
    fun inUso(ctx: Context, telefono: String) =
        sessioni(ctx).getBoolean("in_uso|$telefono", false)

    /**
     * A malformed stored array yields an empty list, and entries that are not objects are dropped.
     */
    private fun sessioni(ctx: Context, telefono: String): MutableList<JSONObject> {
        val arr = runCatching { JSONArray(sessioni(ctx).getString("se|$telefono", "[]")) }
            .getOrDefault(JSONArray())
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.toMutableList()
    }

    private fun salva(
        ctx: Context, telefono: String, sid: String, s: String, conto: String? = null,
    ) {
        // Replaces any entry with the same sid and puts the new one first; with A,B,C,D stored,
        // saving E keeps E,A,B,C.
        val lista = sessioni(ctx, telefono).filter { it.optString("sid") != sid }.toMutableList()
        lista.add(0, JSONObject().put("sid", sid).put("s", s))
        // commit writes synchronously, so the state is on disk before the caller continues.
        sessioni(ctx).edit()
            .putString("se|$telefono", JSONArray(lista.take(SESSIONI)).toString())
            .putBoolean("in_uso|$telefono", true)
            .commit()
        if (conto != null) ChiaviV2.salvaConto(ctx, conto)
    }

    @Synchronized
    fun sigilla(ctx: Context, telefono: String, chiaro: String, sigillo: Sigillo?): JSONObject? {
        val inUso = inUso(ctx, telefono)
        // Returning null lets the caller send with libsignal instead.
        if (!inUso && !attivi(ctx)) return null
        // senza chiavi v2 del contatto, il deposito si ricontrolla al più
        // ogni dieci minuti
        if (!inUso && System.currentTimeMillis() - (senzaV2[telefono] ?: 0L) < 600_000) return null
        if (!ChiaviV2.disponibile())
            return noV2(inUso, telefono, "il cifrario nuovo non c'è su questo telefono")

        // una sessione per telefono, riusata
        var sessione: String
        // Sending only ever uses the first, most recently saved session.
        val esistente = sessioni(ctx, telefono).firstOrNull()
        if (esistente != null) {
            sessione = esistente.getString("s")
        } else {
            val r = try {
                Deposito.sigilli("prendi_v2", JSONObject().put("di", telefono))
            } catch (e: Exception) {
                return noV2(inUso, telefono, "il deposito delle chiavi non risponde")
            }
            // "nessuno" and any other error both go through noV2.
            if (!r.optBoolean("ok")) {
                if (r.optBoolean("nessuno")) return noV2(inUso, telefono, "nessuna chiave v2")
                else return noV2(inUso, telefono,
                    r.optString("errore").ifBlank { "nessuna chiave v2" })
            }
            val v2s = r.optJSONObject("v2")
            val vers = v2s?.optJSONArray("buste")
            // The contact must list envelope version 3; a list of [2] or no list falls back. The
            // !! cannot fail because the range is empty when vers is null.
            val nuovo = (0 until (vers?.length() ?: 0)).any { vers!!.optInt(it) == 3 }
            if (!nuovo) return noV2(inUso, telefono, "nessuna busta v3")
            val stato = ChiaviV2.controlla(ctx, telefono, r.optString("identita"), v2s, sigillo)
            // identità cambiata e non verificata: questo messaggio va con libsignal
            if (stato.perche == "l'identità che lega le chiavi v2 non è quella che conosco" &&
                sigillo?.verifica(telefono) != Sigillo.Verifica.VERIFICATA
            ) { Log.i(TAG, "identità del contatto cambiata: un messaggio con libsignal"); return null }
            // Any state other than PRONTO goes through noV2, which throws or falls back depending
            // on inUso.
            if (stato.stato != ChiaviV2.Stato.PRONTO) return noV2(inUso, telefono, stato.perche)
            val firmata = v2s!!.optString("ed25519")
            // Uses the "usa" key when its signature checks against the contact's ed25519 key,
            // otherwise the "riserva" key.
            val chiave = r.optJSONObject("usa")?.takeIf { ChiaviV2.usaValida(firmata, it) }
                ?: v2s.optJSONObject("riserva")
                ?: return noV2(inUso, telefono, "nessuna chiave per aprire")
            val kem = runCatching { Base64.getDecoder().decode(v2s.optString("kem")) }.getOrNull()
                ?: return noV2(inUso, telefono, "chiave ML-KEM illeggibile")
            // Opens an outgoing session from this account's conto, the contact's curve25519 key,
            // the chosen public key and the decoded ML-KEM key.
            val aperta = ChiaviV2.conChiave(ctx) { k ->
                val conto = ChiaviV2.contoAttuale(ctx, k)
                json(Cifrario.s3ApriUscita(
                    conto, k, v2s.optString("curve25519"), chiave.optString("pub"), kem), "apertura")
            }
            val sid = aperta.getString("sid"); sessione = aperta.getString("sessione")
            salva(ctx, telefono, sid, sessione)
        }
        // Each encryption returns a new session state; it is saved before returning so the next
        // message starts from it.
        val cifrato = ChiaviV2.conChiave(ctx) { chiave ->
            json(Cifrario.s3Cifra(sessione, chiave,
                chiaro.toByteArray(Charsets.UTF_8)), "cifratura")
        }
        salva(ctx, telefono, cifrato.getString("sid"), cifrato.getString("sessione"))
        // The caller receives {"t":"s3","m":envelope}.
        return JSONObject().put("t", "s3").put("m", cifrato.getString("busta"))
    }

    // In chat già v2 non si spedisce; altrimenti si ripiega su libsignal
    // e per un po' non si riprova.
    private fun noV2(inUso: Boolean, telefono: String, motivo: String): JSONObject? {
        // Throwing stops the send; otherwise the time is recorded so the deposit is not queried
        // again for ten minutes.
        if (inUso) throw Sigilli.NonSpedire("Chat in cifratura nuova: $motivo")
        Log.i(TAG, "messaggio v2 non possibile, si usa libsignal: $motivo")
        senzaV2[telefono] = System.currentTimeMillis()
        return null
    }

    // ── Ricevere ──

    @Synchronized
    fun apri(ctx: Context, daTelefono: String, sigillato: JSONObject, sigillo: Sigillo?): String {
        if (!ChiaviV2.disponibile())
            throw Sigillo.Guasto("Busta v2, ma il cifrario nuovo non c'è su questo telefono.")
        val busta = runCatching { Base64.getDecoder().decode(sigillato.optString("m")) }
            .getOrNull() ?: throw Sigillo.Guasto("Busta v2 illeggibile.")
        // The fingerprint is the first 22 of the 44 Base64 characters of the envelope's SHA-256.
        val imp = impronta(busta)
        // The envelope is marked seen only after it decrypts, so a failed one can be opened again
        // later.
        if (vista(ctx, daTelefono, imp)) throw Sigillo.Doppione()
        val testa = json(Cifrario.s3Testa(busta), "lettura")
        val sid = testa.optString("sid")
        // The session is matched by the sid in the header, not by position, so any of the stored
        // sessions can receive.
        val esistente = sessioni(ctx, daTelefono).firstOrNull { it.optString("sid") == sid }

        val aperta = ChiaviV2.conChiave(ctx) { chiave ->
            if (esistente != null)
                // A known session needs neither conto, KEM secret nor sender key, so those go in
                // empty.
                json(Cifrario.s3Apri("", chiave, esistente.getString("s"),
                    ByteArray(0), "", busta), "apertura")
            else {
                // Only a header of type 0 may start a new session.
                if (testa.optInt("tipo") != 0)
                    throw Sigillo.Guasto("Busta v2 di una conversazione che qui non c'è più.")
                val kem = ChiaviV2.kemSegreta(ctx, chiave)
                try {
                    val pubblica = curveDi(ctx, daTelefono, sigillo)
                    try {
                        json(Cifrario.s3Apri(ChiaviV2.contoAttuale(ctx, chiave), chiave,
                            "", kem, pubblica, busta), "apertura")
                    } catch (e: Sigillo.Guasto) {
                        // la chiave nota può essere vecchia: si richiede e,
                        // se è cambiata, si riprova con quella nuova
                        val nuova = curveDi(ctx, daTelefono, sigillo, rifai = true)
                        // If the refetched key is the same, the original error stands.
                        if (nuova == pubblica) throw e
                        // A failure to record the identity change is ignored so decryption still
                        // proceeds.
                        runCatching { Sigilli.identitaCambiata(ctx.applicationContext, daTelefono) }
                        json(Cifrario.s3Apri(ChiaviV2.contoAttuale(ctx, chiave), chiave,
                            "", kem, nuova, busta), "apertura")
                    }
                } finally { kem.fill(0) }
            }
        }
        // Saving puts this session first, so the next reply to this phone reuses it; conto is
        // stored only when non-empty.
        salva(ctx, daTelefono, aperta.getString("sid"), aperta.getString("sessione"),
            aperta.optString("conto").ifEmpty { null })
        segnaVista(ctx, daTelefono, imp)
        // The plaintext comes back as Base64 of UTF-8 bytes.
        return String(Base64.getDecoder().decode(aperta.getString("chiaro")), Charsets.UTF_8)
    }

    // La curve25519 di chi scrive: prima quella nota, altrimenti si
    // richiedono e si controllano le sue chiavi v2.
    private fun curveDi(
        ctx: Context, telefono: String, sigillo: Sigillo?, rifai: Boolean = false,
    ): String {
        // With rifai the cached key is skipped and the keys are fetched again.
        if (!rifai) ChiaviV2.note(ctx, telefono)?.optString("curve25519")
            ?.takeIf { it.isNotEmpty() }?.let { return it }
        val stato = ChiaviV2.di(ctx, telefono, sigillo, true)
        if (stato.stato != ChiaviV2.Stato.PRONTO)
            throw Sigillo.Guasto("Le chiavi v2 di chi scrive non tornano: ${stato.perche}")
        return ChiaviV2.note(ctx, telefono)?.optString("curve25519")
            ?: throw Sigillo.Guasto("Chiavi v2 di chi scrive mancanti.")
    }

    // ── Registro ──

    @Synchronized
    fun dimentica(ctx: Context, telefono: String) {
        // Removes stored sessions only; the in-use flag and the seen list stay.
        sessioni(ctx).edit().remove("se|$telefono").commit()
    }

    /**
     * Counts phones that ever completed a v2 session.
     */
    fun quante(ctx: Context) = sessioni(ctx).all.keys.count { it.startsWith("in_uso|") }

    /**
     * Clears sessions, in-use flags and seen lists for every phone.
     */
    fun svuota(ctx: Context) { sessioni(ctx).edit().clear().commit() }

    /**
     * An empty preference splits to a single empty string, which never equals a 22-character
     * fingerprint.
     */
    private fun vista(ctx: Context, t: String, imp: String) =
        (sessioni(ctx).getString("visti|$t", "") ?: "").split(',').contains(imp)

    private fun segnaVista(ctx: Context, t: String, imp: String) {
        // Keeps the last VISTI fingerprints per phone, dropping the oldest first.
        val vecchi = (sessioni(ctx).getString("visti|$t", "") ?: "")
            .split(',').filter { it.isNotEmpty() }
        sessioni(ctx).edit()
            .putString("visti|$t", (vecchi + imp).takeLast(VISTI).joinToString(","))
            .commit()
    }

    private fun impronta(busta: ByteArray) =
        Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(busta))
            .take(22)

    /**
     * A null or unparseable reply fails with the step name; a non-empty "errore" field fails with
     * its own text.
     */
    private fun json(r: String?, cosa: String): JSONObject =
        runCatching { JSONObject(r ?: "") }.getOrNull()
            ?.also { o -> o.optString("errore").ifEmpty { null }
                ?.let { throw Sigillo.Guasto("Cifrario nuovo: $it") } }
            ?: throw Sigillo.Guasto("Cifrario nuovo: $cosa non riuscito.")

    /**
     * 300 fingerprints per phone are kept for duplicate detection.
     */
    private const val VISTI = 300
}
