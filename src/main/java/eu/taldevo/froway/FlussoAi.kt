package eu.taldevo.froway

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Conversazione con un modello in streaming: i pezzi del testo escono man
 * mano che arrivano e la richiesta si può fermare a metà.
 */
object FlussoAi {

    /** Dove versare il ragionamento del modello (reasoning_content o
     *  reasoning, e il testo tra le linguette <think>). Se sul thread non
     *  c'è niente, il ragionamento si scarta. */
    val pensiero = ThreadLocal<StringBuilder>()

    /** Quel che torna da un giro: il messaggio dell'assistente, con le
     *  eventuali tool_calls. */
    class Esito(val messaggio: JSONObject)

    /** Il fornitore non ha mandato nessun pezzo in streaming. */
    class SenzaFlusso(messaggio: String) : RuntimeException(messaggio)

    /**
     * Chiede e ascolta. "pezzo" riceve ogni pezzo di testo utile;
     * "annullato" è controllato a ogni riga letta e, se vero, interrompe
     * con Assistenti.Annullata.
     */
    fun chiedi(
        endpoint: String,
        chiave: String,
        modello: String,
        messaggi: JSONArray,
        attrezzi: JSONArray,
        scelta: String = "auto",
        annullato: () -> Boolean = { false },
        pezzo: (String) -> Unit
    ): Esito {
        // Trimming the trailing slash makes "host/v1/" and "host/v1" both end in
        // "/v1/chat/completions".
        val c = (URL("${endpoint.trimEnd('/')}/chat/completions")
            .openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 15_000
            // The read timeout applies to each read, so the model may go silent for up to five
            // minutes between lines.
            readTimeout = 300_000
            setRequestProperty("Authorization", "Bearer $chiave")
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "text/event-stream")
            setRequestProperty("User-Agent", ModelliAi.UA)
        }
        val body = JSONObject()
            .put("model", modello)
            .put("messages", messaggi)
            .put("stream", true)
        // tool_choice is sent only together with a non-empty tools list.
        if (attrezzi.length() > 0) body.put("tools", attrezzi).put("tool_choice", scelta)

