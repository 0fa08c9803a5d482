/*
 * Connects an AI assistant to a home-automation site reached through its "/wp-json" REST API,
 * acting as a Home Assistant tool. Per-AI connection settings are stored as a JSON secret. A model
 * tool call runs through esegui, then conRinnovo, then chiama and chiamaUnaVolta, POSTing to a
 * route that rotta finds in the site's REST index. chiama tries the home address before the
 * outside one, unless the other answered recently. A 401 triggers one credential renewal and
 * retry, and most failures come back as strings starting with "errore:" rather than exceptions.
 */
package eu.taldevo.froway

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

object Casa {

    /**
     * Tool name, shared by the tool definition and the instructions text so the model calls the
     * same name it was told about.
     */
    const val STRUMENTO = "casa_home_assistant"

    /**
     * Fallback route name, used only when discovery in rotta finds nothing.
     */
    private const val ROTTA = "manage-casahomeassistant-domoticandashboard-videocam"
    private const val RINNOVO = "manage-credentials-rotation-refresh-token"

    /**
     * Returns the Italian message for the first unacceptable address, or null when both pass; a
     * blank address is never rejected here.
     */
    fun indirizziBuoni(i: Impianto): String? = when {
        i.inCasa.isNotBlank() && !ModelliAi.indirizzoBuono(i.inCasa) ->
            "L'indirizzo di casa deve essere della rete locale (http://192.168…) oppure in https."
        i.daFuori.isNotBlank() && !i.daFuori.startsWith("https://", true) ->
            "L'indirizzo da fuori deve cominciare con https://"
        else -> null
    }

    private fun radice(base: String): String {
        val b = base.trim()
        return if ("/wp-json" in b) b else b + "/wp-json"
    }

    // The address that last answered (within five minutes) is tried first.
    private fun indirizzi(i: Impianto): List<Pair<String, Int>> {
        // Home addresses get a 2500 ms connect timeout and outside addresses 15000 ms, so an
        // unreachable local network fails fast.
        val base = listOfNotNull(
            i.inCasa.takeIf { it.isNotBlank() }?.let { it to 2500 },
            i.daFuori.takeIf { it.isNotBlank() }?.let { it to 15000 },
        )
        val ricordato = ultimoBuono[chiaveRotta(i)]
        val ricordatoFresco = ricordato?.takeIf { System.currentTimeMillis() - it.second < 5 * 60 * 1000 }?.first
        // sortedBy is stable and false sorts before true, so only the remembered address moves
        // first while the rest keep home-then-outside order; e.g. outside remembered 2 minutes ago
        // gives [outside, home], after 6 minutes [home, outside].
        return base.sortedBy { it.first != ricordatoFresco }
    }

    /**
     * Maps an address pair to the base that last returned a response and the time it did;
     * concurrent because calls may come from several threads.
     */
    private val ultimoBuono = ConcurrentHashMap<String, Pair<String, Long>>()
    /**
     * Both addresses are in the key, so editing either one forgets the remembered address and the
     * discovered route.
     */
    private fun chiaveRotta(i: Impianto) = "${i.inCasa}|${i.daFuori}"

