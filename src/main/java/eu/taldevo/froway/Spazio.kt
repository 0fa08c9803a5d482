package eu.taldevo.froway

import eu.taldevo.accesso.Forziere
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Parla con lo "spazio SoWay" via JSON-RPC: elenca gli strumenti esposti
 * (`tools/list`) e ne chiama uno (`tools/call`).
 */
object Spazio {

    /** Accesso rifiutato (HTTP 401 o errore di autenticazione) o spazio SoWay non configurato. */
    class NonAutorizzato(messaggio: String) : RuntimeException(messaggio)

    /** Token valido ma senza il permesso per l'operazione richiesta (HTTP 403). */
    class PermessoNegato(messaggio: String) : RuntimeException(messaggio)

    /** Chiama uno strumento dello spazio. `attesaMs` è il tempo massimo di
     *  lettura della risposta. */
    fun chiama(forziere: Forziere, strumento: String, argomenti: JSONObject,
               attesaMs: Int = 30_000): String {
        val sito = forziere.sowaySito?.trimEnd('/') ?: ""
        val token = forziere.sowayToken ?: ""
        val codice = forziere.sowayUserCode ?: ""
        if (sito.isEmpty() || token.isEmpty() || codice.isEmpty())
            throw NonAutorizzato("manca lo spazio SoWay")

        val pista = (URL(sito + "").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 15_000
            readTimeout = attesaMs
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("X-User-Code", codice)
            setRequestProperty("Content-Type", "application/json")
            // La risposta può arrivare come JSON semplice o come stream SSE.
            setRequestProperty("Accept", "application/json, text/event-stream")
            setRequestProperty("User-Agent", "FroWay/0.9.425491 (Android)")
        }
        val termine = JSONObject().put("jsonrpc", "2.0").put("id", 1)
            .put("method", "tools/call")
            .put("params", JSONObject().put("name", strumento).put("arguments", argomenti))
        val codiceRisposta: Int
        val testo: String
        try {
            pista.outputStream.use { it.write(termine.toString().toByteArray(Charsets.UTF_8)) }

            codiceRisposta = pista.responseCode
            val lettore = if (codiceRisposta in 200..299) pista.inputStream else pista.errorStream
            testo = lettore?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        } finally {
            pista.disconnect()
        }

        if (codiceRisposta == 401)
            throw NonAutorizzato("$strumento: accesso negato")
        if (codiceRisposta == 403)
            throw PermessoNegato("$strumento: permesso negato")

        val radice = estraiJson(testo)
            ?: throw RuntimeException("$strumento: risposta non valida (HTTP $codiceRisposta)")
        // L'errore può essere un oggetto JSON-RPC o una semplice stringa.
        val msg = radice.optJSONObject("error")?.let { it.optString("message", it.toString()) }
            ?: radice.optString("error")
        if (msg.isNotEmpty()) {
            if (msg.contains("unauthorized", true) || msg.contains("Autenticazione", true))
                throw NonAutorizzato("$strumento: $msg")
            throw RuntimeException("$strumento: $msg")
        }
        if (codiceRisposta !in 200..299)
            throw RuntimeException("$strumento: HTTP $codiceRisposta")

        val risultato = radice.optJSONObject("result") ?: JSONObject()
        val blocchi = risultato.optJSONArray("content")
            ?: return risultato.toString()   // senza blocchi: il risultato intero
        val parole = StringBuilder()
        for (i in 0 until blocchi.length()) {
            val blocco = blocchi.getJSONObject(i)
            if (blocco.optString("type") == "text") parole.append(blocco.optString("text"))
        }
        return parole.toString().ifEmpty { risultato.toString() }
    }

    /** Chiede allo spazio l'elenco degli strumenti disponibili. */
    @Throws(IOException::class, JSONException::class)
    fun strumenti(forziere: Forziere, attesaMs: Int = 60_000): JSONArray {
        val sito = forziere.sowaySito?.trimEnd('/') ?: ""
        val token = forziere.sowayToken ?: ""
        val codice = forziere.sowayUserCode ?: ""
        if (sito.isEmpty() || token.isEmpty() || codice.isEmpty())
            throw NonAutorizzato("manca lo spazio SoWay")

        val pista = (URL(sito + "").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 15_000
            readTimeout = attesaMs
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("X-User-Code", codice)
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json, text/event-stream")
            setRequestProperty("User-Agent", "FroWay/0.9.425491 (Android)")
        }
        val termine = JSONObject().put("jsonrpc", "2.0").put("id", 1)
            .put("method", "tools/list").put("params", JSONObject()).toString()
        val codiceRisposta: Int
        val testo: String
        try {
            pista.outputStream.use { it.write(termine.toByteArray(Charsets.UTF_8)) }
            codiceRisposta = pista.responseCode
            val lettore = if (codiceRisposta in 200..299) pista.inputStream else pista.errorStream
            testo = lettore?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        } finally {
            pista.disconnect()
        }
        if (codiceRisposta == 401) throw NonAutorizzato("strumenti: accesso negato")
        if (codiceRisposta == 403) throw PermessoNegato("strumenti: permesso negato")
        val radice = estraiJson(testo)
            ?: throw RuntimeException("strumenti: risposta non valida (HTTP $codiceRisposta)")
        // come in chiama: l'errore può essere un oggetto JSON-RPC o una semplice stringa
        val msg = radice.optJSONObject("error")?.let { it.optString("message", it.toString()) }
            ?: radice.optString("error")
        if (msg.isNotEmpty() || codiceRisposta !in 200..299)
            throw RuntimeException("strumenti: ${msg.ifEmpty { "HTTP $codiceRisposta" }}")
        return radice.optJSONObject("result")?.optJSONArray("tools") ?: JSONArray()
    }

    /** Risposta „streaming" (SSE): il JSON è nella prima riga `data:` valida;
     *  altrimenti il corpo è JSON di suo. Se non è JSON, restituisce null. */
    private fun estraiJson(testo: String): JSONObject? {
        for (riga in testo.lineSequence()) {
            val guida = riga.trim()
            if (guida.startsWith("data:")) {
                // Una riga `data:` non valida si salta e si prova la successiva.
                try {
                    return JSONObject(guida.substring(5).trim())
                } catch (_: Throwable) {
                }
            }
        }
        return try { JSONObject(testo.trim()) } catch (_: Throwable) { null }
    }
}
