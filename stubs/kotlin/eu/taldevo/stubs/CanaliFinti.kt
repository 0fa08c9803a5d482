// STAND-IN: the channel actions of the deposit (https://deposito.example/canale/<azione>, client
// eu.taldevo.froway.Canali). The real server reads sites and Google News; here a run registers the
// sites it knows ([sito]) and publishes articles into a channel ([pubblica]). Channels keep their
// owner, members, mutes, invite token, articles and what each device has read and been told.
package eu.taldevo.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

object CanaliFinti {
    private class Voce(val id: Int, val titolo: String, val link: String, val riassunto: String, val quando: String)
    private class Canale(val id: Int, var nome: String, val sito: String, val fonte: JSONObject, val padrone: String) {
        val gettone = UUID.randomUUID().toString().replace("-", "")
        val membri = linkedSetOf(padrone)
        val muti = HashSet<String>()
        val voci = ArrayList<Voce>()
        val letto = HashMap<String, Int>()
        val detto = HashMap<String, Int>()
    }

    private class Sito(val indirizzo: String, val nome: String, val tipo: String, val categorie: List<Triple<String, String, String>>)

    private val canali = LinkedHashMap<Int, Canale>()
    private val siti = LinkedHashMap<String, Sito>()
    private var contatore = 0

    fun avvia() { DepositoFinto.azioni["canale"] = { io, azione, j -> gestisci(io, azione, j) } }

    /** A site the server can read: tipo "wp" or "feed", categories as (id, nome, feed). */
    @Synchronized fun sito(indirizzo: String, nome: String, tipo: String, categorie: List<Triple<String, String, String>>) {
        siti[indirizzo.trimEnd('/')] = Sito(indirizzo.trimEnd('/'), nome, tipo, categorie)
    }

    /** A new article in a channel, as the server would find it on the channel's site. */
    @Synchronized fun pubblica(id: Int, titolo: String, link: String, riassunto: String = "") {
        val c = canali.getValue(id)
        c.voci += Voce(c.voci.size + 1, titolo, link, riassunto, ora())
    }

    private fun ora() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())

    private fun json(c: Canale, io: String) = JSONObject().put("id", c.id).put("nome", c.nome).put("sito", c.sito)
        .put("mio", c.padrone == io).put("membro", io in c.membri).put("silenzioso", io in c.muti)
        .put("invito", "https://${DepositoFinto.HOST}/k/${c.gettone}").put("membri", c.membri.size)
        .put("da_leggere", c.voci.size - (c.letto[io] ?: 0)).put("guasto", "")
        .put("ultimo", c.voci.lastOrNull()?.let { JSONObject().put("titolo", it.titolo).put("quando", it.quando) })

    private fun voci(c: Canale) = JSONArray(c.voci.reversed().map {
        JSONObject().put("id", it.id).put("titolo", it.titolo).put("link", it.link).put("riassunto", it.riassunto)
            .put("quando", it.quando).put("istante", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(it.quando)!!.time / 1000)
    })

    private fun no(perche: String) = JSONObject().put("ok", false).put("errore", perche)

    @Synchronized fun gestisci(io: String, azione: String, j: JSONObject): JSONObject {
        val ok = JSONObject().put("ok", true)
        val c = canali[j.optInt("id")]
        val daGettone = canali.values.firstOrNull { it.gettone == j.optString("gettone") }
        return when (azione) {
            "miei" -> ok.put("canali", JSONArray(canali.values.filter { io in it.membri }.map { json(it, io) }))
            "categorie" -> {
                val s = siti[j.optString("sito").let { if (it.startsWith("http")) it else "https://$it" }.trimEnd('/')]
                    ?: return no("Il sito non risponde, o non ha categorie né feed.")
                ok.put("sito", s.indirizzo).put("tipo", s.tipo).put("categorie", JSONArray(s.categorie.map { (id, nome, feed) ->
                    JSONObject().put("id", id).put("nome", nome).put("feed", feed)
                        .put("quanti", canali.values.flatMap { it.voci }.count { v -> v.link.startsWith(s.indirizzo) })
                }))
            }
            "crea" -> {
                if (j.optString("nome").isBlank()) return no("Serve un nome.")
                val nuovo = Canale(++contatore, j.optString("nome").take(60), j.optString("sito"), j, io)
                canali[nuovo.id] = nuovo
                ok.put("canale", json(nuovo, io))
            }
            "fonti" -> {
                val cerca = j.optString("cerca").trim()
                ok.put("fonti", JSONArray(siti.values.filter { it.tipo == "feed" }.map { s ->
                    JSONObject().put("nome", s.nome).put("sito", s.indirizzo).put("sezioni", JSONArray(s.categorie.map {
                        JSONObject().put("nome", it.second).put("feed", it.third)
                    }))
                })).apply {
                    if (cerca.isNotEmpty()) put("ricerca", JSONObject().put("nome", cerca).put("sito", "https://news.google.com")
                        .put("feed", "https://news.google.com/rss/search?q=${URLEncoder.encode(cerca, "UTF-8")}&hl=${j.optString("lingua", "it")}")
                        .put("titoli", JSONArray(canali.values.flatMap { it.voci }.map { it.titolo }
                            .filter { it.contains(cerca, ignoreCase = true) }.distinct().take(5))))
                }
            }
            "anteprima" -> daGettone?.let { ok.put("canale", json(it, io)).put("voci", voci(it)) } ?: no("Invito non valido.")
            "entra" -> daGettone?.let { if (it.membri.add(io)) it.detto[io] = it.voci.size; ok.put("canale", json(it, io)) } ?: no("Invito non valido.")
            "voci" -> c?.takeIf { io in it.membri }?.let {
                it.letto[io] = it.voci.size; it.detto[io] = it.voci.size
                ok.put("canale", json(it, io)).put("voci", voci(it))
            } ?: no("Canale sconosciuto.")
            "silenzia" -> c?.takeIf { io in it.membri }?.let { if (j.optBoolean("si")) it.muti += io else it.muti -= io; ok }
                ?: no("Canale sconosciuto.")
            "elimina" -> c?.takeIf { it.padrone == io }?.let { canali.remove(it.id); ok } ?: no("Il canale non è tuo.")
            "esci" -> c?.takeIf { io in it.membri && it.padrone != io }?.let { it.membri -= io; ok } ?: no("Non ne fai parte.")
            "novita" -> ok.put("novita", JSONArray(canali.values.filter { io in it.membri && io !in it.muti }.flatMap { k ->
                val da = k.detto[io] ?: 0
                k.detto[io] = k.voci.size
                k.voci.drop(da).map { JSONObject().put("canale", k.id).put("canale_nome", k.nome).put("titolo", it.titolo) }
            }))
            else -> throw IllegalArgumentException("canale: azione sconosciuta $azione")
        }
    }
}
