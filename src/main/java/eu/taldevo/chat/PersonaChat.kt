/*
 * Keeps a contact list and one message history per contact as JSON array strings in a single
 * private SharedPreferences file, plus a stored token and a folder for media files. Every read
 * goes through leggi and every write through scrivi, so each change reads the whole array, edits
 * it in memory and rewrites the whole key. The message mutators are @Synchronized on the object so
 * that read-modify-write cycles on a history do not interleave. Persona and Messaggio convert to
 * and from JSONObject field by field, and fields missing on reading get defaults.
 */
package eu.taldevo.chat

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Archivio delle chat. Due livelli su un unico SharedPreferences:
 *
 *   "persone"        → l'elenco dei tuoi contatti
 *   "msg|<personaId>" → la cronologia di quella persona
 */
object PersonaChat {

    private const val PREF = "soway_persona_chat"
    private const val K_PERSONE = "persone"
    private const val K_TOKEN = "token_mio"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * A missing key reads as "[]". Malformed JSON or a non-array value is caught and also gives an
     * empty array, so a corrupt history reads as empty and the next write replaces it.
     */
    private fun leggi(ctx: Context, chiave: String): JSONArray = try {
        JSONArray(prefs(ctx).getString(chiave, "[]"))
    } catch (_: Throwable) {
        JSONArray()
    }

    /**
     * apply() updates the in-memory preferences at once and persists to disk in the background, so
     * a leggi right after it already sees the new array.
     */
    private fun scrivi(ctx: Context, chiave: String, a: JSONArray) {
        prefs(ctx).edit().putString(chiave, a.toString()).apply()
    }

    // ── I contatti ───────────────────────────────────────────────────────────

    data class Persona(
        val id: String,
        val nome: String,
        val sito: String,
        val suoWpUserId: Int,
        val odooBase: String,
        val deviceId: String,
        val chiavePubblica: String,
        val impronta: String,
    ) {
        /**
         * Every field is written, so the result round-trips through da.
         */
        fun json(): JSONObject = JSONObject()
            .put("id", id).put("nome", nome).put("sito", sito)
            .put("suoWpUserId", suoWpUserId).put("odooBase", odooBase)
            .put("deviceId", deviceId).put("chiavePubblica", chiavePubblica)
            .put("impronta", impronta)

        companion object {
            // getString makes "id" mandatory and throws when it is absent, which persone turns
            // into a skipped entry. The other fields fall back to "" or 0.
            fun da(j: JSONObject) = Persona(
                j.getString("id"), j.optString("nome"), j.optString("sito"),
                j.optInt("suoWpUserId"), j.optString("odooBase"), j.optString("deviceId"),
                j.optString("chiavePubblica"), j.optString("impronta"),
            )
        }
    }

    // ── I messaggi ───────────────────────────────────────────────────────────

    /** Un messaggio della cronologia. */
    data class Messaggio(
        val id: Long,
        val quando: Long,
        val daMe: Boolean,
        val testo: String,
        val tipo: String = "testo",
        val percorso: String = "",
        val mime: String = "",
        val bustaId: Int = 0,
        val consegnato: Boolean = false,
        val rif: String = "",
        val rispostaA: String = "",
        val citazione: String = "",
        val reazioneMia: String = "",
        val reazioneSua: String = "",
        val letto: Boolean = false,
        val eliminato: Boolean = false,
        val importante: Boolean = false,
        val inoltrato: Boolean = false,
        val tentato: Long = 0,
        val nome: String = "",
        val autore: String = "",
        val suDeposito: Boolean = false,
        val scadeIl: Long = 0,
        val unaVolta: Boolean = false,
        val aperto: Boolean = false,
    ) {
        fun json(): JSONObject = JSONObject()
            .put("id", id).put("quando", quando).put("daMe", daMe)
            .put("testo", testo).put("tipo", tipo).put("percorso", percorso)
            .put("mime", mime).put("bustaId", bustaId).put("consegnato", consegnato)
            .put("rif", rif)
            .put("rispostaA", rispostaA).put("citazione", citazione)
            .put("reazioneMia", reazioneMia).put("reazioneSua", reazioneSua)
            .put("letto", letto).put("eliminato", eliminato).put("importante", importante)
            .put("inoltrato", inoltrato).put("tentato", tentato).put("nome", nome)
            .put("autore", autore).put("suDeposito", suDeposito).put("scadeIl", scadeIl)
            .put("unaVolta", unaVolta).put("aperto", aperto)

        companion object {
            // Unlike Persona, every key is optional: a missing id or quando becomes 0, and a blank
            // or missing tipo becomes "testo".
            fun da(j: JSONObject) = Messaggio(
                j.optLong("id"), j.optLong("quando"), j.optBoolean("daMe"),
                j.optString("testo"), j.optString("tipo").ifBlank { "testo" },
                j.optString("percorso"), j.optString("mime"),
                j.optInt("bustaId"), j.optBoolean("consegnato"), j.optString("rif"),
                j.optString("rispostaA"), j.optString("citazione"),
                j.optString("reazioneMia"), j.optString("reazioneSua"),
                j.optBoolean("letto"), j.optBoolean("eliminato"),
                j.optBoolean("importante"), j.optBoolean("inoltrato"),
                j.optLong("tentato"), j.optString("nome"), j.optString("autore"),
                j.optBoolean("suDeposito"), j.optLong("scadeIl"),
                j.optBoolean("unaVolta"), j.optBoolean("aperto"),
            )
        }
    }

