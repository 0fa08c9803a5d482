// STAND-IN: the secret rooms' onion service (/s/api/...), reached through the Tor stand-in under
// its .onion names, plus what the deposit says about it ("cipolle": the rooms' addresses, the fixed
// room, and the FroWay webtunnel entries) and that entry (https://ingresso.example, which answers a
// WebSocket upgrade with 101). A room lives while someone is inside: the owner opens it with the
// proof of its opening key, guests enter with the password hash and, in rooms with invites, a
// ticket whose fingerprint the owner registered (a personal one binds to the first phone using it);
// it keeps the sealed rows, page, info and files (which expire), and forgets everything when the
// last one leaves or the owner closes it. It sees only hashes and ciphertext.
package eu.taldevo.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

object StanzeFinte {
    val STANZE = "stanze" + "a".repeat(50) + ".onion"
    val FISSA = "fissa" + "b".repeat(51) + ".onion"
    const val INGRESSO = "ingresso.example"

    private class Biglietto(val singolo: Boolean) { var chi = ""; var revocato = false }
    private class Sessione(val stanza: String, val biglietto: String)
    private class File(val byte: ByteArray, val scade: Long)

    private class Stanza(val id: String, var parola: String, var scrive: String) {
        var conBiglietti = false
        val biglietti = HashMap<String, Biglietto>()
        val moderatori = HashSet<String>()
        val righe = ArrayList<JSONObject>()
        var foglio = ""; var foglioN = 0
        var info = ""; var infoN = 0
    }

    private val stanze = HashMap<String, Stanza>()
    private val sessioni = HashMap<String, Sessione>()
    private val cacciati = HashSet<String>()
    private val file = HashMap<String, File>()
    private var contatore = 0

    fun avvia() {
        Server.sito(STANZE) { r -> synchronized(this) { servi(r) } }
        Server.sito(FISSA) { r -> synchronized(this) { servi(r) } }
        Server.sito(INGRESSO) { r ->
            if (r.intestazione("Upgrade").equals("websocket", true)) Risposta(101, ByteArray(0), "text/plain",
                mapOf("Upgrade" to "websocket", "Connection" to "Upgrade"))
            else Risposta.testo("solo websocket", 400)
        }
        DepositoFinto.azioni["cipolle"] = { _, _, _ -> cipolle() }
    }

    fun cipolle(): JSONObject = JSONObject().put("cipolle", JSONArray().put(STANZE)).put("fissa", FISSA)
        .put("ingressi", JSONArray().put("webtunnel 192.0.2.3:443 0123456789ABCDEF0123456789ABCDEF01234567 url=https://$INGRESSO/froway ver=0.0.1"))

    /** How many are inside a room now (0 when it does not exist). */
    @Synchronized fun dentro(stanza: String): Int = sessioni.values.count { it.stanza == stanza }

