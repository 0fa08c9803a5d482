// STAND-IN: the user's WordPress with the Home Assistant plugin in front of the home (client
// eu.taldevo.froway.Casa), at the address the run types as "da fuori": https://127.0.0.1/casa (a path
// of the local host, so other stand-ins keep the bare host). GET /wp-json names the site and its
// routes; POST /wp-json/v1/<route> with the Bearer token and the day's X-User-Code runs the plugin's
// actions on the home's entities; the code changes every day ([nuovoGiorno]) and the renewal route
// gives the current one for the renewal key.
package eu.taldevo.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object CasaFinta {
    const val SITO = "https://127.0.0.1/casa"
    private const val ENTITA = "manage-casahomeassistant-entita"
    private const val RINNOVO = "manage-credentials-rotation-refresh-token"

    val token = UUID.randomUUID().toString()
    @Volatile var codice = nuovo(); private set
    @Volatile var rinnovo = nuovo(); private set
    private val stati = linkedMapOf("light.cucina" to "off", "switch.presa_tv" to "off", "cover.tapparella_sala" to "open")

    private fun nuovo() = UUID.randomUUID().toString().take(8)

    fun avvia() = Server.sito("127.0.0.1/casa") { r -> synchronized(this) { rispondi(r) } }

    /** A new day: the user code changes. */
    @Synchronized fun nuovoGiorno() { codice = nuovo() }

    @Synchronized fun stato(entita: String) = stati[entita]

    private fun no(codice: Int, perche: String) = Risposta.json(JSONObject().put("messaggio", perche), codice)

    private fun rispondi(r: Richiesta): Risposta {
        val percorso = r.percorso.removePrefix("/casa")
        if (r.metodo == "GET" && percorso == "/wp-json")
            return Risposta.json(JSONObject().put("name", "Casa Rossi").put("routes", JSONObject()
                .put("/v1/manage-casahomeassistant-videocam", JSONObject()).put("/v1/$ENTITA", JSONObject())
                .put("/v1/$RINNOVO", JSONObject())))
        if (r.intestazione("Authorization") != "Bearer $token") return no(401, "token non valido")
        val j = r.json()
        return when (percorso) {
            "/wp-json/v1/$RINNOVO" -> if (j.optString("chiave") != rinnovo) no(403, "chiave di rinnovo sbagliata") else {
                if (j.optString("action") == "chiedi-rotazione") nuovoGiorno()
                Risposta.json(JSONObject().put("valore", codice).put("chiave", rinnovo))
            }
            "/wp-json/v1/$ENTITA" -> if (r.intestazione("X-User-Code") != codice) no(401, "codice utente scaduto") else when (j.optString("action")) {
                "documentazione" -> Risposta.json(JSONObject().put("azioni", JSONArray(listOf("search", "control-entity", "get-entities"))))
                "get-entities" -> Risposta.json(JSONObject(stati as Map<*, *>))
                "search" -> Risposta.json(JSONObject().put("risultati", JSONArray(stati.filterKeys { it.contains(j.optString("query"), true) }
                    .map { (id, s) -> JSONObject().put("entity_id", id).put("state", s) })))
                "control-entity" -> {
                    val id = j.optString("entity_id")
                    val nuovo = when (j.optString("service")) { "turn_on" -> "on"; "turn_off" -> "off"; else -> null }
                    if (id !in stati || !id.startsWith(j.optString("domain") + ".") || nuovo == null) no(400, "entità o servizio sconosciuto")
                    else { stati[id] = nuovo; Risposta.json(JSONObject().put("ok", true).put("entity_id", id).put("state", nuovo)) }
                }
                else -> no(400, "azione sconosciuta")
            }
            else -> no(404, "rotta sconosciuta")
        }
    }
}
