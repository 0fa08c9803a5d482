// STAND-IN: the doorbell actions of the deposit (https://deposito.example/campanello/<azione>, client
// eu.taldevo.froway.Campanelli), and the visitor's side that the real server serves to a browser:
// a run rings a doorbell with [suona] and writes more with [scrive]. Each doorbell keeps its owner,
// steps (greeting, question, accepted codes) and token; each visit its answers, wrong tries (three
// close it), messages and what the owner has read.
package eu.taldevo.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Registers itself under "campanello" in DepositoFinto.azioni, so gestisci answers the owner's
 * actions, while suona, scrive and letti play the visitor directly, with all state kept in
 * in-memory maps. One counter numbers doorbells, visits and messages alike, so ids are unique
 * across all three and message ids grow in time order. A visit's letti holds the id of the last
 * message the owner marked read, and only visitor messages above it count as unread. suona replays
 * the doorbell's steps in order on a new visit and uses the single codice for every question. It
 * stops at the first comparison that matches none of the accepted values, compared after trimming,
 * lowercasing and dropping spaces and dashes. gestisci only finds doorbells and visits whose owner
 * is io. suona, scrive, letti and gestisci are synchronized on the object.
 */
object CampanelliFinti {
    private class Messaggio(val id: Int, val da: String, val testo: String, val quando: String)
    private class Campanello(val id: Int, val padrone: String, var nome: String, var passi: JSONArray) {
        var attivo = true
        var gettone = UUID.randomUUID().toString().replace("-", "")
    }
    private class Visita(val chat: Int, val campanello: Campanello) {
        val raccolti = JSONArray()
        val messaggi = ArrayList<Messaggio>()
        var sbagli = 0
        var chiusa = false
        var letti = 0
    }

    private val campanelli = LinkedHashMap<Int, Campanello>()
    private val visite = LinkedHashMap<Int, Visita>()
    private var contatore = 0

    fun avvia() { DepositoFinto.azioni["campanello"] = { io, azione, j -> gestisci(io, azione, j) } }

    private fun ora() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    private fun scrivi(v: Visita, da: String, testo: String) {
        v.messaggi += Messaggio(++contatore, da, testo.replace("{campanello}", v.campanello.nome), ora())
    }

    private fun pulito(s: String) = s.trim().lowercase().filterNot { it.isWhitespace() || it == '-' }

    /**
     * A visitor scans the QR and writes [testo], answering [codice] to the question if the doorbell
     * asks one. Returns the chat id, or null when the doorbell is off or the token is unknown.
     */
    @Synchronized fun suona(gettone: String, testo: String, codice: String = ""): Int? {
        val c = campanelli.values.firstOrNull { it.gettone == gettone && it.attivo } ?: return null
        val v = Visita(++contatore, c)
        visite[v.chat] = v
        for (i in 0 until c.passi.length()) {
            val p = c.passi.getJSONObject(i)
            when (p.optString("tipo")) {
                "rispondi" -> scrivi(v, "campanello", p.optString("testo"))
                "chiedi" -> {
                    scrivi(v, "campanello", p.optString("domanda"))
                    scrivi(v, "ospite", codice)
                    v.raccolti.put(JSONObject().put("etichetta", p.optString("etichetta")).put("valore", codice))
                }
                "confronta" -> {
                    val valori = p.optJSONArray("valori") ?: JSONArray()
                    if ((0 until valori.length()).none { pulito(valori.optString(it)) == pulito(codice) }) {
                        v.sbagli++
                        v.chiusa = v.sbagli >= 3
                        scrivi(v, "campanello", p.optString(if (v.chiusa) "se_esaurito" else "se_sbagliato"))
                        return v.chat
                    }
                }
            }
        }
        if (testo.isNotBlank()) scrivi(v, "ospite", testo)
        return v.chat
    }

    /** The visitor writes again in an open chat. */
    @Synchronized fun scrive(chat: Int, testo: String): Boolean {
        val v = visite[chat]?.takeIf { !it.chiusa } ?: return false
        scrivi(v, "ospite", testo)
        return true
    }

    /** What the visitor's page shows: every message of the chat. */
    @Synchronized fun letti(chat: Int): List<Pair<String, String>> =
        visite[chat]?.messaggi?.map { it.da to it.testo }.orEmpty()

