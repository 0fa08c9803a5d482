// STAND-IN: other people's sites as MyWay reads them (/froway/feed.json of a group's space,
// /feed.json with ETag and /feed-archivio-N.json of any site, /commenti-dati/<id>.json and the
// comment form POST /commenti/<id>), and the public web search at https://cerca.example/search/json
// over the articles of those sites. A run puts a site behind a host with [sito] and writes on it
// with [pubblica] (an article may hold several media, each "immagine" or "video" with its address)
// and puts pictures on it with [foto] (/immagini/<nome>, each download counted); a
// comment from the app waits until the site's owner accepts it ([approva]).
package eu.taldevo.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object FeedFinti {
    const val CERCA = "cerca.example"
    private const val VIVI = 20      // voci nel feed vivo
    private const val PAGINA = 40    // voci per pagina d'archivio

    private class Commento(val nome: String, val testo: String, val quando: String) { var accettato = false }
    private class Articolo(val id: Long, val titolo: String, val testo: String, val immagine: String,
                           val video: String, val quando: Long, val media: List<Pair<String, String>>) {
        val commenti = ArrayList<Commento>()
    }
    private class Sito(val host: String, val nome: String) {
        val articoli = ArrayList<Articolo>()    // dal più nuovo
        var commentiAperti = true
    }

    private val siti = LinkedHashMap<String, Sito>()
    private val foto = HashMap<String, ByteArray>()      // indirizzo -> immagine
    private val scaricate = HashMap<String, Int>()
    private var contatore = 0L

    fun avvia() = Server.sito(CERCA) { r -> synchronized(this) { cerca(r) } }

    /** A site behind [host], named [nome]. */
    @Synchronized fun sito(host: String, nome: String) {
        siti.getOrPut(host) { Sito(host, nome) }
        Server.sito(host) { r -> synchronized(this) { rispondi(siti.getValue(host), r) } }
    }

    /** A new article; [quando] in ms. Returns its id. */
    @Synchronized fun pubblica(host: String, titolo: String, testo: String, immagine: String = "", video: String = "",
                               quando: Long = System.currentTimeMillis(), media: List<Pair<String, String>> = emptyList()): Long {
        val a = Articolo(++contatore, titolo, testo, immagine, video, quando, media)
        siti.getValue(host).articoli.apply { add(a); sortByDescending { it.quando } }
        return a.id
    }

    /** The owner accepts the comments waiting on an article; returns how many. */
    @Synchronized fun approva(host: String, id: Long): Int =
        siti.getValue(host).articoli.first { it.id == id }.commenti.filter { !it.accettato }.onEach { it.accettato = true }.size

    /** A picture on the site; returns its address. */
    @Synchronized fun foto(host: String, nome: String, dati: ByteArray) = "https://$host/immagini/$nome".also { foto[it] = dati }

    /** How many times the picture at [indirizzo] was downloaded. */
    @Synchronized fun scaricate(indirizzo: String) = scaricate[indirizzo] ?: 0

    @Synchronized fun chiudiCommenti(host: String) { siti.getValue(host).commentiAperti = false }

    private fun iso(ms: Long) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))

    private fun link(s: Sito, a: Articolo) = "https://${s.host}/articolo-${a.id}/"

    private fun voce(s: Sito, a: Articolo) = JSONObject().put("url", link(s, a)).put("title", a.titolo)
        .put("summary", a.testo.take(300)).put("image", a.immagine).put("video", a.video)
        .put("date_published", iso(a.quando)).put("post_id", a.id)
        .put("media", JSONArray(a.media.map { (tipo, url) -> JSONObject().put("tipo", tipo).put("url", url) }))

    private fun pagina(s: Sito, da: Int, quante: Int, dopo: Int): JSONObject {
        val j = JSONObject().put("title", s.nome).put("items", JSONArray(s.articoli.drop(da).take(quante).map { voce(s, it) }))
        if (s.articoli.size > da + quante) j.put("next_url", "https://${s.host}/feed-archivio-$dopo.json")
        return j
    }

    private fun rispondi(s: Sito, r: Richiesta): Risposta {
        val archivio = Regex("^/feed-archivio-(\\d+)\\.json$").find(r.percorso)
        val dati = Regex("^/commenti-dati/(\\d+)\\.json$").find(r.percorso)
        val commento = Regex("^/commenti/(\\d+)$").find(r.percorso)
        val immagine = "https://${s.host}${r.percorso}"
        return when {
            immagine in foto -> { scaricate.merge(immagine, 1, Int::plus); Risposta(200, foto.getValue(immagine), "image/png") }
            r.percorso == "/froway/feed.json" -> {
                val dopo = r.query["dopo"].orEmpty()
                Risposta.json(JSONObject().put("sito", JSONObject().put("nome", s.nome)).put("adesso", iso(System.currentTimeMillis()))
                    .put("voci", JSONArray(s.articoli.take(VIVI).filter { dopo.isEmpty() || iso(it.quando) > dopo }.map {
                        JSONObject().put("tipo", "post").put("titolo", it.titolo).put("testo", it.testo).put("immagine", it.immagine)
                            .put("video", it.video).put("link", link(s, it)).put("quando", iso(it.quando))
                    })))
            }
            r.percorso == "/feed.json" -> {
                val etag = "\"${s.articoli.size}-${s.articoli.firstOrNull()?.id ?: 0}\""
                if (r.intestazione("If-None-Match") == etag) Risposta(304, ByteArray(0))
                else Risposta.json(pagina(s, 0, VIVI, 1), intestazioni = mapOf("ETag" to etag))
            }
            archivio != null -> {
                val n = archivio.groupValues[1].toInt()
                if (n < 1 || VIVI + (n - 1) * PAGINA >= s.articoli.size) Risposta.testo("non c'è", 404)
                else Risposta.json(pagina(s, VIVI + (n - 1) * PAGINA, PAGINA, n + 1))
            }
            dati != null -> {
                val a = s.articoli.firstOrNull { it.id == dati.groupValues[1].toLong() } ?: return Risposta.testo("non c'è", 404)
                Risposta.json(JSONObject().put("aperti", s.commentiAperti).put("commenti", JSONArray(a.commenti.filter { it.accettato }.map {
                    JSONObject().put("nome", it.nome).put("testo", it.testo).put("quando", it.quando)
                        .put("redazione", false).put("risposta_a", 0)
                })))
            }
            commento != null && r.metodo == "POST" -> {
                val a = s.articoli.firstOrNull { it.id == commento.groupValues[1].toLong() } ?: return Risposta.testo("non c'è", 404)
                val campi = r.testo().split('&').filter { '=' in it }.associate {
                    URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
                }
                val buono = s.commentiAperti && listOf("name", "email", "body").all { !campi[it].isNullOrBlank() }
                if (buono) a.commenti += Commento(campi.getValue("name"), campi.getValue("body"), iso(System.currentTimeMillis()))
                Risposta(303, ByteArray(0), intestazioni = mapOf("Location" to link(s, a) +
                    if (buono) "?commento=in-attesa" else "?errore=commento"))
            }
            else -> Risposta.testo("non c'è", 404)
        }
    }

    private fun cerca(r: Richiesta): Risposta {
        val parole = r.query["q"].orEmpty().split(Regex("\\s+")).filter { it.isNotBlank() }
        val limite = r.query["limite"]?.toIntOrNull() ?: 30
        val trovati = siti.values.flatMap { s -> s.articoli.map { s to it } }
            .filter { (_, a) -> parole.isNotEmpty() && parole.all { p -> a.titolo.contains(p, true) || a.testo.contains(p, true) } }
            .take(limite)
        return Risposta.json(JSONObject().put("risultati", JSONArray(trovati.map { (s, a) ->
            JSONObject().put("url", link(s, a)).put("titolo", a.titolo).put("riassunto", a.testo.take(300))
                .put("fonte", s.nome).put("tipo", "web").put("immagine", a.immagine)
        })))
    }
}
