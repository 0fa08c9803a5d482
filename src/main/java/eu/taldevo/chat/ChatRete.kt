package eu.taldevo.chat

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client del canale chat: tutte le chiamate passano per un endpoint unico
 * `POST {radice}/manageChatEsterno` (HttpURLConnection, nessuna dipendenza):
 * le chiamate sono bloccanti, quindi vanno fatte da un thread di fondo. Parsing lasciato all'UI.
 */
object ChatRete {

    private fun radice(odooBase: String): String =
        odooBase.trimEnd('/') + "/odoo-gpt/v1/manageChatEsterno"

    private fun chiama(odooBase: String, corpo: JSONObject): JSONObject {
        val c = URL(radice(odooBase)).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.connectTimeout = 15000
        c.readTimeout = 30000
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("Accept", "application/json")
        try {
            c.outputStream.use { it.write(JSONObject().put("params", corpo).toString().toByteArray()) }
            val stato = c.responseCode
            val testo = (if (stato in 200..299) c.inputStream else c.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (stato !in 200..299) throw RuntimeException("manageChatEsterno: HTTP $stato ${testo.take(160)}")
            val alto = JSONObject(testo)
            // la risposta JSON-RPC può avvolgere i dati in "result"
            return alto.optJSONObject("result") ?: alto
        } finally {
            c.disconnect()
        }
    }

    /** directory: cerca un utente del sito per `wp_user_id`. */
    fun directoryCerca(odooBase: String, sito: String, wpUserId: Int, richiedenteWpUserId: Int): JSONObject =
        chiama(odooBase, JSONObject()
            .put("action", "directory-cerca").put("sito", sito)
            .put("wp_user_id", wpUserId).put("richiedente_wp_user_id", richiedenteWpUserId))

    /** directory: registra/aggiorna questo dispositivo (chiave + impronta). */
    fun directoryRegistra(
        odooBase: String, sito: String, wpUserId: Int,
        deviceId: String, chiavePubblica: String, impronta: String,
    ): JSONObject = chiama(odooBase, JSONObject()
        .put("action", "directory-registra").put("sito", sito)
        .put("wp_user_id", wpUserId).put("odoo_base", odooBase)
        .put("device_id", deviceId)
        .put("chiave_pubblica", chiavePubblica).put("impronta", impronta))

    /** invia: una busta al dispositivo destinatario; `breve` = messaggio corto. */
    fun invia(
        odooBase: String, mittenteDevice: String, destinatarioDevice: String,
        busta: String, tipo: String = "testo", breve: Boolean = false,
    ): JSONObject = chiama(odooBase, JSONObject()
        .put("action", "invia").put("mittente_device", mittenteDevice)
        .put("destinatario_device", destinatarioDevice)
        .put("busta", busta).put("tipo", tipo).put("breve", breve))

    /** presenza di un elenco di dispositivi. */
    fun presenza(odooBase: String, dispositivi: List<String>): JSONObject =
        chiama(odooBase, JSONObject()
            .put("action", "presenza").put("dispositivi", JSONArray(dispositivi)))

    /** ricevi: messaggi per il dispositivo destinatario a partire da `token`. */
    fun ricevi(odooBase: String, destinatarioDevice: String, token: String): JSONObject =
        chiama(odooBase, JSONObject()
            .put("action", "ricevi").put("destinatario_device", destinatarioDevice)
            .put("token", token))

    /** stato: spunte dei propri messaggi `ids`. */
    fun stato(odooBase: String, mittenteDevice: String, ids: List<Int>): JSONObject =
        chiama(odooBase, JSONObject()
            .put("action", "stato").put("mittente_device", mittenteDevice)
            .put("ids", JSONArray(ids)))

    /** conferma consegna dei messaggi `ids`. */
    fun conferma(odooBase: String, destinatarioDevice: String, token: String, ids: List<Int>): JSONObject =
        chiama(odooBase, JSONObject()
            .put("action", "conferma").put("destinatario_device", destinatarioDevice)
            .put("token", token).put("ids", JSONArray(ids)))

    /** Dominio normalizzato di un URL: senza schema/slash, minuscolo. */
    fun dominio(base: String): String =
        base.trim().removePrefix("https://").removePrefix("http://").trimEnd('/').lowercase()
}
