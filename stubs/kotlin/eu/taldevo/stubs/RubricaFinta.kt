// STAND-IN: the address-book tools of the user's SoWay space, added to [SpazioFinto], that
// `eu.taldevo.froway.Rubrica` calls. `chat_rubrica_dichiara` answers, among the numbers a phone
// declares, who uses FroWay and with which phones (the people a run signs up with [iscrivi]: a phone
// of theirs, with its public key and its space), plus the caller's own number (its SoWay account's);
// `chat_rubrica_tenant_leggi` and `_importa` keep the contacts saved in each space ([contatto] puts one).
package eu.taldevo.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object RubricaFinta {
    private val iscritti = ConcurrentHashMap<String, MutableList<JSONObject>>()
    private val rubriche = ConcurrentHashMap<String, LinkedHashMap<String, String>>()

    /** Someone with [numero] has FroWay on a phone [dispositivo] with [chiave] (X.509, base64). */
    fun iscrivi(numero: String, dispositivo: String, chiave: String) {
        iscritti.getOrPut(numero) { java.util.Collections.synchronizedList(ArrayList()) } += JSONObject()
            .put("device_id", dispositivo).put("chiave_pubblica", chiave).put("impronta", "").put("odoo_base", SpazioFinto.SITO)
    }

    /** A contact saved in the space of the user [codice]. */
    fun contatto(codice: String, nome: String, numero: String) { rubrica(codice)[numero] = nome }

    private fun rubrica(codice: String) = rubriche.getOrPut(codice) { LinkedHashMap() }

    fun avvia() {
        SpazioFinto.strumento("chat_rubrica_dichiara") { s, a ->
            val numeri = a.optJSONArray("numeri") ?: JSONArray()
            val trovati = (0 until numeri.length()).map { numeri.optString(it) }.distinct().mapNotNull { n ->
                iscritti[n]?.let { JSONObject().put("numero", n).put("dispositivi", JSONArray(it.toList())) }
            }
            val mio = SowayFinto.conti.values.firstOrNull { it.userCode == s.codice }?.telefono.orEmpty()
            JSONObject().put("ok", true).put("trovati", JSONArray(trovati)).put("mio", mio).put("da_verificare", mio.isEmpty())
        }
        SpazioFinto.strumento("chat_rubrica_tenant_leggi") { s, _ ->
            JSONObject().put("ok", true).put("contatti", JSONArray(rubrica(s.codice).map { (n, nome) ->
                JSONObject().put("numero", n).put("nome", nome) }))
        }
        SpazioFinto.strumento("chat_rubrica_tenant_importa") { s, a ->
            val c = a.optJSONArray("contatti") ?: JSONArray()
            val r = rubrica(s.codice)
            val nuovi = (0 until c.length()).map { c.getJSONObject(it) }.count { r.putIfAbsent(it.optString("numero"), it.optString("nome")) == null }
            JSONObject().put("ok", true).put("creati", nuovi).put("gia_presenti", c.length() - nuovi)
        }
    }
}
