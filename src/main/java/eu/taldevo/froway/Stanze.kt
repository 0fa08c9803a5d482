/*
 * Keeps secret group chat rooms: a list of room records saved in SharedPreferences, and one live
 * session per room that talks to a server through Cipolla. Messages, room info and the room page
 * are encrypted on the phone with an AES-GCM key made from the invite and an optional password.
 * entra creates a Sessione and parti runs gira on a background thread, which joins the room and
 * then polls for rows; chiusa ends the session and calls servizio, which starts or stops the
 * foreground service depending on whether any session is still open. Moderation data travels
 * inside the encrypted messages, sealed to public keys, and servizio takes it out before rows are
 * shown. Sessions replace their Stanza copy and write it back through salva, which keys records by
 * id.
 */
package eu.taldevo.froway

import android.content.Context
import android.content.Intent
import android.util.Base64
import android.util.Log
import android.widget.Toast
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

// Stanze segrete: chat di gruppo raggiunte via Tor (Cipolla), cifrate sul
// telefono con AES-GCM. Al server passano solo prove e impronte, mai le chiavi.
// Le sessioni vivono in un servizio in primo piano: la chat va anche in
// background.
object Stanze {
    /**
     * Log tag used when the session thread fails in parti and when starting or stopping the
     * service fails.
     */
    private const val TAG = "FroWay"

