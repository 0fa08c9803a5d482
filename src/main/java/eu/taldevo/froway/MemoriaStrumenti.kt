/*
 * Keeps a per-chat log of tool calls in SharedPreferences, with successes and failures in separate
 * JSON arrays, and turns past cases whose phrase resembles a new request into a block of text.
 * registra classifies the raw outcome with riuscito, appends the case to the matching array and
 * trims it to MAX. lista reads an array back. esempi merges both lists, ranks them through parole,
 * somiglianza and scegli, and formats the result with testo. registra and togli each read, modify
 * and rewrite a whole array, and both are @Synchronized on the object.
 */
package eu.taldevo.froway

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Memoria degli strumenti, per chat: i casi riusciti e quelli falliti
 * sono salvati in chiavi separate.
 */
object MemoriaStrumenti {

    private const val PREF = "froway_memoria_strumenti"
    /**
     * The cap applies to each key separately, so one chat can hold up to MAX successes and MAX
     * failures.
     */
    const val MAX = 150

    data class Caso(
        val frase: String,
        val strumento: String,
        val argomenti: String,
        val esito: String,
        val quando: Long,
        val riuscito: Boolean,
    ) {
        /**
         * riuscito is not written to JSON; da gets it back from the key the array was read from.
         */
        fun json(): JSONObject = JSONObject()
            .put("f", frase).put("s", strumento)
            .put("a", argomenti).put("e", esito)
            .put("t", quando)

        companion object {
            fun da(j: JSONObject, riuscito: Boolean) = Caso(
                j.optString("f"), j.optString("s"), j.optString("a"),
                j.optString("e"), j.optLong("t"), riuscito,
            )
        }
    }

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * Example: chat "x" uses "ok|x" for successes and "ko|x" for failures.
     */
    private fun chiave(chat: String, riuscito: Boolean) =
        (if (riuscito) "ok|" else "ko|") + chat