        // The body must be written before reading responseCode, which sends the request.
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        val stato = c.responseCode
        if (stato !in 200..299) {
            // errorStream can be null, and then the message is built from an empty body.
            val errore = c.errorStream?.let { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { r -> r.readText() } } ?: ""
            c.disconnect()
            throw RuntimeException(messaggioErrore(errore, stato))
        }
        val testo = StringBuilder()
        val chiamate = HashMap<Int, JSONObject>()
        var finito = false
        var ricevuto = false
        // Il testo tra <think> e </think> va nel pensiero, non nella
        // risposta. Apertura e chiusura possono cadere in pezzi diversi:
        // lo stato resta da un pezzo all'altro.
        var inPensiero = false
        val lettoreSse = c.inputStream.bufferedReader()
        lettoreSse.use { r ->
            while (true) {
                val riga = r.readLine() ?: break
                // Cancellation is checked only after a line arrives, so a stalled stream is
                // noticed at the next line or at the read timeout.
                if (annullato()) { c.disconnect(); throw Assistenti.Annullata() }
                // Blank lines, "event:" lines and SSE comments carry no delta.
                if (!riga.startsWith("data:")) continue
                val dati = riga.removePrefix("data:").trim()
                if (dati == "[DONE]") { finito = true; break }
                // A data line that is not valid JSON is skipped rather than ending the stream.
                val sfida = dati.runCatching { JSONObject(this) }.getOrNull() ?: continue
                val scelta0 = sfida.optJSONArray("choices")?.optJSONObject(0) ?: continue
                val delta = scelta0.optJSONObject("delta") ?: continue
                // Il ragionamento mandato a parte va dritto nel pensiero.
                (delta.testoDi("reasoning_content") ?: delta.testoDi("reasoning"))
                    ?.let { pensiero.get()?.append(it) }
                val boccone = delta.testoDi("content")
                if (boccone != null) {
                    val utile = StringBuilder()
                    var i = 0
                    while (i < boccone.length) {
                        if (!inPensiero) {
                            // This also matches longer tags such as "<thinking>", because only the
                            // prefix is searched.
                            val ap = boccone.indexOf("<think", i)
                            if (ap < 0) { utile.append(boccone.substring(i)); break }
                            utile.append(boccone, i, ap)
                            inPensiero = true
                            // With no '>' in this piece, the rest of the piece is dropped and
                            // inPensiero stays true, so the next piece goes to the thought.
                            val tag = boccone.indexOf('>', ap).takeIf { it >= 0 } ?: break
                            i = tag + 1
                        } else {
                            val ch = boccone.indexOf("</think", i)
                            if (ch < 0) { pensiero.get()?.append(boccone.substring(i)); break }
                            pensiero.get()?.append(boccone, i, ch)
                            // With no '>' after "</think", the rest of the piece is dropped and
                            // the state stays inside the thought.
                            val tag = boccone.indexOf('>', ch).takeIf { it >= 0 } ?: break
                            i = tag + 1; inPensiero = false
                        }
                    }
                    if (utile.isNotEmpty()) {
                        testo.append(utile)
                        pezzo(utile.toString())
                    }
                }
                delta.optJSONArray("tool_calls")?.let { raccogli(chiamate, it) }
                // Set for every delta, even an empty one, so a stream made only of empty deltas
                // still counts as received.
                ricevuto = true
            }
        }
        c.disconnect()
        if (!ricevuto) throw SenzaFlusso("Il fornitore non ha risposto a pezzi.")
        // A stream cut off before [DONE] is still accepted if it brought text or calls.
        if (!finito && testo.isEmpty() && chiamate.isEmpty())
            throw RuntimeException("La risposta si è interrotta senza dire niente.")
        // Se non sono arrivate chiamate nel loro canale, si cercano scritte
        // dentro il testo: si estraggono e il testo torna pulito.
        var risposta = testo.toString()
        // Calls written in the text are searched only when none came through their own channel.
        if (chiamate.isEmpty()) {
            val (pulito, trovate) = chiamateNelTesto(risposta)
            if (trovate.isNotEmpty()) {
                trovate.forEachIndexed { i, c -> chiamate[i] = c }
                risposta = pulito
            }
        }
        val messaggio = JSONObject().apply {
            put("role", "assistant")
            put("content", risposta)
            if (chiamate.isNotEmpty())
                // Sorting by index keeps the calls in stream order, because HashMap has no order.
                put("tool_calls", JSONArray(chiamate.toSortedMap().values.toList()))
        }
        return Esito(messaggio)
    }

    /** Le chiamate scritte dentro il testo: il testo ripulito e le
     *  chiamate trovate. */
    private fun chiamateNelTesto(testo: String): Pair<String, List<JSONObject>> {
        // Niente regex finché non serve.
        if (!testo.contains("tool_call", ignoreCase = true)
            && !testo.contains("[TOOL_CALLS]")
        ) return testo to emptyList()
        val lista = mutableListOf<JSONObject>()
        val schemi = listOf(
            // <|tool_call|> call: nome(argomenti) <|tool_call|>
            Regex("<\\|?tool_call\\|?>\\s*(?:call:)?\\s*([A-Za-z0-9_\\-]+)\\s*\\(([\\s\\S]*?)\\)\\s*<\\/?tool_call\\|?>",
                RegexOption.IGNORE_CASE),
            Regex("<tool_call>\\s*([\\s\\S]*?)\\s*</tool_call>", RegexOption.IGNORE_CASE),
            Regex("\\[TOOL_CALLS\\]\\s*([A-Za-z0-9_\\-]+)\\s*\\(([\\s\\S]*?)\\)")
        )
        for (schema in schemi) {
            for (m in schema.findAll(testo)) {
                // The name(arguments) form is used only when the arguments group is non-blank.
                // Otherwise group 1 is read as a JSON object with name and arguments.
                val (nome, args) = if (m.groupValues.size >= 3 && m.groupValues[2].isNotBlank())
                    m.groupValues[1] to m.groupValues[2]
                else {
                    // il gruppo è un JSON con name e arguments
                    val j = sistemaJson(m.groupValues[1]).runCatching { JSONObject(this) }.getOrNull()
                    (j?.optString("name") ?: "") to (j?.opt("arguments")?.toString() ?: "")
                }
                if (nome.isBlank()) continue
                // gli argomenti vanno resi JSON valido
                lista += JSONObject()
                    .put("type", "function")
                    .put("id", "testo_${lista.size}")
                    .put("function", JSONObject().put("name", nome).put("arguments", sistemaJson(args)))
            }
            // The first pattern that yields calls wins. All of its matches are removed from the
            // text, including those skipped for a blank name.
            if (lista.isNotEmpty()) return schema.replace(testo, "").trim() to lista
        }
        return testo to emptyList()
    }

    /** Il JSON dell'argomento, messo a posto finché si lascia leggere;
     *  altrimenti "{}". */
    private fun sistemaJson(grezzo: String): String {
        val base = grezzo.trim()
        if (base.isEmpty()) return "{}"
        // Se è già un JSON va bene tal quale.
        if (base.runCatching { JSONObject(this) }.isSuccess) return base
        // Quel che segue un marcatore di chiamata non è JSON.
        var s = base.substringBefore("<tool_").substringBefore("<|")
            .trim().replace("**", "").replace("\\_", "_")
            // si aggiungono le graffe di chiusura che mancano
            .let { it + "}".repeat((it.count { c -> c == '{' } - it.count { c -> c == '}' }).coerceAtLeast(0)) }
        if (s.runCatching { JSONObject(this) }.isSuccess) return s
        // Chiavi senza virgolette.
        s = s.replace(Regex("([{,]\\s*)([A-Za-z_][A-Za-z0-9_]*)(\\s*:)")) { coinc ->
            val (pre, chiave, post) = coinc.destructured
            "$pre\"$chiave\"$post"
        }
        return if (s.runCatching { JSONObject(this) }.isSuccess) s else "{}"
    }

    /** Il testo di un campo, se è una stringa non vuota. */
    private fun JSONObject.testoDi(chiave: String): String? =
        (opt(chiave) as? String)?.takeIf { it.isNotEmpty() }

    /** I pezzi delle tool_calls si rimettono insieme per indice: id e nome
     *  si sostituiscono, gli argomenti si accodano. */
    private fun raccogli(dove: HashMap<Int, JSONObject>, pezzi: JSONArray) {
        for (i in 0 until pezzi.length()) {
            val pezzo = pezzi.optJSONObject(i) ?: continue
            // Without "index", the position in this fragment array is used.
            val indice = pezzo.optInt("index", i)
            val tecnica = dove.getOrPut(indice) {
                // The placeholder starts with empty fields so later fragments only fill in.
                JSONObject().put("type", "function").put("id", "")
                    .put("function", JSONObject().put("name", "").put("arguments", ""))
            }
            (pezzo.opt("id") as? String)?.takeIf { it.isNotEmpty() }?.let { tecnica.put("id", it) }
            val funzione = pezzo.optJSONObject("function") ?: continue
            tecnica.getJSONObject("function").apply {
                (funzione.opt("name") as? String)?.takeIf { it.isNotEmpty() }?.let { put("name", it) }
                (funzione.opt("arguments") as? String)?.takeIf { it.isNotEmpty() }
                    ?.let { put("arguments", optString("arguments") + it) }
            }
        }
    }

    /** Il messaggio d'errore del fornitore, in una frase. */
    private fun messaggioErrore(corpo: String, stato: Int): String {
        // A body that is not JSON, empty included, is quoted up to 200 characters.
        val sotto = corpo.runCatching { JSONObject(corpo) }.getOrNull() ?: return "Il modello ha risposto male (HTTP $stato): ${corpo.take(200)}"
        val detta = sotto.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
            ?: sotto.optString("error").ifBlank { corpo.take(200) }
        return when (stato) {
            401, 403 -> "La chiave del fornitore non è valida o manca ($detta)"
            else -> detta
        }
    }
}