    /**
     * Every derived value (the key without a password, the proof, the room id, the write key, the
     * password hash) hashes a fixed label followed by its input, so the same input gives a
     * different digest for each purpose.
     */
    private fun sha(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
    /**
     * Lowercase hex with two characters per byte, so a 32-byte SHA-256 digest becomes 64
     * characters.
     */
    private fun esa(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    /**
     * URL-safe base64 without padding or line breaks: the output uses only A-Z, a-z, 0-9, '-' and
     * '_', which is the alphabet the invite regex in daInvito accepts; 32 bytes give 43
     * characters, 24 bytes give 32 and 9 bytes give 12.
     */
    private fun b64(b: ByteArray) =
        Base64.encodeToString(b, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
    /**
     * Decodes the same alphabet; bad input throws, and every caller wraps it in runCatching or a
     * surrounding try.
     */
    private fun da64(s: String) = Base64.decode(s, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)

    // Senza parola: SHA-256 dell'invito.
    // Con parola: PBKDF2(150k), col sale legato all'invito.
    private fun chiaveGrezza(invito: String, parola: String): ByteArray =
        if (parola.isEmpty()) sha("froway-chiave|$invito")
        else SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(parola.toCharArray(), "froway-stanza|$invito".toByteArray(), 150_000, 256))
            .encoded

    /** Prova di apertura: al server passa questo hash, non l'apertura. */
    private fun prova(apertura: String) = esa(sha("froway-apre|$apertura"))

    // Sigilla un testo per la chiave pubblica data, con la curva attuale.
    fun sigilla(pub64: String, chiaro: String): String =
        b64(SigilloStanza.sigilla(Curve.attuale(), da64(pub64), chiaro.toByteArray(Charsets.UTF_8)))

    /**
     * Apre un sigillo con la privata data: prova la curva attuale e, se non
     * riesce, CurvaSignal. Null se nessuna delle due lo apre.
     */
    fun apriSigillo(priv: ByteArray, chiuso: String): String? = runCatching {
        // The text is decoded once, and the same bytes are tried first with Curve.attuale() and
        // then with CurvaSignal; a decoding error or an exception from either attempt ends in null
        // through runCatching.
        val c = da64(chiuso)
        (SigilloStanza.apri(Curve.attuale(), priv, c) ?: SigilloStanza.apri(CurvaSignal, priv, c))
            ?.toString(Charsets.UTF_8)
    }.getOrNull()

    /**
     * Overload for a base64 private key, such as stanza.chiaveMod: a key that does not decode
     * returns null without any opening attempt.
     */
    fun apriSigillo(priv64: String, chiuso: String): String? =
        runCatching { da64(priv64) }.getOrNull()?.let { apriSigillo(it, chiuso) }

    // L'impronta di un biglietto: il server vede solo questa.
    fun impronta(biglietto: String) = esa(sha(biglietto))

    /** Una stanza custodita qui. */
    data class Stanza(
        val id: String,
        val nome: String,
        val apertura: String,      // VUOTO se la stanza non è mia
        val invito: String,        // da qui nasce la chiave della stanza
        val parola: String,
        val serveParola: Boolean,
        val avvisi: Boolean = false,
        val info: String = "",
        // Il biglietto personale con cui entro (quello col .b del link).
        val biglietto: String = "",
        val chi: String = "",
        val conBiglietti: Boolean = false,
        val biglietti: String = "[]",
        // Le chiavi della moderazione: la privata e la pubblica.
        val chiaveMod: String = "",
        val pubMod: String = "",
        val segretoMod: String = "",
        val moderatori: String = "[]",
    ) {
        // Only crea fills apertura, so only rooms created on this phone count as mine; rooms
        // entered through daInvito keep it empty.
        val mia get() = apertura.isNotEmpty()
        // The owner moderates, and so does a guest who has received both the moderation secret and
        // the moderation private key in an "md" message, which servizio stores.
        val modero get() = mia || (segretoMod.isNotEmpty() && chiaveMod.isNotEmpty())
        // Keys are snake_case and must match those read back in da; biglietti and moderatori are
        // stored as JSON text inside a string, not as nested arrays.
        fun json() = JSONObject().put("id", id).put("nome", nome).put("apertura", apertura)
            .put("invito", invito).put("parola", parola).put("serve_parola", serveParola)
            .put("avvisi", avvisi).put("info", info).put("biglietto", biglietto)
            .put("chi", chi).put("con_biglietti", conBiglietti)
            .put("biglietti", biglietti).put("chiave_mod", chiaveMod)
            .put("pub_mod", pubMod).put("segreto_mod", segretoMod)
            .put("moderatori", moderatori)

        /** Il link intero da dare a chi deve entrare. */
        fun linkInvito(ctx: android.content.Context, conBiglietto: String = "") =
            "http://${Cipolla.fissa(ctx)}/s/#i.$invito.$id${if (serveParola) ".p" else ""}" +
                (if (conBiglietto.isNotEmpty()) ".b$conBiglietto" else "") +
                (if (pubMod.isNotEmpty()) ".k$pubMod" else "")

        // Holds the reverse of json().
        companion object {
            // Only "id" is required, because getString throws when it is missing; every other
            // field falls back to "", false or "[]", so a record without some field still loads.
            // The arguments are positional and must follow the constructor order.
            fun da(j: JSONObject) = Stanza(
                j.getString("id"), j.optString("nome"), j.optString("apertura"),
                j.optString("invito"), j.optString("parola"), j.optBoolean("serve_parola"),
                j.optBoolean("avvisi"), j.optString("info"), j.optString("biglietto"),
                j.optString("chi"), j.optBoolean("con_biglietti"),
                j.optString("biglietti", "[]"), j.optString("chiave_mod"),
                j.optString("pub_mod"), j.optString("segreto_mod"),
                j.optString("moderatori", "[]"),
            )
        }
    }

    /**
     * Name of the SharedPreferences file that holds the "stanze" array and the "attive" switch.
     */
    private const val PREF = "froway_stanze"
    /**
     * Cap in characters on the room info. cambiaInfo applies it before encrypting and leggi
     * applies it after decrypting.
     */
    const val INFO_MAX = 1200

    /**
     * Reads and parses the whole saved array on every call. If the stored text does not parse, the
     * list is empty; single entries that fail Stanza.da are dropped.
     */
    fun tutte(ctx: android.content.Context): List<Stanza> {
        val arr = runCatching { JSONArray(ctx.getSharedPreferences(PREF, 0).getString("stanze", "[]")) }
            .getOrElse { JSONArray() }
        // Each entry is parsed on its own, so one broken record does not hide the others.
        return (0 until arr.length()).mapNotNull { runCatching { Stanza.da(arr.getJSONObject(it)) }.getOrNull() }
    }

    /**
     * Linear search over a fresh read; null when the id is not saved.
     */
    fun stanza(ctx: android.content.Context, id: String) = tutte(ctx).firstOrNull { it.id == id }

    /**
     * Locked on the object so two read-filter-write cycles from different session threads cannot
     * interleave and lose an update; dimentica takes the same lock.
     */
    @Synchronized
    fun salva(ctx: android.content.Context, s: Stanza) {
        // Drops any record with the same id and appends the new one. Ids stay unique, and an
        // updated room moves to the end of the list.
        val lista = tutte(ctx).filterNot { it.id == s.id } + s
        // apply() writes to disk later but updates the in-memory preferences at once, so a
        // following tutte already sees the change.
        ctx.getSharedPreferences(PREF, 0).edit()
            .putString("stanze", JSONArray().apply { lista.forEach { put(it.json()) } }.toString()).apply()
    }

    // ── la pagina della stanza, salvata in locale ──

    private fun fileFoglio(ctx: android.content.Context, id: String): java.io.File {
        // The folder is created on every call; mkdirs does nothing when it already exists.
        val dir = java.io.File(ctx.filesDir, "stanze_pagine").apply { mkdirs() }
        // Only letters and digits of the id reach the file name, so separators and dots are
        // dropped; a hex id such as 3fa9… simply becomes 3fa9….json.
        return java.io.File(dir, id.filter { it.isLetterOrDigit() } + ".json")
    }

    /** La pagina della stanza salvata qui. Vuota se non ce n'è. */
    fun foglioMio(ctx: android.content.Context, id: String) =
        runCatching { fileFoglio(ctx, id).takeIf { it.exists() }?.readText() }.getOrNull().orEmpty()

    /** Salva la pagina della stanza; un testo vuoto la cancella. */
    fun salvaFoglio(ctx: android.content.Context, id: String, json: String) {
        // Read or write errors are ignored; the caller gets no result.
        runCatching {
            // A blank text deletes the file instead of writing it, so foglioMio then returns "".
            if (json.isBlank()) fileFoglio(ctx, id).delete()
            else fileFoglio(ctx, id).writeText(json)
        }
    }

    /** Butta via tutto di una stanza: la sessione viva, la pagina e il salvataggio. */
    @Synchronized
    fun dimentica(ctx: android.content.Context, id: String) {
        // The live session goes first: esci marks it finished, clears its rows and downloads, and
        // tells the server if it had a token.
        sessioni.remove(id)?.esci()
        // An empty text deletes the saved page.
        salvaFoglio(ctx, id, "")
        // Same filter and write as salva, without putting the room back.
        val lista = tutte(ctx).filterNot { it.id == id }
        ctx.getSharedPreferences(PREF, 0).edit()
            .putString("stanze", JSONArray().apply { lista.forEach { put(it.json()) } }.toString()).apply()
    }

    /** Crea una stanza mia: genero l'apertura e la coppia di chiavi della moderazione. */
    fun crea(
        ctx: android.content.Context,
        nome: String,
        parola: String,
    ): Stanza {
        // 32 random bytes are the opening secret; the id and the invite are both derived from it.
        val tok = ByteArray(32).apply { caso.nextBytes(this) }
        // Base64 of 32 bytes, so 43 characters; only the owner ever holds it.
        val apertura = b64(tok)
        // The pair is used as (private, public): first becomes chiaveMod, which later opens sealed
        // announcements, and second becomes pubMod, which goes into the link after ".k".
        val coppiaMod = Curve.attuale().coppia()

        // The id is the first 32 hex characters of the hash of the proof, which fits the
        // [0-9a-f]{32} group in daInvito. The invite is base64 of another hash, 43 characters,
        // which fits {32,64}. The name is trimmed and cut to 40 characters, and "Stanza" is used
        // if it is blank. conBiglietti starts true, so the owner's opening sends the ticket list.
        return Stanza(
            id = esa(sha(prova(apertura))).take(32),
            nome = nome.trim().take(40).ifBlank { "Stanza" },
            apertura = apertura,
            invito = b64(sha("froway-invito|$apertura")),
            parola = parola,
            serveParola = parola.isNotEmpty(),
            conBiglietti = true,
            chiaveMod = b64(coppiaMod.first),
            pubMod = b64(coppiaMod.second),
        ).also { salva(ctx, it) }
    }

    /**
     * Ingresso da un invito ("#i.INVITO.STANZA[.p][.bBIGLIETTO][.kPUB]").
     * Se la stanza la conosco già, aggiorno solo il biglietto (e la pubblica della moderazione).
     */
    fun daInvito(ctx: android.content.Context, testo: String): Stanza? {
        // find() searches anywhere in the text, so a whole link or message works. Group 1 is the
        // invite (32–64 characters), group 2 the 32-hex room id, and group 3 any run of suffixes:
        // ".p", ".b" with 20–64 characters, ".k" with 40–60.
        val m = Regex("""#i\.([A-Za-z0-9_-]{32,64})\.([0-9a-f]{32})((?:\.(?:p|b[A-Za-z0-9_-]{20,64}|k[A-Za-z0-9_-]{40,60}))*)""")
            .find(testo) ?: return null
        // For ".p.bABC…" the split gives "", "p", "bABC…", and the empty piece from the leading
        // dot is dropped.
        val ressi = m.groupValues[3].split('.').filter { it.isNotEmpty() }
        // Only the first "b" suffix counts; drop(1) removes the letter and leaves the ticket.
        val bigl = ressi.firstOrNull { it.startsWith("b") }?.drop(1) ?: ""
        // The moderation public key from ".k"; "" when the link has none.
        val mod = ressi.firstOrNull { it.startsWith("k") }?.drop(1) ?: ""
        // Looks the room up by the id in the link.
        val esistente = stanza(ctx, m.groupValues[2])
        if (esistente != null) {
            // A known room changes only if it is not mine and the link brings a new, non-empty
            // ticket; the owner's record is never changed by a link.
            if (!esistente.mia && bigl.isNotEmpty() && bigl != esistente.biglietto) {
                // Without ".k" the link keeps the public key already saved.
                return esistente.copy(biglietto = bigl, pubMod = mod.ifEmpty { esistente.pubMod })
                    .also { salva(ctx, it) }
            }
            // Otherwise the saved record comes back as it is; the invite and the ".p" flag of this
            // link are not applied.
            return esistente
        }
        // A new room has an empty apertura, so it is not mine, and an empty password even when
        // ".p" is present, so gira will ask for it. chi is 24 random bytes, and ingresso only ever
        // sends its hash.
        val s = Stanza(
            id = m.groupValues[2], nome = "Stanza", apertura = "",
            invito = m.groupValues[1], parola = "",
            serveParola = "p" in ressi, biglietto = bigl,
            chi = b64(ByteArray(24).apply { caso.nextBytes(this) }),
            pubMod = mod,
        )
        // Saved before it is returned, so tutte and stanza find it at once.
        salva(ctx, s)
        return s
    }

    // ── le sessioni vive nel processo, col servizio in primo piano sopra ──

    /** Una riga come sta su questo telefono: già decifrata. */
    class Riga(
        val id: Int,
        val chi: String,
        val testo: String,
        val quando: Long,          // ms, sull'orologio di questo telefono
        val mia: Boolean,
        val file: FileInStanza? = null,
    )

    /** Un allegato di una stanza: la chiave viaggia solo dentro le righe cifrate. */
    class FileInStanza(
        val id: String,
        val chiave: String,      // b64, della chiave AES
        val nome: String,
        val mime: String,
        val peso: Long,
        val scadeIl: Long,
    )

    class Sessione(private val ctx: android.content.Context, stanza: Stanza) {
        /**
         * Replaced by copies, never changed in place; the code calls salva wherever a change has
         * to survive the session.
         */
        @Volatile var stanza = stanza
        /**
         * Decrypted rows in arrival order, plus local notices with id -1; pulisci empties it.
         */
        val righe: MutableList<Riga> = Collections.synchronizedList(mutableListOf())
        /**
         * Status text for the UI, written by gira and chiusa.
         */
        @Volatile var stato = "Mi collego a Tor…"; private set
        /**
         * Number of people inside, as the server reports it on joining and on each read.
         */
        @Volatile var dentro = 0; private set
        /**
         * Stops the read loop and the wait in scriviSpec. Only chiusa sets it, and only conParola
         * clears it.
         */
        @Volatile var finita = false; private set
        /**
         * Why the session closed; empty together with serveLaParola when the room needs a
         * password.
         */
        @Volatile var fine = ""; private set
        // true quando la stanza chiede una parola che non ho.
        @Volatile var serveLaParola = false; private set
        /**
         * UI callback. dillo swallows its exceptions, and it can run on the session thread, on
         * helper threads or on the caller's thread.
         */
        @Volatile var cambiato: (() -> Unit)? = null
        // true mentre l'utente guarda questa chat: niente avvisi.
        @Volatile var inVista = false
        /**
         * Random display name from Ombra-1000 to Ombra-9999 (nextInt(9000) gives 0–8999, then
         * +1000), sent as "n" inside every encrypted message.
         */
        @Volatile var nome = "Ombra-${caso.nextInt(9000) + 1000}"
        /**
         * A new key pair for each session. Its private half opens the "tr" and "md" messages
         * sealed to this session, and firma announces its public half.
         */
        private val miaCoppia = Curve.attuale().coppia()
        private val miaPub = b64(miaCoppia.second)
        /**
         * Filled only from sealed announcements that came with a text message. A later message
         * under the same name overwrites the entry. banna and nominaModeratore look people up
         * here.
         */
        val autori = java.util.concurrent.ConcurrentHashMap<String, Pair<String, String>>() // nome → (impronta invito, pub dichiarata)
        /**
         * Every public key seen under one ticket fingerprint; rigenera uses it to count the
         * holders of a shared ticket and reach them.
         */
        val presenze = java.util.concurrent.ConcurrentHashMap<String, MutableSet<String>>() // impronta invito → pub dichiarate
        /**
         * Read by the /chi command.
         */
        val nomiPer = java.util.concurrent.ConcurrentHashMap<String, MutableSet<String>>() // impronta invito → nomi usati
        /**
         * The ticket last sent by ingresso. The read loop compares it with the saved ticket to
         * decide whether a "cacciato" answer is about the current ticket.
         */
        @Volatile private var bigliettoUsato = ""
        /**
         * Decrypted room info, set by leggi and cambiaInfo.
         */
        @Volatile var info = ""; private set
        /**
         * Server revision of the page; 0 means the room has no page.
         */
        @Volatile var foglioN = 0; private set
        /**
         * The thread running gira; parti checks it so that only one thread runs.
         */
        @Volatile private var filo: Thread? = null
        /**
         * The AES key, set in gira after the password check; chiudi and apri can only work after
         * that.
         */
        @Volatile private var chiave: SecretKeySpec? = null
        /**
         * Highest row id seen, sent as "dopo" so each read returns only newer rows.
         */
        @Volatile private var dopo = 0          // ultimo id di riga ricevuto
        /**
         * Sent as "info_n" on each read; leggi updates it from every answer that carries info.
         */
        @Volatile private var infoN = -1        // ultima revisione delle info già in mano
        /**
         * foglio compares it with foglioN so the page is downloaded again only when the revision
         * changes.
         */
        @Volatile private var foglioPreso = -1  // ultima revisione della pagina già in mano
        /**
         * Cached decrypted page for revision foglioPreso.
         */
        @Volatile private var foglioTesto = ""
        /**
         * One fixed label for every chiama of this session (open, enter, read, page, info,
         * moderation). Nine random bytes give 12 characters. Message and file sends use
         * circuitoNuovo instead.
         */
        private val circuito = "stanza-${b64(ByteArray(9).apply { caso.nextBytes(this) })}"
        // Circuiti già provati e pronti da usare al posto di uno nuovo.
        private val caldi = LinkedBlockingQueue<String>()
        /**
         * Derived from the key in gira; the full value goes with every message and file, and at
         * opening the server gets only its hash.
         */
        @Volatile private var scrive = ""       // chiave di scrittura, al server solo il suo hash all'apertura
        /**
         * Ids the server gave to this session's own messages; rows with these ids are marked mine
         * and do not count as new.
         */
        private val mie = java.util.concurrent.ConcurrentHashMap.newKeySet<Int>() // id delle mie righe
        /**
         * Decrypted downloads; pulisci deletes them when the session ends.
         */
        private val scaricati = Collections.synchronizedList(mutableListOf<File>())
        /**
         * Token from apri or entra; it stays empty until joined, and scriviSpec waits for it.
         */
        @Volatile private var gettone = ""

        /** La pagina della stanza, decifrata. Vuota se non ce n'è, null se non l'ho potuta prendere. */
        fun foglio(): String? {
            // Revision 0 means there is no page, so no network call is made.
            if (foglioN == 0) return ""
            // Same revision as the cached one: no download.
            if (foglioPreso == foglioN) return foglioTesto
            // A failed call gives null, so the UI can tell "could not fetch" from "no page".
            val r = runCatching { chiama("foglio", JSONObject().put("stanza", stanza.id).put("gettone", gettone)) }
                .getOrNull() ?: return null
            // A refusal from the server also gives null.
            if (!r.optBoolean("ok")) return null
            val c = r.optString("c")
            // Empty ciphertext means an empty page; a decryption failure means null.
            val testo = if (c.isEmpty()) "" else runCatching { apri(c) }.getOrNull() ?: return null
            // Stores the revision of this answer, which can be newer than foglioN.
            foglioTesto = testo; foglioPreso = r.optInt("foglio_n"); return testo
        }

        /** Cambia la pagina della stanza; solo per chi l'ha creata. Testo vuoto = togli la pagina. */
        fun cambiaFoglio(json: String): String? {
            // Checked locally before any call; the server call below also carries the owner's
            // proof.
            if (!stanza.mia) return "La pagina la scrive chi ha creato la stanza."
            // A session that has not joined or has ended is refused.
            if (finita || gettone.isEmpty()) return "Non sei più nella stanza."
            // A blank page is sent as an empty "c" instead of being encrypted.
            val c = if (json.isBlank()) "" else chiudi(json)
            // The limit applies to the encrypted base64 text: plaintext plus 28 bytes (12-byte
            // nonce, 16-byte tag), times 4/3. 300,000 ASCII characters become about 400,038
            // characters and are refused.
            if (c.length > 400_000) return "La pagina è troppo pesante: togli una foto."
            val r = runCatching {
                // Authenticated with the proof derived from apertura, not with the session token.
                chiama("foglio-scrivi", JSONObject().put("stanza", stanza.id)
                    .put("prova", prova(stanza.apertura)).put("c", c))
            }.getOrNull() ?: return "Non pubblicata: la stanza non risponde."
            if (!r.optBoolean("ok")) return r.optString("errore").ifBlank { "Non pubblicata." }
            // Revision, cache and cached revision all move together, so foglio returns this text
            // without downloading it again.
            foglioN = r.optInt("foglio_n"); foglioTesto = json; foglioPreso = foglioN
            // The local copy lets gira publish the page again when the server reports revision 0.
            salvaFoglio(ctx, stanza.id, json)
            dillo()
            return null
        }

        /** Prende da una risposta del server la revisione della pagina e le info. */
        private fun leggi(r: JSONObject) {
            // foglio_n is taken only when present, so an answer without it keeps the known
            // revision.
            if (r.has("foglio_n")) foglioN = r.optInt("foglio_n")
            // Without an "info" key the current info stays as it is.
            if (!r.has("info")) return
            // The revision is recorded before decrypting, so an info that fails to decrypt is not
            // fetched again until it changes.
            infoN = r.optInt("info_n")
            val c = r.optString("info")
            // The info is encrypted JSON with a "t" field; a decryption or parse failure sets it
            // to "".
            info = if (c.isEmpty()) "" else
                runCatching { org.json.JSONObject(apri(c)).optString("t").take(INFO_MAX) }.getOrNull() ?: ""
        }

        /** Scrive le info della stanza; solo chi l'ha creata. */
        fun cambiaInfo(testo: String): String? {
            // Only the owner can write the info; the call carries the proof.
            if (!stanza.mia) return "Le info le scrive chi ha creato la stanza."
            if (finita || gettone.isEmpty()) return "Non sei più nella stanza."
            // Trimmed and cut to 1200 characters before encrypting.
            val limite = testo.trim().take(INFO_MAX)
            val c = if (limite.isEmpty()) "" else chiudi(JSONObject().put("t", limite).toString())
            // For 1200 ASCII characters the payload {"t":"…"} is 1208 bytes, plus 28 makes 1236,
            // or about 1648 base64 characters, well under 6000.
            if (c.length > 6000) return "Troppo lungo: accorcia il testo."
            val r = runCatching {
                chiama("info", JSONObject().put("stanza", stanza.id)
                    .put("prova", prova(stanza.apertura)).put("c", c))
            }.getOrNull() ?: return "Non salvato: la stanza non risponde."
            if (!r.optBoolean("ok")) return r.optString("errore").ifBlank { "Non salvato." }
            // The server's new revision is stored so the next read does not download the same info
            // again.
            infoN = r.optInt("info_n")
            info = limite
            // Starts from the saved record, not this session's copy, so settings saved elsewhere,
            // such as avvisi, are kept.
            stanza = (Stanze.stanza(ctx, stanza.id) ?: stanza).copy(info = limite)
            salva(ctx, stanza)   // le info restano anche a stanza chiusa
            dillo()
            return null
        }

        /**
         * A fresh random label ("riga-" plus 12 characters) for each send or warm-up.
         */
        private fun etichetta(): String = "riga-" + b64(ByteArray(9).apply { caso.nextBytes(this) })

        // Tengo fino a due circuiti già provati, pronti per i prossimi invii.
        private fun scalda() {
            // Does nothing after the session ends or when two labels are already waiting.
            if (finita || caldi.size >= 2) return
            // A daemon thread pings with a new label, and only a 200 answer puts the label in the
            // queue; failures are dropped.
            Thread {
                val x = etichetta()
                val fresco = runCatching {
                    Cipolla.chiama(ctx, x, "POST", "/s/api/ping", "{}".toByteArray()).codice == 200
                }.getOrDefault(false)
                // offer() on this unbounded queue always accepts.
                if (fresco) caldi.offer(x)
            }.apply { isDaemon = true }.start()
        }

        /** Un circuito su cui collegarmi: uno pronto, se c'è, altrimenti uno nuovo. */
        private fun circuitoNuovo(): String = (caldi.poll() ?: etichetta()).also { scalda() }

        /**
         * The UI callback cannot break the session thread: any exception is swallowed.
         */
        private fun dillo() { runCatching { cambiato?.invoke() } }

        /**
         * Throws on network or parse errors; every caller wraps it in runCatching.
         */
        private fun chiama(cosa: String, corpo: JSONObject): JSONObject {
            // Uses the session's fixed label.
            val r = Cipolla.chiama(ctx, circuito, "POST", "/s/api/$cosa", corpo.toString().toByteArray()).json()
            // Every answer can carry a "cipolle" array, which goes to Cipolla.segui before the
            // caller reads the answer.
            Cipolla.segui(ctx, r.optJSONArray("cipolle"))
            return r
        }

        /** Avvia il filo della sessione, se non è già vivo. */
        fun parti() {
            // A second call while the thread is alive does nothing.
            if (filo?.isAlive == true) return
            // Any exception from gira closes the session with a generic message; the daemon thread
            // does not keep the process alive.
            filo = Thread {
                runCatching { gira() }.onFailure {
                    Log.w(TAG, "stanza", it); chiusa("La stanza non risponde.")
                }
            }.apply { isDaemon = true; start() }
        }

        /** Hanno dato la parola d'ordine: riparto da capo, con la chiave giusta. */
        fun conParola(parola: String) {
            // The new password is saved only after a successful join, in gira.
            stanza = stanza.copy(parola = parola)
            serveLaParola = false
            // Clears the closed state so the new thread's loop runs; if the old thread is still
            // alive, parti starts nothing.
            finita = false; fine = ""
            parti()
        }

        /**
         * Waits for Cipolla, derives the key, opens or enters the room, publishes the page again
         * if needed, then polls every 3 seconds until finita.
         */
        private fun gira() {
            // Progress is shown as a prefix from daDove plus a percentage.
            val ok = Cipolla.aspetta(ctx) { pct ->
                stato = "${daDove()} $pct%"; dillo()
            }
            // chiusa returns Unit, so return chiusa(…) ends gira.
            if (!ok) return chiusa("Non riesco a collegarmi a Tor.")

            // A password is required but unknown: stop before any call.
            if (stanza.serveParola && stanza.parola.isEmpty()) {
                serveLaParola = true
                // The empty reason together with serveLaParola tells the UI to ask for the
                // password and call conParola.
                return chiusa("") // "" = serve la parola
            }

            stato = "Apro la stanza…"; dillo()
            // The same invite and password always give the same 32-byte key on every phone, so
            // members share it without sending it.
            val grezza = chiaveGrezza(stanza.invito, stanza.parola)
            chiave = SecretKeySpec(grezza, "AES")
            // Anyone holding the key derives the same write key; the server receives only
            // sha(scrive) at opening and the full value on each write.
            scrive = esa(sha("froway-scrive|${esa(grezza)}"))
            // La parola non si manda mai in chiaro: al server va un hash derivato dalla chiave.
            val parola = if (stanza.parola.isEmpty()) "" else esa(sha("froway-parola|${esa(grezza)}"))

            // Apro io, o entro; fino a tre tentativi.
            var r: JSONObject? = null
            // Only network failures (null) are tried again, up to three times and 4 seconds apart;
            // an answer with ok false is final.
            for (tentativo in 1..3) {
                r = runCatching {
                    // The owner opens with the proof, the hash of the write key, the encrypted
                    // info and, through conBiglietti, the ticket and moderator fingerprints;
                    // everyone else enters.
                    if (stanza.mia) chiama("apri", conBiglietti(JSONObject()
                        .put("stanza", stanza.id).put("prova", prova(stanza.apertura))
                        .put("parola", parola).put("scrive", esa(sha(scrive)))
                        .put("info", if (stanza.info.isBlank()) "" else
                            chiudi(org.json.JSONObject().put("t", stanza.info).toString()))))
                    else chiama("entra", ingresso(parola))
                }.getOrNull()
                // The first answer that arrives ends the retries.
                if (r != null) break
                stato = "La stanza non risponde: riprovo…"; dillo(); Thread.sleep(4000)
            }
            // Three failed attempts close the session.
            if (r == null) return chiusa("La stanza non risponde. Riprova fra poco.")
            if (!r.optBoolean("ok")) {
                // Wrong password: it is dropped and the UI is asked again.
                if (r.optBoolean("parola")) {
                    stanza = stanza.copy(parola = "", serveParola = true)
                    serveLaParola = true
                }
                // "manca" means nobody is inside and the room is gone; only the owner's apri can
                // create it again.
                return chiusa(
                    if (r.optBoolean("manca"))
                        "Dentro non c'è più nessuno: la stanza non c'è. La può riaprire solo chi l'ha creata."
                    else r.optString("errore").ifBlank { "Non riuscito." }
                )
            }
            // Saved only after a successful join, which keeps a password that worked.
            Stanze.salva(ctx, stanza)
            // The token for the calls that follow; from here on scriviSpec stops waiting.
            gettone = r.optString("gettone")
            // Runs in its own thread and only for guests with a ticket and a moderation key.
            annuncia()
            // Takes the page revision and info from the join answer.
            dentro = r.optInt("dentro"); leggi(r)

            // Se la pagina sul server manca, ripubblico quella salvata qui.
            if (stanza.mia && foglioN == 0) Stanze.foglioMio(ctx, stanza.id)
                .takeIf { it.isNotBlank() }?.let { runCatching { cambiaFoglio(it) } }

            // Warms two circuits before the first send.
            scalda()
            // Consecutive failed reads; any good answer resets it.
            var mancati = 0
            while (!finita) {
                val risp = runCatching {
                    chiama("leggi", JSONObject().put("stanza", stanza.id)
                        .put("gettone", gettone).put("dopo", dopo).put("info_n", infoN))
                }.getOrNull()
                if (risp == null) {
                    mancati++; stato = "Non raggiungo la stanza: riprovo…"; dillo()
                    // Backoff of 3 seconds times the failure count, capped at 9: 3, 6, … 27
                    // seconds, plus the 3-second sleep at the end of the loop.
                    Thread.sleep((3000L * minOf(mancati, 9)))
                } else if (!risp.optBoolean("ok")) {
                    // Tolto col mio biglietto: resto fuori.
                    if (risp.optBoolean("cacciato")
                        && (stanza.biglietto.isEmpty() || stanza.biglietto == bigliettoUsato)) {
                        // Leave only if the removal is about the ticket last sent, or there is no
                        // ticket. If a transfer has replaced the ticket since then, the code falls
                        // through and enters again with the new one.
                        return chiusa("Chi tiene la stanza ti ha tolto: il tuo invito non vale più.")
                    }
                    // Altrimenti riprovo l'ingresso.
                    val ri = runCatching { chiama("entra", ingresso(parola)) }.getOrNull()
                    // Re-entry failed: show the server's error when it is about the ticket,
                    // otherwise treat the room as gone.
                    if (ri?.optBoolean("ok") != true)
                        return chiusa(
                            if (ri?.optBoolean("biglietto") == true) ri.optString("errore")
                            else "Questa stanza non c'è più."
                        )
                    // A new token, the info and a new announcement, as on the first join.
                    gettone = ri.optString("gettone")
                    leggi(ri)
                    annuncia()
                } else {
                    // A good read also updates the count and the info.
                    dentro = risp.optInt("dentro")
                    leggi(risp)
                    // The server sends its "adesso" and each row's "q" in seconds on its own
                    // clock. With a phone time of 1,000,000 ms and adesso 900, the base is 100,000
                    // ms, so a row with q 899 lands at 999,000 ms, one second ago on this phone.
                    val adesso = System.currentTimeMillis() - risp.optLong("adesso") * 1000
                    // No array is treated as no rows.
                    val arr = risp.optJSONArray("righe") ?: JSONArray()
                    var nuove = 0
                    for (i in 0 until arr.length()) {
                        // This r shadows the answer variable of the join.
                        val r = arr.getJSONObject(i)
                        // dopo moves forward before decrypting, so a row that fails to decrypt is
                        // not fetched again.
                        dopo = maxOf(dopo, r.optInt("id"))
                        // Rows that fail to decrypt or parse are skipped.
                        val m = runCatching { JSONObject(apri(r.optString("c"))) }.getOrNull() ?: continue
                        // "f" describes an attachment and stays null on plain text rows.
                        val f = m.optJSONObject("f")
                        // I messaggi di servizio non diventano righe.
                        if (servizio(m, r.optInt("id") in mie)) continue
                        // The name is cut to 24 characters, or "?" when blank; the text to 4000
                        // and the file name to 120. The expiry "scade" is turned into phone time
                        // like "q".
                        righe.add(Riga(r.optInt("id"), m.optString("n").take(24).ifBlank { "?" },
                            m.optString("t").take(4000), adesso + r.optLong("q") * 1000,
                            r.optInt("id") in mie,
                            if (f == null) null else FileInStanza(
                                f.optString("id"), f.optString("k"), f.optString("nome").take(120),
                                f.optString("mime"), f.optLong("peso"),
                                adesso + f.optLong("scade") * 1000)))
                        // Only other people's rows count toward a notification.
                        if (r.optInt("id") !in mie) nuove++
                    }
                    // One or fewer inside shows the "only you" status.
                    stato = if (dentro <= 1) "Ci sei solo tu · via Tor" else "$dentro dentro · via Tor"
                    // Notifies only for new rows from others while the chat is not on screen, and
                    // reads avvisi from the saved record so a change to the setting applies at
                    // once.
                    if (nuove > 0 && !inVista && Stanze.stanza(ctx, stanza.id)?.avvisi == true) Avvisi.stanzaSegreta(ctx)
                    dillo()
                    // A successful read resets the backoff.
                    mancati = 0
                }
                // Poll interval between reads.
                Thread.sleep(3000)
            }
        }

        /**
         * Every exit path ends here: end of the loop, stop with reason, and a check of the
         * foreground service.
         */
        private fun chiusa(perche: String) {
            // fine is written before finita, so a reader that sees finita also sees the reason.
            fine = perche; finita = true
            // An empty reason (password needed) leaves an empty status instead of "closed".
            stato = if (perche.isEmpty()) "" else "Stanza chiusa"
            // Clears rows and deletes downloaded files.
            pulisci()
            // niente più sessioni vive = niente più servizio in primo piano
            Stanze.servizio(ctx)
            // The UI is told last, after the state is final.
            dillo()
        }

        /** Via le righe e i file scaricati. */
        private fun pulisci() {
            // The rows are removed only from memory; nothing is stored on disk.
            righe.clear()
            // Iterating a synchronizedList needs its lock held by hand; each delete error is
            // ignored.
            synchronized(scaricati) { scaricati.forEach { runCatching { it.delete() } }; scaricati.clear() }
        }

        // ── cifratura lato client: AES-GCM, AAD = id stanza ──

        private fun chiudi(chiaro: String): String {
            // A new random 12-byte nonce for every message, so the same key never gets the same
            // nonce twice by design.
            val v = ByteArray(12).apply { caso.nextBytes(this) }
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            // 128-bit authentication tag.
            c.init(Cipher.ENCRYPT_MODE, chiave, GCMParameterSpec(128, v))
            // The room id is bound as AAD, so a text encrypted for one room fails authentication
            // under another id even with the same key.
            c.updateAAD(stanza.id.toByteArray(Charsets.US_ASCII))
            // Output is nonce followed by ciphertext and tag: a 10-byte text becomes 12+10+16 = 38
            // bytes, or 51 base64 characters.
            return b64(v + c.doFinal(chiaro.toByteArray()))
        }

        /**
         * Reverse of chiudi; a wrong key, a wrong room id or changed bytes throw, and callers
         * catch it.
         */
        private fun apri(chiuso: String): String {
            val b = da64(chiuso)
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            // The first 12 bytes are the nonce.
            c.init(Cipher.DECRYPT_MODE, chiave, GCMParameterSpec(128, b, 0, 12))
            c.updateAAD(stanza.id.toByteArray(Charsets.US_ASCII))
            // The rest is ciphertext plus tag.
            return String(c.doFinal(b, 12, b.size - 12))
        }

        /**
         * Body for "entra", used for the first entry and for re-entry.
         */
        private fun ingresso(parola: String): JSONObject {
            // parola is already the hash derived in gira, never the password.
            val r = JSONObject().put("stanza", stanza.id).put("parola", parola)
            if (stanza.biglietto.isNotEmpty()) {
                // Records which ticket was sent, for the "cacciato" check in gira.
                bigliettoUsato = stanza.biglietto
                // chi: solo l'hash; senza "chi" uso il biglietto stesso.
                r.put("biglietto", stanza.biglietto)
                    .put("chi", esa(sha("froway-chi|" + stanza.chi.ifEmpty { stanza.biglietto })))
            }
            // Without a ticket only the room and password hash go.
            return r
        }

        /** Per le stanze con biglietti aggiungo gli inviti validi e le impronte dei moderatori. */
        private fun conBiglietti(j: JSONObject): JSONObject {
            // Rooms without personal tickets send the body unchanged.
            if (!stanza.conBiglietti) return j
            // Revoked tickets are left out; each remaining one goes as its fingerprint "h" and its
            // single-use flag "s".
            val bs = JSONArray().apply {
                elencoBiglietti().filter { !it.optBoolean("revocato") }.forEach { b ->
                    put(JSONObject().put("h", impronta(b.optString("segreto")))
                        .put("s", b.optBoolean("singolo")))
                }
            }
            // I moderatori vanno al server solo come hash dei loro segreti.
            val mods = runCatching { JSONArray(stanza.moderatori) }.getOrElse { JSONArray() }
            // The server gets hex SHA-256 of each moderator secret, the same form nominaModeratore
            // sends in "mod_aggiungi".
            val hashMods = JSONArray().apply {
                for (i in 0 until mods.length()) {
                    val s = mods.optJSONObject(i)?.optString("segreto").orEmpty()
                    // Entries without a secret are skipped.
                    if (s.isNotEmpty()) put(esa(sha(s)))
                }
            }
            // Sets the ticket flag and both lists on the body of the owner's opening call.
            return j.put("con_biglietti", true).put("biglietti", bs)
                .put("moderatori", hashMods)
        }

        /** La copia locale degli inviti fatti da questo telefono. */
        fun elencoBiglietti(): List<JSONObject> = runCatching {
            // Unparsable text gives an empty list; entries that are not objects are skipped.
            val a = JSONArray(stanza.biglietti)
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }
        }.getOrDefault(emptyList())

        // Con un biglietto personale annuncio alla moderazione la mia pubblica.
        private fun annuncia() {
            // Only guests with a personal ticket in a room with a moderation key announce
            // themselves.
            if (stanza.mia || stanza.pubMod.isEmpty() || stanza.biglietto.isEmpty()) return
            // In its own thread because scriviSpec may wait up to three minutes for the token and
            // then makes a network call.
            Thread {
                scriviSpec(JSONObject().put("ann", firma()))
            }.apply { isDaemon = true }.start()
        }

        /**
         * Seals {"b": ticket fingerprint, "p": this session's public key} to pubMod, so only
         * holders of the moderation private key learn which ticket a person used.
         */
        private fun firma(): String {
            return sigilla(stanza.pubMod, JSONObject()
                .put("b", impronta(stanza.biglietto)).put("p", miaPub).toString())
        }

        /** Gestisce i messaggi di servizio; true se la riga non va mostrata. */
        private fun servizio(m: JSONObject, mia: Boolean): Boolean {
            // "ann" is a standalone announcement; "m" is the same sealed announcement added to a
            // text message by scriviSpec.
            val ann = m.optString("ann").ifEmpty { m.optString("m") }
            // Only a phone holding the moderation private key reads them, and never for its own
            // messages.
            if (ann.isNotEmpty() && stanza.chiaveMod.isNotEmpty() && !mia) {
                // A message that will not open is skipped.
                apriSigillo(stanza.chiaveMod, ann)?.let {
                    val o = JSONObject(it)
                    val b = o.optString("b"); val p = o.optString("p")
                    // Every announcement records the key under its ticket, even without text.
                    presenze.getOrPut(b) { java.util.concurrent.ConcurrentHashMap.newKeySet() }.add(p)
                    // A name is linked to a ticket only for messages with text, so a standalone
                    // "ann" adds a presence but no name.
                    val nome = m.optString("n").take(24)
                    if (m.has("t")) {
                        autori[nome] = b to p
                        nomiPer.getOrPut(b) { java.util.concurrent.ConcurrentHashMap.newKeySet() }.add(nome)
                    }
                }
            }
            // Standalone announcements never become rows; a text message with "m" carries on.
            if (m.has("ann")) return true
            // Each "tr" entry is sealed to one member's key, and only entries sealed to this
            // session's key open here.
            m.optJSONArray("tr")?.let { trasferte ->
                for (i in 0 until trasferte.length()) {
                    apriSigillo(miaCoppia.first, trasferte.optString(i))?.let { f ->
                        val t = JSONObject(f)
                        // The new ticket is taken only when "vecchio" matches the fingerprint of
                        // the ticket this phone holds.
                        if (t.optString("vecchio") == impronta(stanza.biglietto)) {
                            // Saved so the next re-entry in gira sends the new ticket.
                            stanza = stanza.copy(biglietto = t.optString("nuovo"))
                            salva(ctx, stanza)
                            // A local notice with id -1 stands in for the hidden message.
                            righe.add(Riga(-1, "FroWay",
                                "Chi tiene la stanza ha rinnovato il tuo invito: resti dentro col nuovo.",
                                System.currentTimeMillis(), false))
                        }
                    }
                }
                // Transfer messages are hidden whether or not an entry matched.
                return true
            }
            // "md" grants moderation to the one session whose key it was sealed to.
            if (m.has("md")) {
                apriSigillo(miaCoppia.first, m.optString("md"))?.let { c ->
                    val o = JSONObject(c)
                    // Stores the moderation secret and private key, and the public key from the
                    // payload when it has one; together they make modero true.
                    val seg = o.optString("seg"); val cmod = o.optString("k")
                    stanza = stanza.copy(segretoMod = seg, chiaveMod = cmod,
                        pubMod = o.optString("pub").ifEmpty { stanza.pubMod })
                    salva(ctx, stanza)
                    // Tells the new moderator locally; the message itself is hidden.
                    righe.add(Riga(-1, "FroWay", "Ora sei moderatore di questa stanza: scrivi /aiuto.",
                        System.currentTimeMillis(), false))
                }
                return true
            }
            // A ticket made by a moderator. Only the owner records it, and everyone hides it.
            if (m.has("nb")) {
                if (stanza.mia) apriSigillo(stanza.chiaveMod, m.optString("nb"))?.let { segnaBiglietto(JSONObject(it)) }
                return true
            }
            // Everything else becomes a normal row.
            return false
        }

        /**
         * Adds a ticket to the owner's local list and saves it.
         */
        private fun segnaBiglietto(b: JSONObject) {
            val a = runCatching { JSONArray(stanza.biglietti) }.getOrElse { JSONArray() }
            // A ticket already listed with the same secret is not added twice.
            if ((0 until a.length()).any { a.optJSONObject(it)?.optString("segreto") == b.optString("segreto") }) return
            a.put(b)
            val s = a.toString()
            stanza = stanza.copy(biglietti = s)
            salva(ctx, stanza)
        }

        /**
         * Every ticket and moderator call goes through here with the right credentials.
         */
        private fun gestisci(corpo: JSONObject): JSONObject {
            corpo.put("stanza", stanza.id)
            // The owner proves ownership; a moderator sends its secret, whose hash the owner sent
            // in conBiglietti.
            if (stanza.mia) corpo.put("prova", prova(stanza.apertura))
            else corpo.put("mod", stanza.segretoMod)
            // An empty body, as used by /inviti, carries only the room and the credentials, and
            // returns the server's ticket figures.
            return chiama("biglietti", corpo)
        }

        /** Un invito nuovo: (errore, link). */
        fun nuovoBiglietto(singolo: Boolean, etichetta: String): Pair<String?, String> {
            // Only the owner or a moderator can make tickets.
            if (!stanza.modero) return "Gli inviti li fa chi tiene la stanza, o un suo moderatore." to ""
            // A moderator cannot add tickets to a room without them; the owner can, and 648 turns
            // the room on for tickets.
            if (!stanza.conBiglietti && !stanza.mia) return "Questa stanza non usa gli inviti personali." to ""
            // 24 random bytes give 32 characters, within the 20–64 the ".b" pattern accepts.
            val segreto = b64(ByteArray(24).apply { caso.nextBytes(this) })
            // The server gets only the fingerprint and the single-use flag.
            val r = runCatching { gestisci(JSONObject().put("aggiungi", JSONArray()
                .put(JSONObject().put("h", impronta(segreto)).put("s", singolo)))) }
                .getOrNull() ?: return "La stanza non risponde." to ""
            if (!r.optBoolean("ok")) return r.optString("errore").ifBlank { "Non riuscito." } to ""
            // The label is cut to 40 characters, with a default by kind when blank.
            val nome = etichetta.take(40).ifBlank { if (singolo) "personale" else "condiviso" }
            // The record kept on the owner's phone or sent to the owner.
            val voce = JSONObject().put("segreto", segreto).put("etichetta", nome)
                .put("singolo", singolo).put("creato", System.currentTimeMillis())
            // The owner records the ticket itself.
            if (stanza.mia) {
                if (!stanza.conBiglietti) stanza = stanza.copy(conBiglietti = true)
                segnaBiglietto(voce)
            } else { // un moderatore lo manda, sigillato, a chi tiene la stanza
                // A moderator has no list of its own, so it sends the record sealed to the owner's
                // moderation key as "nb".
                scriviSpec(JSONObject().put("nb", sigilla(stanza.pubMod, voce.toString())))
            }
            // The link carries the secret after ".b".
            return null to stanza.linkInvito(ctx, segreto)
        }

        /**
         * Revokes on the server by fingerprint, then marks the owner's local entry.
         */
        private fun revoca(h: String): String? {
            // A missing answer and a refusal give different messages.
            val r = runCatching { gestisci(JSONObject().put("revoca", JSONArray().put(h))) }
                .getOrNull() ?: return "La stanza non risponde."
            if (!r.optBoolean("ok")) return r.optString("errore").ifBlank { "Non riuscito." }
            // Only the owner keeps a ticket list to update.
            if (stanza.mia) {
                val a = JSONArray()
                elencoBiglietti().forEach { b ->
                    if (impronta(b.optString("segreto")) == h) b.put("revocato", true)
                    a.put(b)
                }
                // The rebuilt array replaces the stored text and is saved.
                stanza = stanza.copy(biglietti = a.toString()); salva(ctx, stanza)
            }
            return null
        }

        /**
         * Rigenera il link di un invito condiviso: ne nasce uno nuovo, chi era dentro
         * col vecchio riceve il nuovo sigillato, poi il vecchio si revoca.
         */
        fun rigenera(h: String, escludi: String?): String {
            // Looks the old ticket up by fingerprint; it can be missing on a moderator's phone.
            val vecchio = elencoBiglietti().firstOrNull { impronta(it.optString("segreto")) == h }
            // The new label reuses the old one, "condiviso" when it is unknown.
            val nome = vecchio?.optString("etichetta") ?: "condiviso"
            // The suffix is not repeated: "amici (nuovo)" becomes "amici" and then "amici (nuovo)"
            // again.
            val (err, link) = nuovoBiglietto(false, nome.removeSuffix(" (nuovo)") + " (nuovo)")
            // No new ticket: nothing is sent and nothing is revoked.
            if (err != null) return err
            // Reads the new secret back out of the link, after the invite and id part, from the
            // ".b" suffix.
            val nuovoSegreto = Regex("""\.b([A-Za-z0-9_-]{20,64})""")
                .find(link.substringAfter("#i.${stanza.invito}.${stanza.id}"))?.groupValues?.get(1).orEmpty()
            // Everyone seen under the old ticket except escludi, which banna uses to leave out the
            // banned person.
            val dentro = presenze[h].orEmpty().filter { it != escludi }
            if (dentro.isNotEmpty()) {
                // Each member gets the old fingerprint and the new secret, sealed to their own
                // key.
                val trasferte = JSONArray().apply {
                    dentro.forEach { pub ->
                        val seg = JSONObject().put("vecchio", h).put("nuovo", nuovoSegreto).toString()
                        put(sigilla(pub, seg))
                    }
                }
                // All entries travel in one "tr" message.
                scriviSpec(JSONObject().put("tr", trasferte))
                // The transfer has to be read before the revocation. A member still on the old
                // ticket who gets "cacciato" leaves; one who has already taken the new ticket sees
                // it differ from bigliettoUsato and enters again.
                Thread.sleep(9_000)
            }
            // If revocation fails, the new ticket already exists and the error is returned.
            revoca(h)?.let { return it }
            // The report and the new link for people not yet inside.
            return "Link rigenerato: il vecchio non vale più. " +
                (if (dentro.isEmpty()) "Nessuno lo stava usando." else "Il nuovo è andato a ${dentro.size} presenze.") +
                "\n\nIl link nuovo, per chi deve ancora entrare:\n$link"
        }

        // Un invito personale si revoca; uno condiviso si rigenera per gli altri.
        fun banna(chi: String): String {
            // Only the owner or a moderator can ban.
            if (!stanza.modero) return "Banna solo chi tiene la stanza, o un suo moderatore."
            // Exact name first, then a case-insensitive match; only names that have written since
            // this session joined are known.
            val (h, pub) = autori[chi.removePrefix("@")]
                ?: autori.entries.firstOrNull { it.key.equals(chi.removePrefix("@"), true) }?.value
                ?: return "Non so con quale invito è entrato «$chi»: deve aver scritto almeno un messaggio da quando sei dentro."
            // The single-use flag comes from the local list; when unknown, the ticket counts as
            // personal if at most one key was seen under it. With three keys it counts as shared,
            // and it is regenerated for the others.
            val singolo = elencoBiglietti().firstOrNull { impronta(it.optString("segreto")) == h }
                ?.optBoolean("singolo") ?: ((presenze[h]?.size ?: 0) <= 1)
            // A personal ticket is revoked; a shared one is regenerated without the banned
            // person's key.
            return if (singolo) revoca(h) ?: "Fatto: «$chi» è fuori e il suo invito non vale più."
                   else rigenera(h, pub)
        }

        /**
         * Makes a writer a moderator: the server gets the hash of a new secret, and the person
         * gets the secret and the moderation keys.
         */
        fun nominaModeratore(chi: String): String {
            if (!stanza.mia) return "I moderatori li nomina chi tiene la stanza."
            // Only exact names are looked up here.
            val (_, pub) = autori[chi.removePrefix("@")]
                ?: return "Non trovo «$chi»: deve aver scritto almeno un messaggio."
            // A separate secret for each moderator.
            val segreto = b64(ByteArray(24).apply { caso.nextBytes(this) })
            // The server stores only the hash of the secret.
            val r = runCatching { gestisci(JSONObject().put("mod_aggiungi", JSONArray().put(esa(sha(segreto))))) }
                .getOrNull() ?: return "La stanza non risponde."
            if (!r.optBoolean("ok")) return r.optString("errore").ifBlank { "Non riuscito." }
            val listaModeratori = runCatching { JSONArray(stanza.moderatori) }.getOrElse { JSONArray() }
            // Kept locally so conBiglietti sends its hash again on every future opening.
            stanza = stanza.copy(moderatori = listaModeratori.put(JSONObject().put("segreto", segreto).put("nome", chi)).toString())
            salva(ctx, stanza)
            // Includes the moderation private key so the new moderator can read announcements.
            val baton = JSONObject().put("seg", segreto).put("k", stanza.chiaveMod)
                .put("pub", stanza.pubMod).toString()
            // Sealed to the public key that person announced, so only their session's miaCoppia
            // opens it.
            scriviSpec(JSONObject().put("md", sigilla(pub, baton)))
            return "Fatto: «$chi» è moderatore."
        }

        /** I comandi scritti nella chat: (risposta, link da condividere). */
        fun comando(testo: String): Pair<String?, String?> {
            // "/banna Ombra-1234" gives the command "banna" and the argument "Ombra-1234"; without
            // a space the argument is "".
            val v = testo.trim().removePrefix("/")
            // Only the command is lowercased.
            val cmd = v.substringBefore(' ').lowercase()
            val arg = v.substringAfter(' ', "").trim()
            // The owner or a moderator.
            val mio = stanza.modero
            return when (cmd) {
                "help", "aiuto" -> (if (!mio) "Qui i comandi sono per chi tiene la stanza e i suoi moderatori."
                    else "/invito [personale|condiviso] [etichetta] — un invito nuovo" +
                    "\n/inviti — gli inviti e quanti sono dentro con ognuno" +
                    "\n/chi — con quale invito è entrato chi ha scritto" +
                    "\n/banna nome — lo togli e il suo invito scade (se era condiviso, gli altri ne ricevono uno nuovo)" +
                    "\n/rigenera etichetta — fa scadere un link condiviso e dà il nuovo a chi lo usava" +
                    (if (stanza.mia) "\n/moderatore nome — lo nomini moderatore\n/chiudi — chiudi la stanza per tutti" else "")) to null
                "ban", "banna" -> (if (arg.isBlank()) "Scrivi il nome: /banna nome" else banna(arg)) to null
                "invito" -> {
                    // A personal ticket unless the argument starts with "condiviso".
                    val singolo = !arg.startsWith("condiviso")
                    // "condiviso amici" gives the label "amici".
                    val nome = arg.removePrefix("condiviso").removePrefix("personale").trim()
                    val (err, link) = nuovoBiglietto(singolo, nome)
                    val testoInvito = err ?: (if (singolo) "Invito personale: vale per il primo telefono che lo usa."
                        else "Invito condiviso «${nome.ifBlank{"condiviso"}}»: chi lo usa entra; se serve lo rigeneri.")
                    // The link goes to the UI only on success.
                    testoInvito to (if (err == null) link else null)
                }
                "inviti" -> {
                    // Non-moderators are refused.
                    if (!mio) "Gli inviti li vede chi tiene la stanza." to null
                    else {
                        // A failed call leaves every count at 0.
                        val stats = runCatching { gestisci(JSONObject()) }.getOrNull()
                        val conta = HashMap<String, Int>()
                        // Fingerprint to number inside, from the server's "biglietti".
                        stats?.optJSONArray("biglietti")?.let { a -> for (i in 0 until a.length()) a.optJSONObject(i)?.let { e -> conta[e.optString("h")] = e.optInt("dentro") } }
                        // This righe shadows the session's rows field.
                        val righe = elencoBiglietti()
                        (if (righe.isEmpty()) "Nessun invito fatto da questo telefono."
                        else righe.joinToString("\n") { b ->
                            val h = impronta(b.optString("segreto"))
                            "• ${b.optString("etichetta")} (${if (b.optBoolean("singolo")) "personale" else "condiviso"}, ${h.take(6)})" +
                                (if (b.optBoolean("revocato")) " — revocato" else " — dentro: ${conta[h] ?: 0}")
                        }) to null
                    }
                }
                "rigenera" -> {
                    // Non-moderators are refused.
                    if (!mio) "Rigenera solo chi tiene la stanza, o un suo moderatore." to null
                    else {
                        // Matches a non-revoked ticket by label, ignoring case, or by the first
                        // characters of its fingerprint, as /inviti shows them.
                        val bersaglio = elencoBiglietti().firstOrNull { b ->
                            !b.optBoolean("revocato") && (b.optString("etichetta").equals(arg, true) ||
                                impronta(b.optString("segreto")).startsWith(arg.lowercase()))
                        } ?: return "Non trovo l'invito «$arg»: /inviti per l'elenco." to null
                        // No key is left out here.
                        rigenera(impronta(bersaglio.optString("segreto")), null) to null
                    }
                }
                "moderatore" -> nominaModeratore(arg) to null
                "chiudi" -> (if (chiudiPerTutti()) "Stanza chiusa." else "Non riuscito.") to null
                // Chi ha scritto con quale invito: lo si ricava qui dagli annunci sigillati.
                "chi" -> {
                    // Non-moderators are refused.
                    if (!mio) "Chi ha scritto cosa lo sa solo chi tiene la stanza.".let { it to null }
                    else {
                        // One line per ticket fingerprint, using the local label or else its first
                        // 6 hex characters.
                        val testo = if (nomiPer.isEmpty()) "Ancora nessuno ha scritto da quando sei dentro."
                            else nomiPer.entries.joinToString("\n") { (bs, nomi) ->
                                val etichetta = elencoBiglietti()
                                    .firstOrNull { impronta(it.optString("segreto")) == bs }
                                    ?.optString("etichetta") ?: bs.take(6)
                                "• invito «$etichetta»: ${nomi.joinToString(", ")}"
                            }
                        // The text is the reply; no link.
                        testo to null
                    }
                }
                else -> "Non conosco /$cmd: /aiuto per l'elenco." to null
            }
        }

        /**
         * Picks the progress prefix gira shows while Cipolla gets ready, from Ingresso.modo.
         */
        private fun daDove() = when (Ingresso.modo) {
            Ingresso.Modo.NODO -> "Mi collego a Tor dal tuo nodo…"
            Ingresso.Modo.NOSTRO -> "Mi collego a Tor dall'ingresso FroWay…"
            Ingresso.Modo.DIRETTO -> "Mi collego a Tor…"
        }

        /**
         * Manda un messaggio nella stanza; se non sono ancora entrato, aspetto
         * il gettone fino a tre minuti. null = andato.
         */
        private fun scriviSpec(messaggio: JSONObject): String? {
            // The wait for the token is at most three minutes.
            val scade = System.currentTimeMillis() + 3 * 60_000
            // Checks every 500 ms, so a send made right after entra goes out once the join
            // finishes.
            while (!finita && gettone.isEmpty() && System.currentTimeMillis() < scade) Thread.sleep(500)
            // Timed out before joining.
            if (gettone.isEmpty() && !finita)
                return "Non inviato: non sono ancora riuscito a entrare nella stanza."
            // The session ended during the wait.
            if (finita || gettone.isEmpty()) return "Non sei più nella stanza."
            // A guest with a ticket and a moderation key adds its sealed announcement as "m" to
            // each text message that has none, so moderators can link the name to the ticket.
            if (!stanza.mia && stanza.pubMod.isNotEmpty() && stanza.biglietto.isNotEmpty()
                && messaggio.has("t") && !messaggio.has("m"))
                // A sealing failure sends the message without it.
                runCatching { messaggio.put("m", firma()) }
            val r = runCatching {
                // A warmed circuit when one is ready, otherwise a new label.
                Cipolla.chiama(ctx, circuitoNuovo(), "POST", "/s/api/scrivi",
                    JSONObject().put("stanza", stanza.id).put("scrive", scrive)
                        .put("c", chiudi(messaggio.put("n", nome).toString()))
                        .toString().toByteArray()).json()
            }.getOrNull() ?: return "Non inviato: la stanza non risponde."
            if (!r.optBoolean("ok"))
                return r.optString("errore").ifBlank { "Non inviato." }
            // Remembers the id so this phone's read loop marks the row as its own.
            mie.add(r.optInt("id"))
            return null
        }

        /** Mando un messaggio. null = andato. */
        fun scrivi(testo: String) = scriviSpec(JSONObject().put("t", testo.take(2000)))

        /** Mando un file cifrato con una chiave sua, che viaggia nella riga. */
        fun mandaFile(
            byte: ByteArray, nomeFile: String, mime: String, vitaSecondi: Int,
        ): String? {
            // Refused when not joined or ended.
            if (finita || gettone.isEmpty()) return "Non sei più nella stanza."
            // FILE_MAX leaves 64 bytes under 8 MiB.
            if (byte.size > FILE_MAX) return "Troppo grande: nelle stanze segrete fino a 8 MB."
            // Each file has its own key, which only ever travels inside the encrypted row.
            val chiaveFile = ByteArray(32).apply { caso.nextBytes(this) }
            // Fresh 12-byte nonce; no AAD is used for files.
            val v = ByteArray(12).apply { caso.nextBytes(this) }
            val cifra = Cipher.getInstance("AES/GCM/NoPadding")
            cifra.init(Cipher.ENCRYPT_MODE, SecretKeySpec(chiaveFile, "AES"), GCMParameterSpec(128, v))
            // A 1000-byte file uploads as 12 + 1000 + 16 = 1028 bytes.
            val scatola = v + cifra.doFinal(byte)
            val r = runCatching {
                // Room id, write key and lifetime in seconds go in headers, with the encrypted
                // bytes as the body.
                Cipolla.chiama(ctx, circuitoNuovo(), "POST", "/s/api/file", scatola,
                    "application/octet-stream", mapOf("X-Stanza" to stanza.id,
                        "X-Scrive" to scrive, "X-Vita" to vitaSecondi.toString())).json()
            }.getOrNull() ?: return "File non inviato: la stanza non risponde."
            // A refused upload sends no row.
            if (!r.optBoolean("ok")) return r.optString("errore").ifBlank { "File non inviato." }
            // An empty text with "f": the server's id and relative expiry, plus the key, name,
            // MIME type and size for the receivers.
            return scriviSpec(JSONObject().put("t", "").put("f", JSONObject()
                .put("id", r.optString("id")).put("k", b64(chiaveFile))
                .put("nome", nomeFile.take(120)).put("mime", mime)
                .put("peso", byte.size).put("scade", r.optLong("scade"))))
        }

        /** Scarica e decifra un allegato. Null se è scaduto o non si scarica. */
        fun scarica(f: FileInStanza): File? {
            // Expired by the phone's clock, or the session has ended: no download.
            if (finita || System.currentTimeMillis() > f.scadeIl) return null
            val r = runCatching {
                // The same room and write-key headers as the upload.
                Cipolla.chiama(ctx, circuitoNuovo(), "GET", "/s/api/file/${f.id}", null,
                    intestazioni = mapOf("X-Stanza" to stanza.id, "X-Scrive" to scrive))
            }.getOrNull() ?: return null
            // 28 bytes is the smallest valid payload: a 12-byte nonce and a 16-byte tag.
            if (r.codice != 200 || r.corpo.size < 28) return null
            // A wrong key or changed bytes make doFinal throw, which gives null.
            val testo = runCatching {
                val c = Cipher.getInstance("AES/GCM/NoPadding")
                c.init(Cipher.DECRYPT_MODE, SecretKeySpec(da64(f.chiave), "AES"),
                    GCMParameterSpec(128, r.corpo, 0, 12))
                c.doFinal(r.corpo, 12, r.corpo.size - 12)
            }.getOrNull() ?: return null
            // Written to a new file from Media.nuovoFile, named with an extension chosen from the
            // MIME type and name.
            val file = Media.nuovoFile(ctx, "stanza", Media.estensione(f.mime, f.nome))
            file.writeBytes(testo)
            // Tracked so pulisci deletes it when the session ends.
            scaricati.add(file)
            return file
        }

        /** Chiude la stanza per tutti; solo chi l'ha creata. */
        fun chiudiPerTutti(): Boolean {
            // Only the owner can close; others get false at once.
            if (!stanza.mia) return false
            // Any failure counts as not closed.
            val ok = runCatching {
                chiama("chiudi", JSONObject().put("stanza", stanza.id).put("prova", prova(stanza.apertura)))
                    .optBoolean("ok")
            }.getOrDefault(false)
            // Closes locally only after the server confirms.
            if (ok) chiusa("Hai chiuso la stanza.")
            return ok
        }

        /** Esco dalla stanza; se ero dentro lo dico anche al server. */
        fun esci() {
            // Token and state are read before chiusa sets finita.
            val g = gettone
            val eraViva = !finita
            // Closes locally at once, whether or not the server is reached.
            chiusa("Sei uscito dalla stanza.")
            // Tells the server only if the session was live and had joined, on a thread so the
            // caller does not wait.
            if (eraViva && g.isNotEmpty()) Thread { runCatching { chiama("esci", JSONObject().put("stanza", stanza.id).put("gettone", g)) } }.start()
        }
    }

    /**
     * One session per room id. Finished sessions stay until entra replaces them or dimentica,
     * accendi or svuota removes them.
     */
    private val sessioni = java.util.concurrent.ConcurrentHashMap<String, Sessione>()

    /**
     * Same file as PREF; holds "stanze" and "attive".
     */
    private fun prefs(ctx: android.content.Context) =
        ctx.getSharedPreferences(PREF, 0)

    /**
     * With no saved choice, the rooms count as on when at least one room is saved.
     */
    fun attive(ctx: android.content.Context) =
        prefs(ctx).getBoolean("attive", tutte(ctx).isNotEmpty())

    /**
     * Stores the switch; turning off also closes every session.
     */
    fun accendi(ctx: android.content.Context, si: Boolean) {
        prefs(ctx).edit().putBoolean("attive", si).apply()
        // spegnendo, esco da tutte le sessioni e fermo il servizio
        if (!si) {
            // Each esci is wrapped so one failure does not stop the others.
            sessioni.values.forEach { runCatching { it.esci() } }
            sessioni.clear()
            // Stops the service directly, without waiting for each chiusa.
            runCatching { ctx.applicationContext.stopService(Intent(ctx.applicationContext, ServizioStanze::class.java)) }
        }
    }

    /** true se le stanze sono accese; altrimenti lo dice con un toast. */
    fun controlla(ctx: android.content.Context): Boolean {
        // When on, nothing is shown.
        if (Stanze.attive(ctx)) return true
        // Tells the user where to turn the rooms on.
        Lingua.toast(
            ctx,
            "Le stanze segrete sono spente. Si accendono da Impostazioni → Stanze segrete (Tor).",
            Toast.LENGTH_LONG,
        ).show()
        // The caller should not open the room.
        return false
    }

    /**
     * The live or finished session for a room, or null.
     */
    fun sessione(id: String): Sessione? = sessioni[id]

    /**
     * Returns the live session when there is one; a finished session is replaced by a new one.
     */
    fun entra(ctx: android.content.Context, s: Stanza): Sessione {
        sessioni[s.id]?.takeIf { !it.finita }?.let { return it }
        // The application context, so the session does not keep an Activity alive.
        val nuova = Sessione(ctx.applicationContext, s)
        sessioni[s.id] = nuova
        // Starts gira on its own thread.
        nuova.parti()
        // Called after the session is registered, so servizio counts it as live.
        servizio(ctx)
        return nuova
    }

    /** Avvia il servizio in primo piano se c'è una sessione viva, altrimenti lo ferma. */
    fun servizio(ctx: android.content.Context) {
        // The application context outlives any screen.
        val c = ctx.applicationContext
        // Live means not finished.
        val viva = sessioni.values.any { !it.finita }
        runCatching {
            // Starts the foreground service when some session is live, otherwise stops it; errors
            // are only logged.
            if (viva) c.startForegroundService(Intent(c, ServizioStanze::class.java))
            else c.stopService(Intent(c, ServizioStanze::class.java))
        }.onFailure { Log.w(TAG, "servizio delle stanze", it) }
    }

    /** Chiude tutte le sessioni e cancella pagine e stanze salvate. */
    fun svuota(ctx: android.content.Context) {
        // Every session leaves and tells the server if it had joined.
        sessioni.values.forEach { it.esci() }
        sessioni.clear()
        runCatching {
            // Deletes the whole pages folder.
            File(ctx.filesDir, "stanze_pagine").deleteRecursively()
        }
        // Also clears "attive"; with no rooms left, attive then returns false.
        ctx.getSharedPreferences(PREF, 0).edit().clear().apply()
    }

    /**
     * One shared SecureRandom for secrets, nonces, keys, circuit labels and display names.
     */
    private val caso = SecureRandom()

    /**
     * 8 × 1024 × 1024 − 64 = 8,388,544 bytes of plaintext.
     */
    const val FILE_MAX = 8L * 1024 * 1024 - 64

    /** Durate selezionabili, in secondi, con la loro etichetta. */
    val DURATE = listOf(60 to "1 minuto", 300 to "5 minuti", 3600 to "1 ora",
        6 * 3600 to "6 ore", 24 * 3600 to "1 giorno")
}
