// STAND-IN: the SoWay space's tools for the phones of its user, added to [SpazioFinto]:
// `chat_dispositivo_registra` keeps a phone's name and public key per space and device id (the app's
// ChiaviDispositivo.pubblicaSulTenant), `chat_push_registra` keeps the push address of a phone already
// registered (Avvisi.mandaIndirizzo). A run reads them back with [TelefoniFinti.di].
package eu.taldevo.stubs

import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object TelefoniFinti {
    class Telefono(val nome: String, val chiave: String, val impronta: String) { @Volatile var push = "" }

    private val telefoni = ConcurrentHashMap<String, ConcurrentHashMap<String, Telefono>>()
    private val ID = Regex("[0-9A-Za-z-]{8,64}")

    /** The phones registered in the space of that user code, by device id. */
    fun di(codice: String): Map<String, Telefono> = telefoni[codice].orEmpty()

    /** The phone registered under that device id, in whichever space. */
    fun telefono(id: String): Telefono? = telefoni.values.firstNotNullOfOrNull { it[id] }

    fun avvia() {
        SpazioFinto.strumento("chat_dispositivo_registra") { s, a ->
            val id = a.optString("device_id")
            val chiave = a.optString("chiave_pubblica")
            when {
                !ID.matches(id) -> JSONObject().put("ok", false).put("errore", "device_id non valido")
                chiave.isBlank() -> JSONObject().put("ok", false).put("errore", "chiave_pubblica mancante")
                else -> {
                    val vecchio = telefoni.getOrPut(s.codice) { ConcurrentHashMap() }[id]
                    val t = Telefono(a.optString("nome"), chiave, a.optString("impronta"))
                    if (vecchio != null && vecchio.chiave == chiave) t.push = vecchio.push
                    telefoni.getValue(s.codice)[id] = t
                    JSONObject().put("ok", true).put("device_id", id)
                }
            }
        }
        SpazioFinto.strumento("chat_push_registra") { s, a ->
            val t = telefoni[s.codice]?.get(a.optString("device_id"))
            val token = a.optString("token")
            if (t == null) JSONObject().put("ok", false).put("errore", "telefono non registrato")
            else if (token.isBlank()) JSONObject().put("ok", false).put("errore", "token mancante")
            else { t.push = token; JSONObject().put("ok", true) }
        }
    }
}