    private fun json(c: Campanello) = JSONObject().put("id", c.id).put("nome", c.nome).put("attivo", c.attivo)
        .put("indirizzo", "https://${DepositoFinto.HOST}/c/${c.gettone}")
        .put("visite", visite.values.count { it.campanello === c })
        .put("da_leggere", visite.values.filter { it.campanello === c }.sumOf { nonLetti(it) })
        .put("passi", c.passi)

    private fun nonLetti(v: Visita) = v.messaggi.filter { it.da == "ospite" }.count { it.id > v.letti }

    private fun json(v: Visita) = JSONObject().put("chat_id", v.chat).put("campanello_id", v.campanello.id)
        .put("campanello", v.campanello.nome).put("ultimo", v.messaggi.lastOrNull()?.testo.orEmpty())
        .put("non_letti", nonLetti(v)).put("quando", v.messaggi.lastOrNull()?.quando.orEmpty())
        .put("stato", if (v.chiusa) "chiusa" else "aperta").put("dati", JSONObject())
        .put("raccolti", v.raccolti)

    private fun no(perche: String) = JSONObject().put("ok", false).put("errore", perche)

    @Synchronized fun gestisci(io: String, azione: String, j: JSONObject): JSONObject {
        val ok = JSONObject().put("ok", true)
        val c = campanelli[j.optInt("id")]?.takeIf { it.padrone == io }
        val v = visite[j.optInt("chat_id")]?.takeIf { it.campanello.padrone == io }
        return when (azione) {
            "elenco" -> ok.put("campanelli", JSONArray(campanelli.values.filter { it.padrone == io }.map { json(it) }))
            "crea" -> {
                val nome = j.optString("nome").trim().takeIf { it.isNotEmpty() } ?: return no("Serve un nome.")
                val passi = JSONArray().put(JSONObject().put("tipo", "rispondi")
                    .put("testo", "Ciao! Sei al campanello «{campanello}»: scrivi qui, ti rispondono appena possono."))
                if (j.optString("ricetta") == "consegna") {
                    val codici = j.optJSONArray("codici") ?: JSONArray()
                    if (codici.length() == 0) return no("Servono i valori ammessi.")
                    val etichetta = j.optString("etichetta").ifBlank { "Codice" }
                    passi.put(JSONObject().put("tipo", "chiedi").put("etichetta", etichetta).put("domanda", "Scrivi: $etichetta"))
                        .put(JSONObject().put("tipo", "confronta").put("valori", codici)
                            .put("se_sbagliato", "Non risulta: riprova.").put("se_esaurito", "Troppi errori: la conversazione è chiusa."))
                        .put(JSONObject().put("tipo", "rispondi").put("testo", "Giusto: ora scrivi il tuo messaggio."))
                }
                val nuovo = Campanello(++contatore, io, nome.take(60), passi)
                campanelli[nuovo.id] = nuovo
                ok.put("campanello", json(nuovo))
            }
            "modifica" -> c?.let {
                if (j.has("nome")) it.nome = j.optString("nome").take(60)
                if (j.has("attivo")) it.attivo = j.optBoolean("attivo")
                j.optJSONArray("passi")?.let { p -> it.passi = p }
                if (j.optBoolean("nuovo_gettone")) it.gettone = UUID.randomUUID().toString().replace("-", "")
                ok.put("campanello", json(it))
            } ?: no("Campanello sconosciuto.")
            "elimina" -> c?.let { k -> campanelli.remove(k.id); visite.values.removeAll { it.campanello === k }; ok }
                ?: no("Campanello sconosciuto.")
            "visite" -> ok.put("visite", JSONArray(visite.values.filter { it.campanello.padrone == io }
                .filter { !j.optBoolean("solo_nuove") || nonLetti(it) > 0 }.map { json(it) }))
            "messaggi" -> v?.let {
                val dopo = j.optInt("dopo")
                if (j.optBoolean("letto")) it.letti = it.messaggi.lastOrNull()?.id ?: 0
                ok.put("visita", json(it)).put("messaggi", JSONArray(it.messaggi.filter { m -> m.id > dopo }.map { m ->
                    JSONObject().put("id", m.id).put("da", m.da).put("testo", m.testo).put("quando", m.quando)
                }))
            } ?: no("Visita sconosciuta.")
            "rispondi" -> v?.takeIf { !it.chiusa }?.let { scrivi(it, "casa", j.optString("testo").take(2000)); ok }
                ?: no("La conversazione è chiusa.")
            else -> throw IllegalArgumentException("campanello: azione sconosciuta $azione")
        }
    }
}