    fun lista(ctx: Context, chat: String, riusciti: Boolean): List<Caso> {
        // Stored text that does not parse gives an empty list instead of an exception, and
        // mapNotNull skips array entries that are not objects.
        val arr = runCatching {
            JSONArray(prefs(ctx).getString(chiave(chat, riusciti), "[]"))
        }.getOrDefault(JSONArray())
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { Caso.da(it, riusciti) }
        }
    }

    /** Classifica un esito grezzo di strumento: riuscito o fallito. */
    fun riuscito(esito: String): Boolean {
        val t = esito.trimStart()
        // Formati di fallimento noti.
        if (t.startsWith("errore", true)) return false
        if (t.startsWith("error", true)) return false
        // This pattern matches anywhere in the text, e.g. {"data":1,"ok": false}, while the next
        // one only matches an object whose first key is "error".
        if (Regex("\"(ok|success)\"\\s*:\\s*false").containsMatchIn(t)) return false
        if (Regex("^\\{\\s*\"error\"").containsMatchIn(t)) return false
        // Any text that matches none of these patterns counts as a success, including an empty
        // one.
        return true
    }

    @Synchronized
    fun registra(
        ctx: Context, chat: String, frase: String,
        strumento: String, argomenti: String, esito: String,
    ) {
        // A call with a blank chat or tool name records nothing.
        if (chat.isBlank() || strumento.isBlank()) return
        val caso = Caso(
            frase = frase.trim().take(500),
            strumento = strumento,
            argomenti = argomenti.take(400),
            esito = esito.trim().take(500),
            quando = System.currentTimeMillis(),
            riuscito = riuscito(esito),
        )
        // takeLast keeps the newest entries. With 150 already stored, adding one drops the oldest.
        val dentro = (lista(ctx, chat, caso.riuscito) + caso).takeLast(MAX)
        val arr = JSONArray()
        dentro.forEach { arr.put(it.json()) }
        // apply persists in the background, but the in-memory preferences are updated at once, so
        // a following lista already sees the new case.
        prefs(ctx).edit().putString(chiave(chat, caso.riuscito), arr.toString()).apply()
    }

    fun svuota(ctx: Context, chat: String, riusciti: Boolean) {
        prefs(ctx).edit().remove(chiave(chat, riusciti)).apply()
    }

    /** Rimuove un caso specifico (quello identificato da timestamp). */
    @Synchronized
    fun togli(ctx: Context, chat: String, riusciti: Boolean, quando: Long) {
        // Every case with this timestamp is removed, so two cases recorded in the same millisecond
        // go together.
        val dentro = lista(ctx, chat, riusciti).filter { it.quando != quando }
        val arr = JSONArray()
        dentro.forEach { arr.put(it.json()) }
        prefs(ctx).edit().putString(chiave(chat, riusciti), arr.toString()).apply()
    }

    private val VUOTE = setOf(
        "il", "lo", "la", "i", "gli", "le", "un", "uno", "una",
        "di", "del", "della", "dei", "delle", "degli",
        "da", "dal", "dalla", "in", "nel", "nella",
        "su", "sul", "sulla", "per", "con", "tra", "fra",
        "che", "chi", "cosa", "come", "dove", "quando",
        "quale", "quali", "e", "ed", "o", "ma", "se",
        "non", "si", "mi", "ti", "ci", "vi", "me", "te",
        "noi", "voi", "lui", "lei", "loro", "questo",
        "questa", "quello", "quella", "sono", "sei", "ho",
        "hai", "ha", "abbiamo", "avete", "hanno",
        "fare", "fai", "fa", "puoi", "può", "puo",
        "per favore", "favore", "grazie", "ciao", "anche",
        "ancora", "poi", "adesso", "ora", "tutto", "tutti",
        "mio", "mia", "tuo", "tua", "suo", "sua",
        "the", "a", "an", "of", "to", "and", "or",
        "is", "are", "please", "me", "my", "you", "your",
    )

    /** Tokenizzazione semplice: parole 3+ caratteri, niente stopword.
        Lo stemming grezzo riduce le forme verbali/sostantive senza libreria. */
    internal fun parole(testo: String): Set<String> =
        testo.lowercase()
            .split(Regex("[^\\p{L}\\p{N}]+"))
            .filter { it.length > 2 && it !in VUOTE }
            .map { if (it.length > 5) it.dropLast(2) else if (it.length > 4) it.dropLast(1) else it }
            .toSet()

    /** Similarita' Jaccard [0,1]: intersezione / unione. */
    internal fun somiglianza(a: Set<String>, b: Set<String>): Double {
        if (a.isEmpty() || b.isEmpty()) return 0.0
        val inizio = a.intersect(b).size
        // The denominator is the size of the union. Example: {tren, orari} and {tren, prenota}
        // share 1 of 3 distinct words, giving 0.33.
        return inizio.toDouble() / (a.size + b.size - inizio)
    }

    internal fun scegli(
        casi: List<Caso>, domanda: String, quanti: Int = 6, soglia: Double = 0.12,
    ): List<Caso> {
        val q = parole(domanda)
        // Each case is scored against the question and kept if it reaches soglia. Cases are sorted
        // by score, then newest first. Duplicates of phrase, tool and outcome are then collapsed,
        // keeping the best and newest copy, and at most quanti are returned. With the default
        // 0.12, a 4-word question that shares one word with a 4-word phrase scores 1/7 ≈ 0.14 and
        // passes.
        return casi
            .map { c -> c to somiglianza(q, parole(c.frase)) }
            .filter { it.second >= soglia }
            .sortedWith(
                compareByDescending<Pair<Caso, Double>> { it.second }
                    .thenByDescending { it.first.quando }
            )
            .distinctBy { "${it.first.frase}|${it.first.strumento}|${it.first.riuscito}" }
            .take(quanti)
            .map { it.first }
    }

    internal fun testo(scelti: List<Caso>): String {
        // An empty selection yields an empty string rather than a header with no cases.
        if (scelti.isEmpty()) return ""
        // Successes are always printed before failures, whatever their scores, and each group
        // keeps the order from scegli.
        val oki = scelti.filter { it.riuscito }
        val ko = scelti.filter { !it.riuscito }
        val sb = StringBuilder()
        sb.append("ESPERIENZA DI QUESTA CHAT CON GLI STRUMENTI (casi passati simili alla richiesta di adesso):")
        if (oki.isNotEmpty()) {
            sb.append("\nRiusciti, da ripetere quando la richiesta e' la stessa:")
            oki.forEach { c ->
                sb.append("\n- «${c.frase.take(200)}» → ${c.strumento} ${c.argomenti.take(200)} → ${c.esito.take(160)}")
            }
        }
        if (ko.isNotEmpty()) {
            sb.append("\nFalliti, da NON ripetere uguali (cambia strumento o argomenti, o di' che non si puo'):")
            ko.forEach { c ->
                sb.append("\n- «${c.frase.take(200)}» → ${c.strumento} ${c.argomenti.take(200)} → ${c.esito.take(160)}")
            }
        }
        sb.append("\nSono esempi, non ordini: valgono solo se la richiesta di adesso e' davvero la stessa.")
        return sb.toString()
    }

    /** Il testo con i casi di questa chat simili alla domanda di adesso
     *  (Jaccard stemmizzato, cap 6). */
    fun esempi(ctx: Context, chat: String, domanda: String): String {
        // Both lists are read fresh on each call and ranked together, so the quanti limit of 6
        // covers successes and failures combined.
        val riusciti = lista(ctx, chat, true)
        val falliti = lista(ctx, chat, false)
        return testo(scegli(riusciti + falliti, domanda))
    }
}
