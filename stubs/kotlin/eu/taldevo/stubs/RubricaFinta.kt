// STAND-IN: the address-book tools of the user's SoWay space, added to [SpazioFinto], that
// `eu.taldevo.froway.Rubrica` calls. `chat_rubrica_dichiara` answers, among the numbers a phone
// declares, who uses FroWay and with which phones, plus the caller's own number (its SoWay
// account's); `chat_rubrica_chi` answers whose phones those device ids are. A person's phones are
// those a run signs up with [iscrivi] and those registered in the space of the SoWay account with
// that number ([TelefoniFinti]), each with its public key, the fingerprint the phone registered and
// its space. `chat_rubrica_tenant_leggi` and `_importa` keep the contacts saved in each space
// ([contatto] puts one).
package eu.taldevo.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object RubricaFinta {
    private val iscritti = ConcurrentHashMap<String, MutableList<Pair<String, String>>>()
    private val rubriche = ConcurrentHashMap<String, LinkedHashMap<String, String>>()

    /** Someone with [numero] has FroWay on a phone [dispositivo] with [chiave] (X.509, base64). */
    fun iscrivi(numero: String, dispositivo: String, chiave: String) {
        iscritti.getOrPut(numero) { java.util.Collections.synchronizedList(ArrayList()) } += dispositivo to chiave
    }

    private fun numeri() = (iscritti.keys + SowayFinto.conti.values.map { it.telefono }).filter { it.isNotBlank() }.distinct()

    /** The phones of [numero], each with the fingerprint it registered ("" where it registered none). */
    private fun dispositivi(numero: String): List<JSONObject> {
        val registrati = SowayFinto.conti.values.filter { it.telefono == numero }
            .flatMap { c -> TelefoniFinti.di(c.userCode).map { (id, t) -> id to t.chiave } }
        return (iscritti[numero].orEmpty().toList() + registrati).distinctBy { it.first }.map { (id, chiave) ->
            JSONObject().put("device_id", id).put("chiave_pubblica", chiave)
                .put("impronta", TelefoniFinti.telefono(id)?.impronta.orEmpty()).put("odoo_base", SpazioFinto.SITO)
        }
    }

    /** A contact saved in the space of the user [codice]. */
    fun contatto(codice: String, nome: String, numero: String) { rubrica(codice)[numero] = nome }

    private fun rubrica(codice: String) = rubriche.getOrPut(codice) { LinkedHashMap() }

    fun avvia() {
        SpazioFinto.strumento("chat_rubrica_dichiara") { s, a ->
            val numeri = a.optJSONArray("numeri") ?: JSONArray()
            val trovati = (0 until numeri.length()).map { numeri.optString(it) }.distinct().mapNotNull { n ->
                dispositivi(n).takeIf { it.isNotEmpty() }?.let { JSONObject().put("numero", n).put("dispositivi", JSONArray(it)) }
            }
            val mio = SowayFinto.conti.values.firstOrNull { it.userCode == s.codice }?.telefono.orEmpty()
            JSONObject().put("ok", true).put("trovati", JSONArray(trovati)).put("mio", mio).put("da_verificare", mio.isEmpty())
        }
        SpazioFinto.strumento("chat_rubrica_chi") { _, a ->
            val chiesti = a.optJSONArray("dispositivi")?.let { d -> (0 until d.length()).map { d.optString(it) }.toSet() }.orEmpty()
            val persone = numeri().mapNotNull { n -> dispositivi(n).takeIf { d -> d.any { it.optString("device_id") in chiesti } }
                ?.let { JSONObject().put("numero", n).put("dispositivi", JSONArray(it)) } }
            JSONObject().put("ok", true).put("persone", JSONArray(persone))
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
