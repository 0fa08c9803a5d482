// STAND-IN: the SoWay space's job tool `chat_lavori` (on SpazioFinto), which LavoriSoway calls:
// the space queues searches for the user's phone ([LavoriFinti.chiedi]); `prendi` hands over the
// pending ones, `fatto` keeps the phone's answer ([LavoriFinti.esito]) and takes the job off the queue.
package eu.taldevo.stubs

import org.json.JSONArray
import org.json.JSONObject

object LavoriFinti {
    private class Lavoro(val id: Int, val spazio: String, val azione: String, val argomenti: JSONObject) {
        var esito: JSONObject? = null
    }

    private val lavori = LinkedHashMap<Int, Lavoro>()
    private var contatore = 0

    fun avvia() = SpazioFinto.strumento("chat_lavori") { s, a -> synchronized(this) { rispondi(s.codice, a) } }

    /** The space of user [codice] asks its phone for [azione]; returns the job id. */
    @Synchronized fun chiedi(codice: String, azione: String, argomenti: JSONObject = JSONObject()): Int =
        (++contatore).also { lavori[it] = Lavoro(it, codice, azione, argomenti) }

    /** The phone's answer {ok, risposta}, or null while the job waits. */
    @Synchronized fun esito(id: Int): JSONObject? = lavori[id]?.esito

    private fun rispondi(codice: String, a: JSONObject): JSONObject = when (a.optString("action")) {
        "prendi" -> JSONObject().put("lavori", JSONArray(lavori.values.filter { it.spazio == codice && it.esito == null }
            .map { JSONObject().put("id", it.id).put("azione", it.azione).put("argomenti", it.argomenti) }))
        "fatto" -> lavori[a.optInt("id")]?.takeIf { it.spazio == codice && it.esito == null }
            ?.let { it.esito = JSONObject().put("ok", a.optBoolean("ok")).put("risposta", a.optString("risposta")); JSONObject().put("ok", true) }
            ?: JSONObject().put("ok", false).put("errore", "lavoro sconosciuto")
        else -> JSONObject().put("ok", false).put("errore", "azione sconosciuta")
    }
}