    /**
     * Performs one request against one base; 401 throws Rifiutata so callers can renew, other HTTP
     * failures become "errore:" strings, and connection exceptions propagate to chiama.
     */
    private fun chiamaUnaVolta(
        i: Impianto,
        base: String,
        timeoutConnessione: Int,
        schedaIgnorata: String,
        metodo: String,
        corpo: JSONObject?,
    ): String {
        val url = URL(radice(base) + schedaIgnorata)
        val c = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = metodo
            connectTimeout = timeoutConnessione
            // Read timeout is 90 s for every address, independent of the per-address connect
            // timeout.
            readTimeout = 90_000
            setRequestProperty("Authorization", "Bearer ${i.token}")
            setRequestProperty("X-User-Code", i.codice)
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", ModelliAi.UA)
            if (corpo != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
        }
        val codice: Int
        val testo: String
        try {
            // The body must be written before responseCode is read, since reading the code sends
            // the request.
            if (corpo != null) c.outputStream.use { it.write(corpo.toString().toByteArray()) }
            codice = c.responseCode
            // errorStream can be null, in which case the text is empty.
            testo = (if (codice in 200..299) c.inputStream else c.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
        } finally {
            // Disconnects even when writing or reading throws.
            c.disconnect()
        }
        if (codice == 401) throw Rifiutata()
        if (codice == 403) {
            // The message comes from "messaggio", then "error"; a non-JSON body gives the default
            // sentence.
            val msg = runCatching { JSONObject(testo).let { it.optString("messaggio").ifBlank { it.optString("error") } } }
                .getOrElse { "la casa nega questa operazione" }
            return "errore: $msg"
        }
        if (codice !in 200..299) {
            val msg = runCatching {
                JSONObject(testo).let { it.optString("messaggio").ifBlank { it.optString("message") }.ifBlank { it.optString("error") } }
            }.getOrDefault(testo)
            return "errore: la casa ha risposto HTTP $codice. ${msg.take(300)}"
        }
        // A successful but empty reply is still reported as an error.
        return testo.ifBlank { "errore: la casa ha risposto senza dire niente" }
    }

    /**
     * Discovered route per address pair; only successful lookups are stored, so a failed discovery
     * is retried on the next call.
     */
    private val rotteTrovate = ConcurrentHashMap<String, String>()

    // Looks up the Home Assistant route among those the site publishes, preferring domotic/entity ones.
    private fun rotta(i: Impianto): String {
        val k = chiaveRotta(i)
        rotteTrovate[k]?.let { return it }
        val trovata = runCatching {
            // Empty path fetches the REST index itself, through chiama so address fallback
            // applies.
            val documentazione = JSONObject(chiama(i, "", "GET", null))
            val rotte = documentazione.optJSONObject("routes") ?: JSONObject()
            // Only the last path segment is kept; routes containing "(" are regex patterns and are
            // dropped, and ties keep the index's order.
            val nomi = rotte.keys().asSequence()
                .map { it.substringAfterLast('/') }
                .filter { "homeassistant" in it.lowercase() && "(" !in it }
            nomi.sortedBy { if ("domotic" in it.lowercase() || "entit" in it.lowercase()) 0 else 1 }.firstOrNull()
        }.getOrNull()
        if (trovata != null) return trovata.also { rotteTrovate[k] = it }
        return ROTTA
    }

    private fun chiama(
        i: Impianto, scheda: String, metodo: String, corpo: JSONObject?,
    ): String {
        var ultimoErrore: Exception? = null
        val alternative = indirizzi(i)
        for ((indice, candidato) in alternative.withIndex()) {
            val (base, timeout) = candidato
            try {
                val risposta = chiamaUnaVolta(i, base, timeout, scheda, metodo, corpo)
                // A 404 or 5xx moves on to the next address, unless this is the last one.
                val alzaAlPiuLento = indice < alternative.size - 1 &&
                    Regex("""^errore: la casa ha risposto HTTP (404|5[0-9][0-9])""").containsMatchIn(risposta)
                // Skipped replies keep an 80-character summary for the final exception; on the
                // last address the same reply is returned as a string instead.
                if (alzaAlPiuLento) { ultimoErrore = RuntimeException(risposta.removePrefix("errore: ").take(80)); continue }
                // Any non-skipped reply counts as an answer, including 400 or 403 error strings.
                ultimoBuono[chiaveRotta(i)] = base to System.currentTimeMillis()
                return risposta
            } catch (r: Rifiutata) {
                throw r
            } catch (e: Exception) {
                ultimoErrore = e
            }
        }
        // E.g. a final timeout gives "La casa non risponde (Read timed out)."; with no addresses
        // the message has no reason.
        val perche = ultimoErrore?.message?.let { " ($it)" } ?: ""
        throw RuntimeException("La casa non risponde$perche.")
    }

    /**
     * Tries two renewal actions in order; the first returning a non-blank "valore" wins, its code
     * is saved, and the rotation key is replaced by the returned "chiave" if any. A 401 or error
     * here is caught and the next action is tried; null means no key or both failed.
     */
    private fun rimettiInPari(ctx: Context, ai: String, i: Impianto): Impianto? {
        if (i.rinnovo.isBlank()) return null
        for (azione in listOf("riprendi-credenziale", "chiedi-rotazione")) {
            val r = runCatching {
                val corpo = JSONObject().put("action", azione).put("genere", "user_code").put("chiave", i.rinnovo)
                    .also { if (i.utente > 0) it.put("utente", i.utente) }
                JSONObject(chiama(i, "/v1/$RINNOVO", "POST", corpo))
            }.getOrNull() ?: continue
            val nuovoCodice = r.optString("valore")
            if (nuovoCodice.isBlank()) continue
            val ancoraLa = r.optString("chiave").ifBlank { i.rinnovo }
            return i.copy(codice = nuovoCodice, rinnovo = ancoraLa).also { salva(ctx, ai, it) }
        }
        return null
    }

    /**
     * Retries exactly once with renewed credentials; a second refusal becomes an error string and
     * no further renewal is attempted.
     */
    private fun conRinnovo(ctx: Context, ai: String, i: Impianto, fai: (Impianto) -> String): String = try {
        fai(i)
    } catch (r: Rifiutata) {
        val nuovo = rimettiInPari(ctx, ai, i)
            ?: return "errore: la casa ha rifiutato le credenziali. " +
                "Il codice utente cambia ogni giorno: rimettilo nelle impostazioni di questa AI, " +
                "oppure aggiungi la chiave di rinnovo e ci pensa l'app."
        try { fai(nuovo) } catch (r2: Rifiutata) { "errore: la casa ha rifiutato anche le credenziali rinnovate." }
    }

    /**
     * Tests the connection and returns a sentence for the user; errors are returned capitalized
     * without the "errore:" prefix.
     */
    fun collauda(ctx: Context, ai: String, i: Impianto): String {
        return runCatching {
            val identita = runCatching {
                // Uses the first address only, with a 6 s timeout and no fallback; the site name
                // is optional and any failure leaves it blank.
                val base = indirizzi(i).first().first.trim().substringBefore("/wp-json") + "/wp-json"
                JSONObject(chiamaUnaVolta(i, base, 6000, "", "GET", null)).optString("name")
            }.getOrDefault("")
            val risposta = conRinnovo(ctx, ai, i) { imp ->
                chiama(imp, "/v1/" + rotta(imp), "POST", JSONObject().put("action", "documentazione").put("user_code", imp.codice))
            }
            if (risposta.startsWith("errore:"))
                return risposta.removePrefix("errore:").trim().replaceFirstChar { it.uppercase() }
            // Rereads the stored settings because conRinnovo may have saved a renewed code that
            // copying i would overwrite.
            if (identita.isNotBlank()) salva(ctx, ai, (di(ctx, ai) ?: i).copy(nome = identita))
            val chi = identita.takeIf { it.isNotBlank() }?.let { " a «" + it + "»" } ?: ""
            "Collegata$chi: la casa risponde."
        }.getOrElse { it.message ?: "La casa non risponde." }
    }

    /**
     * Tool definition in JSON Schema form; only action is required and extra properties are
     * allowed, so any parameter reaches the site unchanged.
     */
    fun attrezzo(): JSONObject = JSONObject()
        .put("name", STRUMENTO)
        .put(
            "description",
            "La casa (Home Assistant). action: search (query) cerca le entita' per nome; " +
                "control-entity (domain, service, entity_id, payload) le comanda; get-entities, " +
                "get-scene, get-script, get-automation, get-camera-list, get-camera-screen " +
                "(entity_id), get-history, get-logbook; send-command-to-assistant (text); " +
                "documentazione o documentazione_<azione> per sapere i parametri.",
        )
        .put(
            "inputSchema",
            JSONObject()
                .put("type", "object")
                .put("properties", JSONObject()
                    .put("action", JSONObject().put("type", "string").put("description", "cosa fare: search, control-entity, get-entities, documentazione\u2026"))
                    .put("query", JSONObject().put("type", "string").put("description", "search: il nome da cercare"))
                    .put("domain", JSONObject().put("type", "string").put("description", "control-entity: light, switch, climate, cover\u2026"))
                    .put("service", JSONObject().put("type", "string").put("description", "control-entity: turn_on, turn_off, toggle\u2026"))
                    .put("entity_id", JSONObject().put("type", "string").put("description", "l'identificativo ESATTO letto da una ricerca"))
                    .put("payload", JSONObject().put("type", "object").put("description", "control-entity: dati in piu' (temperatura, luminosita'\u2026)"))
                    .put("text", JSONObject().put("type", "string").put("description", "send-command-to-assistant: la frase")))
                .put("required", JSONArray().put("action"))
                .put("additionalProperties", true),
        )

    fun esegui(ctx: Context, ai: String, argomenti: JSONObject): String {
        // Credentials are never taken from the model's arguments.
        fun senzaChiavi(j: JSONObject): JSONObject {
            // Removes these keys only at the top level.
            for (k in listOf("user_code", "token", "api_key", "apikey", "bearer", "access_token")) j.remove(k)
            return j
        }
        val i = di(ctx, ai)?.takeIf { it.pronto } ?: return "errore: la casa non è collegata a questa AI"
        // Works on a copy so the caller's arguments are not modified.
        val pulito = senzaChiavi(JSONObject(argomenti.toString()))
        return runCatching {
            conRinnovo(ctx, ai, i) { imp ->
                chiama(imp, "/v1/" + rotta(imp), "POST",
                    JSONObject(pulito.toString()).put("user_code", imp.codice))
            }
        }.getOrElse { e ->
            Log.w("", "la casa non ha risposto", e)
            "errore: ${e.message ?: "la casa non risponde"}"
        }
    }

    /**
     * System prompt text for the model; a blank name is replaced with a generic phrase.
     */
    fun istruzioni(nome: String): String = """
        Ti occupi di ${nome.ifBlank { "questa casa" }}, e di questa casa soltanto. Parli con il suo impianto domotico con lo strumento $STRUMENTO. Se ti viene chiesto di qualcosa che sta altrove, dillo: non hai modo di raggiungerlo da qui.

        PRIMA DI AGIRE, CERCA. Le entita' della casa sono centinaia e i loro identificativi sono lunghi e a volte scritti con un refuso: non indovinarli mai. Cerca per nome (action=search), guarda cosa torna, e usa l'entity_id ESATTO che hai letto. Accendere il dispositivo sbagliato e' peggio che non accenderlo.

        COME SI COMANDA. action=control-entity vuole `domain`, `service` e di norma `entity_id`. Il dominio e' il prefisso dell'entita': un condizionatore e' `climate`, una presa o una lampada comandata da un interruttore e' `switch`, una luce vera e' `light`. Per accendere `service: turn_on`, per spegnere `turn_off`.

        NON DIRE DI AVER FATTO UNA COSA CHE NON HAI FATTO. Se lo strumento risponde con un errore, l'azione NON e' avvenuta: dillo, o riprova con gli argomenti giusti. Chi ti ascolta ci crede e non va a controllare.

        LE SCHEDE SI CHIEDONO, NON SI INDOVINANO. `action=documentazione` per l'intero strumento, `action=documentazione_` seguito dal nome per una singola operazione. E se una chiamata fallisce, la risposta dice gia' cosa manca: leggila, non ritentare a caso.

        Rispondi corto, come si parla a voce.
    """.trimIndent()

    data class Impianto(
        val inCasa: String = "",
        val daFuori: String = "",
        val token: String = "",
        val codice: String = "",
        val rinnovo: String = "",
        val utente: Int = 0,
        val nome: String = "",
    ) {
        // Ready needs one address, the token and the user code; the renewal key is optional.
        val pronto get() = (inCasa.isNotBlank() || daFuori.isNotBlank()) && token.isNotBlank() && codice.isNotBlank()

        fun json(): JSONObject = JSONObject()
            .put("in_casa", inCasa).put("da_fuori", daFuori)
            .put("token", token).put("codice", codice).put("rinnovo", rinnovo)
            .put("utente", utente).put("nome", nome)

        companion object {
            // Missing keys read as empty strings or 0, matching the defaults; keys must stay in
            // step with json().
            fun da(j: JSONObject) = Impianto(
                inCasa = j.optString("in_casa"), daFuori = j.optString("da_fuori"),
                token = j.optString("token"), codice = j.optString("codice"),
                rinnovo = j.optString("rinnovo"),
                utente = j.optInt("utente"), nome = j.optString("nome"),
            )
        }
    }

    fun di(ctx: Context, ai: String): Impianto? {
        // Settings live under "casa|" plus the AI id without PREFISSO; missing or unparsable data
        // gives null.
        val s = Assistenti.segreto(ctx, "casa|${ai.removePrefix(Assistenti.PREFISSO)}").takeIf { it.isNotBlank() } ?: return null
        return runCatching { Impianto.da(JSONObject(s)) }.getOrNull()
    }

    fun salva(ctx: Context, ai: String, impianto: Impianto?) {
        // A null settings object stores an empty string, which di treats as absent.
        Assistenti.salvaSegreto(ctx, "casa|${ai.removePrefix(Assistenti.PREFISSO)}", impianto?.json()?.toString() ?: "")
    }

    /**
     * Internal signal for HTTP 401, caught by conRinnovo to trigger renewal.
     */
    private class Rifiutata : RuntimeException("credenziali rifiutate")
}