    private fun sha(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun adesso() = System.currentTimeMillis() / 1000

    private fun no(errore: String, vararg segni: String) =
        JSONObject().put("ok", false).put("errore", errore).apply { segni.forEach { put(it, true) } }

    private fun servi(r: Richiesta): Risposta {
        val cosa = r.percorso.removePrefix("/s/api/")
        if (cosa.startsWith("file")) return allegato(r, cosa.removePrefix("file").removePrefix("/"))
        val j = r.json()
        val risposta = when (cosa) {
            "ping" -> JSONObject().put("ok", true)
            "apri" -> apri(j)
            "entra" -> entra(j)
            "leggi" -> leggi(j)
            "scrivi" -> scrivi(j)
            "foglio" -> sessione(j)?.let { s -> JSONObject().put("ok", true).put("c", s.foglio).put("foglio_n", s.foglioN) } ?: no("Non sei dentro.")
            "foglio-scrivi" -> mia(j)?.let { s -> s.foglio = j.optString("c"); JSONObject().put("ok", true).put("foglio_n", ++s.foglioN) } ?: no("Non è la tua stanza.")
            "info" -> mia(j)?.let { s -> s.info = j.optString("c"); JSONObject().put("ok", true).put("info_n", ++s.infoN) } ?: no("Non è la tua stanza.")
            "biglietti" -> biglietti(j)
            "chiudi" -> mia(j)?.let { s -> togli(s.id); JSONObject().put("ok", true) } ?: no("Non è la tua stanza.")
            "esci" -> {
                val s = sessioni.remove(j.optString("gettone"))
                if (s != null && dentro(s.stanza) == 0) togli(s.stanza)
                JSONObject().put("ok", true)
            }
            else -> return Risposta.json(no("sconosciuto"), 404)
        }
        return Risposta.json(risposta.put("cipolle", JSONArray().put(STANZE)))
    }

    private fun togli(id: String) {
        stanze.remove(id)
        sessioni.values.removeIf { it.stanza == id }
    }

    // The owner's proof: its hash begins with the room id.
    private fun mia(j: JSONObject): Stanza? =
        stanze[j.optString("stanza")]?.takeIf { sha(j.optString("prova")).take(32) == it.id }

    private fun sessione(j: JSONObject): Stanza? =
        sessioni[j.optString("gettone")]?.takeIf { it.stanza == j.optString("stanza") }?.let { stanze[it.stanza] }

    private fun dentro(s: Stanza, biglietto: String): JSONObject {
        val g = UUID.randomUUID().toString()
        sessioni[g] = Sessione(s.id, biglietto)
        return JSONObject().put("ok", true).put("gettone", g).put("dentro", dentro(s.id))
            .put("foglio_n", s.foglioN).put("info", s.info).put("info_n", s.infoN)
    }

    private fun apri(j: JSONObject): JSONObject {
        val id = j.optString("stanza")
        if (sha(j.optString("prova")).take(32) != id) return no("Non è la tua stanza.")
        val s = stanze.getOrPut(id) { Stanza(id, j.optString("parola"), j.optString("scrive")).also { it.info = j.optString("info") } }
        if (j.optBoolean("con_biglietti")) {
            s.conBiglietti = true
            val b = j.optJSONArray("biglietti") ?: JSONArray()
            for (i in 0 until b.length()) b.getJSONObject(i).let { s.biglietti.getOrPut(it.optString("h")) { Biglietto(it.optBoolean("s")) } }
            val m = j.optJSONArray("moderatori") ?: JSONArray()
            for (i in 0 until m.length()) s.moderatori += m.getString(i)
        }
        return dentro(s, "")
    }

    private fun entra(j: JSONObject): JSONObject {
        val s = stanze[j.optString("stanza")] ?: return no("La stanza non c'è.", "manca")
        if (s.parola != j.optString("parola")) return no("La parola d'accesso non è giusta.", "parola")
        if (!s.conBiglietti) return dentro(s, "")
        val h = sha(j.optString("biglietto"))
        val b = s.biglietti[h]?.takeIf { !it.revocato } ?: return no("Il tuo invito non vale più.", "biglietto")
        val chi = j.optString("chi")
        if (b.singolo && b.chi.isNotEmpty() && b.chi != chi) return no("Questo invito l'ha già usato un altro telefono.", "biglietto")
        b.chi = chi
        return dentro(s, h)
    }

    private fun leggi(j: JSONObject): JSONObject {
        val g = j.optString("gettone")
        val s = sessione(j) ?: return JSONObject().put("ok", false).put("cacciato", g in cacciati)
        val righe = JSONArray()
        s.righe.filter { it.getInt("id") > j.optInt("dopo") }.forEach { righe.put(it) }
        val r = JSONObject().put("ok", true).put("dentro", dentro(s.id)).put("adesso", adesso())
            .put("righe", righe).put("foglio_n", s.foglioN)
        if (j.optInt("info_n", -1) != s.infoN) r.put("info", s.info).put("info_n", s.infoN)
        return r
    }

    private fun scrivi(j: JSONObject): JSONObject {
        val s = stanze[j.optString("stanza")] ?: return no("La stanza non c'è.")
        if (sha(j.optString("scrive")) != s.scrive) return no("Qui non puoi scrivere.")
        val id = ++contatore
        s.righe += JSONObject().put("id", id).put("c", j.optString("c")).put("q", adesso())
        return JSONObject().put("ok", true).put("id", id)
    }

    private fun biglietti(j: JSONObject): JSONObject {
        val s = stanze[j.optString("stanza")] ?: return no("La stanza non c'è.")
        if (mia(j) == null && sha(j.optString("mod")) !in s.moderatori) return no("Non tieni questa stanza.")
        val nuovi = j.optJSONArray("aggiungi") ?: JSONArray()
        for (i in 0 until nuovi.length()) nuovi.getJSONObject(i).let {
            s.conBiglietti = true
            s.biglietti.getOrPut(it.optString("h")) { Biglietto(it.optBoolean("s")) }
        }
        val via = j.optJSONArray("revoca") ?: JSONArray()
        for (i in 0 until via.length()) {
            val h = via.getString(i)
            s.biglietti[h]?.revocato = true
            sessioni.entries.filter { it.value.stanza == s.id && it.value.biglietto == h }.forEach {
                cacciati += it.key; sessioni.remove(it.key)
            }
        }
        val mod = j.optJSONArray("mod_aggiungi") ?: JSONArray()
        for (i in 0 until mod.length()) s.moderatori += mod.getString(i)
        val elenco = JSONArray()
        s.biglietti.forEach { (h, b) ->
            if (!b.revocato) elenco.put(JSONObject().put("h", h).put("dentro", sessioni.values.count { it.stanza == s.id && it.biglietto == h }))
        }
        return JSONObject().put("ok", true).put("biglietti", elenco)
    }

    // POST /s/api/file (the sealed bytes) and GET /s/api/file/<id>, both with X-Stanza and X-Scrive.
    private fun allegato(r: Richiesta, id: String): Risposta {
        val s = stanze[r.intestazione("X-Stanza").orEmpty()]
        if (s == null || sha(r.intestazione("X-Scrive").orEmpty()) != s.scrive) return Risposta.json(no("Qui non puoi."), 403)
        if (r.metodo == "POST") {
            val nuovo = "f" + (++contatore)
            val scade = adesso() + (r.intestazione("X-Vita")?.toIntOrNull() ?: 3600)
            file[nuovo] = File(r.corpo, scade)
            return Risposta.json(JSONObject().put("ok", true).put("id", nuovo).put("scade", scade))
        }
        val f = file[id]?.takeIf { it.scade > adesso() } ?: return Risposta.json(no("Il file è scaduto."), 404)
        return Risposta(200, f.byte, "application/octet-stream")
    }
}