    /**
     * An element that is not an object, or that lacks an id, is dropped on its own instead of
     * emptying the whole list.
     */
    fun persone(ctx: Context): List<Persona> =
        leggi(ctx, K_PERSONE).let { a ->
            (0 until a.length()).mapNotNull {
                try { Persona.da(a.getJSONObject(it)) } catch (_: Throwable) { null }
            }
        }

    fun persona(ctx: Context, id: String): Persona? = persone(ctx).find { it.id == id }

    /**
     * The replaced entry moves to the end, so saving B into [A, B, C] stores [A, C, B].
     */
    fun salvaPersona(ctx: Context, pers: Persona) {
        // Una voce con lo stesso id viene sostituita, non duplicata.
        val tutti = persone(ctx).filterNot { it.id == pers.id } + pers
        val a = JSONArray(); tutti.forEach { a.put(it.json()) }
        scrivi(ctx, K_PERSONE, a)
    }

    /**
     * The message history is removed under its own "msg|" key in a second edit after the contact
     * list is rewritten.
     */
    fun eliminaPersona(ctx: Context, id: String) {
        val a = JSONArray()
        persone(ctx).filterNot { it.id == id }.forEach { a.put(it.json()) }
        scrivi(ctx, K_PERSONE, a)
        prefs(ctx).edit().remove("msg|$id").apply()
    }

    /**
     * sortedBy is stable, so messages with the same quando keep their stored order.
     */
    fun messaggi(ctx: Context, personaId: String): List<Messaggio> =
        leggi(ctx, "msg|$personaId").let { a ->
            (0 until a.length()).mapNotNull {
                try { Messaggio.da(a.getJSONObject(it)) } catch (_: Throwable) { null }
            }
        }.sortedBy { it.quando }

    /**
     * Unione in memoria, poi un solo salvataggio. Sincronizzato perché due aggiornamenti
     * concorrenti della stessa cronologia non si sovrascrivano a vicenda.
     */
    @Synchronized
    fun aggiungiMessaggi(ctx: Context, personaId: String, nuovi: List<Messaggio>) {
        // No deduplication by id takes place, so passing a message that is already stored keeps
        // both copies.
        val tutti = (messaggi(ctx, personaId) + nuovi).sortedBy { it.quando }
        val a = JSONArray(); tutti.forEach { a.put(it.json()) }
        scrivi(ctx, "msg|$personaId", a)
    }

    @Synchronized
    fun aggiungiMessaggio(ctx: Context, personaId: String, m: Messaggio) {
        // The new entry is appended unsorted and without parsing the existing entries. Order is
        // restored only when messaggi sorts on read.
        val a = leggi(ctx, "msg|$personaId")
        a.put(m.json())
        scrivi(ctx, "msg|$personaId", a)
    }

    /**
     * Rilegge la cronologia, la fa passare per [cambia] (null = rimuovi il messaggio) e
     * salva SOLO se qualcosa è cambiato.
     */
    @Synchronized
    fun cambia(ctx: Context, personaId: String, cambia: (Messaggio) -> Messaggio?): Boolean {
        val vecchi = messaggi(ctx, personaId)
        // Equality is data-class equality, element by element, on the sorted list. If the lambda
        // returns every message unchanged, nothing is written and false is returned. If it returns
        // null for one message out of five, four remain, the lists differ, and the history is
        // saved.
        val nuovi = vecchi.mapNotNull { cambia(it) }
        if (nuovi == vecchi) return false
        val a = JSONArray(); nuovi.forEach { a.put(it.json()) }
        scrivi(ctx, "msg|$personaId", a)
        return true
    }

    fun nonLetti(ctx: Context, personaId: String): List<Messaggio> =
        messaggi(ctx, personaId).filter { !it.daMe && !it.letto && !it.eliminato }

    // ── Consegna ─────────────────────────────────────────────────────────────

    /** Segna come consegnati i miei messaggi le cui buste sono in [idsBusta]. */
    @Synchronized
    fun segnaConsegnati(ctx: Context, personaId: String, idsBusta: Set<Int>) {
        // Returns early without touching storage for an empty set. Otherwise the history is
        // rewritten even when no message matched.
        if (idsBusta.isEmpty()) return
        val aggiornati = messaggi(ctx, personaId).map {
            if (it.daMe && it.bustaId in idsBusta && !it.consegnato) it.copy(consegnato = true) else it
        }
        val a = JSONArray(); aggiornati.forEach { a.put(it.json()) }
        scrivi(ctx, "msg|$personaId", a)
    }

    /**
     * A bustaId of 0, the default, means no envelope was assigned, so such messages are never
     * pending.
     */
    fun inAttesaDiConsegna(ctx: Context, personaId: String): List<Messaggio> =
        messaggi(ctx, personaId).filter { it.daMe && it.bustaId > 0 && !it.consegnato && !it.eliminato }

    // ── Allegati ─────────────────────────────────────────────────────────────

    fun cartellaMedia(ctx: Context): File =
        File(ctx.filesDir, "chat_media").also { it.mkdirs() }

    /**
     * Returns null until salvaToken has stored a value. The token sits in the same preferences
     * file as the chats.
     */
    fun token(ctx: Context): String? = prefs(ctx).getString(K_TOKEN, null)
    fun salvaToken(ctx: Context, t: String) { prefs(ctx).edit().putString(K_TOKEN, t).apply() }
}
