// STAND-IN: the chat channel of a SoWay space, `POST {sito}/odoo-gpt/v1/manageChatEsterno` on
// spazio.example, that `eu.taldevo.chat.ChatRete` posts `{"params": {"action": …}}` to: the
// cassetta where letters wait for a device. It keeps the letters (sender and receiver device, the
// sealed envelope, delivered or not), the single-use collection token of each device (handed out by
// the space's tool `chat_token_ritiro`, renewed by every `ricevi` and `conferma`) and when each device
// last collected (`presenza`). A letter not collected within [SCADE_MS] reads as expired in `stato`.
package eu.taldevo.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap

object ChatFinta {
    const val PERCORSO = "/odoo-gpt/v1/manageChatEsterno"
    const val SCADE_MS = 7L * 24 * 3600 * 1000

    class Lettera(val id: Int, val da: String, val a: String, val busta: String, val tipo: String,
                  val breve: Boolean, val quando: Long = System.currentTimeMillis()) {
        @Volatile var consegnata = false
    }

    val lettere = ArrayList<Lettera>()
    private val gettoni = ConcurrentHashMap<String, String>()
    private val visti = ConcurrentHashMap<String, Long>()
    private val caso = SecureRandom()

    fun avvia() {
        SpazioFinto.avvia()
        SpazioFinto.percorso(PERCORSO) { r -> synchronized(this) { rispondi(r) } }
        SpazioFinto.strumento("chat_token_ritiro") { _, a ->
            synchronized(this) { JSONObject().put("token", nuovoGettone(a.optString("device_id"))) }
        }
    }

    private fun nuovoGettone(dispositivo: String): String =
        ByteArray(16).also { caso.nextBytes(it) }.joinToString("") { "%02x".format(it) }
            .also { gettoni[dispositivo] = it }

    private fun iso(ms: Long) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))

    private fun rispondi(r: Richiesta): Risposta {
        if (r.metodo != "POST") return Risposta.testo("solo POST", 405)
        val p = r.json().optJSONObject("params") ?: JSONObject()
        val esito = when (p.optString("action")) {
            "invia" -> {
                val a = p.optString("destinatario_device"); val busta = p.optString("busta")
                if (a.isBlank() || busta.isBlank()) no("busta o destinatario mancanti")
                else Lettera(lettere.size + 1, p.optString("mittente_device"), a, busta,
                    p.optString("tipo", "testo"), p.optBoolean("breve")).let { l ->
                    lettere += l; ok().put("id", l.id)
                }
            }
            "ricevi" -> {
                val dev = p.optString("destinatario_device")
                if (gettoni[dev] == null || gettoni[dev] != p.optString("token")) no("token non valido")
                else {
                    visti[dev] = System.currentTimeMillis()
                    val buste = JSONArray()
                    lettere.filter { it.a == dev && !it.consegnata }.forEach {
                        buste.put(JSONObject().put("id", it.id).put("da", it.da).put("busta", it.busta).put("tipo", it.tipo))
                    }
                    ok().put("buste", buste).put("prossimo_token", nuovoGettone(dev))
                }
            }
            "conferma" -> {
                val dev = p.optString("destinatario_device")
                if (gettoni[dev] == null || gettoni[dev] != p.optString("token")) no("token non valido")
                else {
                    val ids = p.optJSONArray("ids") ?: JSONArray()
                    val presi = (0 until ids.length()).map { ids.optInt(it) }.toSet()
                    lettere.filter { it.a == dev && it.id in presi }.forEach { it.consegnata = true }
                    ok().put("prossimo_token", nuovoGettone(dev))
                }
            }
            "presenza" -> {
                val dd = p.optJSONArray("dispositivi") ?: JSONArray()
                val v = JSONObject()
                (0 until dd.length()).map { dd.optString(it) }.forEach { d -> visti[d]?.let { v.put(d, iso(it)) } }
                ok().put("adesso", iso(System.currentTimeMillis())).put("visti", v)
            }
            "stato" -> {
                val ids = p.optJSONArray("ids") ?: JSONArray()
                val chi = p.optString("mittente_device")
                val stato = JSONObject()
                (0 until ids.length()).map { ids.optInt(it) }.forEach { id ->
                    lettere.firstOrNull { it.id == id && it.da == chi }?.let { l ->
                        stato.put("$id", JSONObject().put("consegnata", l.consegnata)
                            .put("scaduta", !l.consegnata && System.currentTimeMillis() - l.quando > SCADE_MS))
                    }
                }
                ok().put("stato", stato)
            }
            else -> no("azione sconosciuta")
        }
        return Risposta.json(JSONObject().put("jsonrpc", "2.0").put("result", esito))
    }

    private fun ok() = JSONObject().put("ok", true)
    private fun no(perche: String) = JSONObject().put("ok", false).put("errore", perche)
}
