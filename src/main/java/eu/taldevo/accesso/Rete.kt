package eu.taldevo.accesso

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** POST JSON bloccanti verso i servizi dell'account: da chiamare fuori dal thread principale. */
object Rete {

    fun postJson(url: String, corpo: JSONObject, headers: Map<String, String> = emptyMap()): Risposta = try {
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
            headers.forEach { (k, v) -> setRequestProperty(k, v) }
        }
        try {
            c.outputStream.use { it.write(corpo.toString().toByteArray(Charsets.UTF_8)) }
            val codice = c.responseCode
            val testo = (if (codice < 400) c.inputStream else c.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            // Di ogni Set-Cookie si tiene nome=valore, pronto per l'intestazione Cookie.
            val cookie = c.headerFields.filterKeys { it.equals("Set-Cookie", ignoreCase = true) }.values
                .flatten().map { it.substringBefore(';') }.ifEmpty { null }?.joinToString("; ")
            Risposta(codice, testo, cookie)
        } finally {
            c.disconnect()
        }
    } catch (e: IOException) {
        Risposta(0, "", null)   // server irraggiungibile
    }

    class Risposta(val codice: Int, private val testo: String, val cookie: String?) {
        val ok: Boolean get() = codice in 200..299

        fun json(): JSONObject = JSONObject(testo.ifBlank { "{}" })

        /** Il perché di un fallimento, da mostrare: il messaggio del server o il codice HTTP. */
        fun motivo(): String {
            if (codice == 0) return "Non riesco a raggiungere il servizio: riprova."
            val j = runCatching { json() }.getOrNull()
            return (j?.optString("messaggio").orEmpty().ifBlank { j?.optString("message").orEmpty() })
                .ifBlank { "Il servizio ha risposto con l'errore $codice." }
        }
    }
}
