package eu.taldevo.froway

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * MyWay: il feed personale. Raccoglie le novità dai siti dei propri gruppi e
 * contatti, dal proprio sito e dai canali, e le mostra con quattro grafiche (temi).
 *
 * Ogni fonte è indipendente: se una non risponde, le altre funzionano.
 */
object MyWay {

    /** I temi grafici: lo stesso contenuto, vestito come i grandi social. */
    enum class Tema(val nome: String) { INSTAGRAM("Instagram"), FACEBOOK("Facebook"), YOUTUBE("YouTube"), TIKTOK("TikTok") }

    fun tema(ctx: Context): Tema = runCatching {
        Tema.valueOf(ctx.getSharedPreferences(PREF, 0).getString("tema", Tema.INSTAGRAM.name)!!)
    }.getOrDefault(Tema.INSTAGRAM)
    fun scegliTema(ctx: Context, t: Tema) { ctx.getSharedPreferences(PREF, 0).edit().putString("tema", t.name).apply() }

    private fun pref(ctx: Context) = ctx.getSharedPreferences(PREF, 0)

    /** Lunghezza dell'anteprima del testo, come il "leggi tutto" dei social. */
    fun anteprima(ctx: Context): Int = pref(ctx).getInt("anteprima", ANTEPRIMA)
    fun scegliAnteprima(ctx: Context, n: Int) { pref(ctx).edit().putInt("anteprima", n).apply() }
    const val ANTEPRIMA = 140

    /** Le cose che l'utente ha escluso (per fonte, per tipo). */
    fun esclusi(ctx: Context, chi: String): Set<String> = pref(ctx).getStringSet(chi, emptySet()) ?: emptySet()
    fun escludi(ctx: Context, chi: String, cosa: String, fuori: Boolean) {
        val s = esclusi(ctx, chi).toMutableSet()
        if (fuori) s.add(cosa) else s.remove(cosa)
        pref(ctx).edit().putStringSet(chi, s).apply()
    }

    fun siti_nell_app(ctx: Context): Boolean = pref(ctx).getBoolean("siti_in_app", true)
    fun scegliSitiNellApp(ctx: Context, si: Boolean) { pref(ctx).edit().putBoolean("siti_in_app", si).apply() }

    /**
     * Apre un sito: dentro la app se l'utente lo chiede e il link è https,
     * altrimenti nel browser del telefono.
     */
    fun apriSito(ctx: Activity, indirizzo: String, titolo: String = "") {
        if (indirizzo.isBlank()) return
        if (siti_nell_app(ctx) && indirizzo.startsWith("https://")) {
            ctx.startActivity(Intent(ctx, PaginaGruppoActivity::class.java)
                .putExtra("indirizzo", indirizzo).putExtra("titolo", titolo))
        } else runCatching {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(indirizzo)))
        }
    }

    fun soloMedia(ctx: Context): Boolean = pref(ctx).getBoolean("solo_media", false)
    fun autoplay(ctx: Context): Boolean = pref(ctx).getBoolean("autoplay", true)
    fun scegliAutoplay(ctx: Context, si: Boolean) { pref(ctx).edit().putBoolean("autoplay", si).apply() }
    fun scegliSoloMedia(ctx: Context, si: Boolean) { pref(ctx).edit().putBoolean("solo_media", si).apply() }

    /** Parole da nascondere, separate da virgola ("scommessa, sport"). */
    fun parole(ctx: Context): String = pref(ctx).getString("parole", "") ?: ""
    fun scegliParole(ctx: Context, t: String) { pref(ctx).edit().putString("parole", t.take(500)).apply() }

    /** Passa tutti i filtri: fonte, tipo, solo-media e parole da nascondere. */
    fun filtra(ctx: Context, post: List<Post>): List<Post> {
        val fonti = esclusi(ctx, "fonti_escluse")
        val tipi = esclusi(ctx, "tipi_esclusi")
        val soloMedia = soloMedia(ctx)
        val parole = parole(ctx).split(',').map { it.trim().lowercase() }.filter { it.length >= 2 }
        return post.filter {
            it.fonteSito !in fonti && it.tipo !in tipi
                && (!soloMedia || it.haImmagine)
                && parole.none { p -> it.titolo.lowercase().contains(p) || it.testo.lowercase().contains(p) }
        }
    }

    /** Tutte le fonti presenti in cache: serve per il filtro "cosa vedo". */
    fun fontiViste(ctx: Context): List<Pair<String, String>> =
        inCache(ctx).map { it.fonteSito to it.fonte }.distinctBy { it.first }.sortedBy { it.first }

    /** La firma del commento sul sito (nome ed email). */
    fun firma(ctx: Context): Pair<String, String> {
        val pref = ctx.getSharedPreferences(PREF, 0)
        return (pref.getString("nome", "") ?: "") to (pref.getString("email", "") ?: "")
    }

    fun salvaFirma(ctx: Context, nome: String, email: String) {
        ctx.getSharedPreferences(PREF, 0).edit()
            .putString("nome", nome).putString("email", email).apply()
    }

    /**
     * Condivide un post sul proprio sito, con tutto il contenuto del
     * condiviso. Il titolo è la prima riga del commento o, senza commento,
     * il titolo del condiviso.
     */
    fun condividi(ctx: Context, p: Post, commento: String): String? {
        val c = p.condiviso ?: Condiviso(p.link, p.fonte, p.titolo, p.immagine, p.inizio(300), p.video)
        val html = buildString {
            if (commento.isNotBlank()) append("<p>").append(pulisci(commento).replace("\n","<br>")).append("</p>")
            append("<blockquote class=\"froway-condiviso\" data-link=\"${pulisci(c.link)}\" data-fonte=\"${pulisci(c.fonte)}\" ")
            append("data-titolo=\"${pulisci(c.titolo)}\" data-immagine=\"${pulisci(c.immagine)}\" data-testo=\"${pulisci(c.testo)}\" ")
            append("data-video=\"${pulisci(c.video)}\">")
            if (c.immagine.isNotBlank()) append("<p><img src=\"${pulisci(c.immagine)}\"></p>")
            append("<p><strong><a href=\"${pulisci(c.link)}\">${pulisci(c.titolo.ifBlank { c.link })}</a></strong></p>")
            if (c.testo.isNotBlank()) append("${pulisci(c.testo)}")
            append("<p><small>Da ${pulisci(c.fonte)}</small></p></blockquote>")
        }
        val oggetto = commento.lineSequence().firstOrNull()?.take(80)?.takeIf { it.isNotBlank() }
            ?: "Condiviso: ${c.titolo.take(70)}"
        val err = SitoSegreto.pubblicaSulMioSito(ctx, oggetto, commento.ifBlank { c.titolo }, html)
        // Pubblicato: lo si segnala al Deposito, senza badare all'esito.
        if (err == null) runCatching { Deposito.sito("pubblicato") }
        return err
    }

    private fun pulisci(s: String) = s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")

    // ----------------------------------------------------------- il modello

    data class Media(val video: Boolean, val url: String) {
        fun copertina(): String {
            if (!video) return url
            val id = Regex("(?:youtube(?:-nocookie)?\\.com/(?:embed/|watch\\?v=|shorts/)|youtu\\.be/)([A-Za-z0-9_-]{6,20})")
                .find(url)?.groupValues?.get(1)
            return if (id != null) "https://i.ytimg.com/vi/" + id + "/hqdefault.jpg" else ""
        }
        companion object {
            /** I media come li dà il feed: per ogni voce un tipo e un indirizzo. */
            fun elenco(a: JSONArray?, tipo: String = "tipo", indirizzo: String = "url"): List<Media> =
                (0 until (a?.length() ?: 0)).mapNotNull { a?.optJSONObject(it) }
                    .map { Media(it.optString(tipo) == "video" || it.optString(tipo) == "diretta",
                                  it.optString(indirizzo)) }
                    .filter { it.url.isNotBlank() }
        }
    }

    data class Post(
        val fonte: String,          // per chi la vede: il nome del gruppo/canale
        val fonteSito: String,      // chi l'ha detta: spazio del tenant, link del canale o host
        val tipo: String,
        val titolo: String,
        val testo: String,
        val immagine: String,
        val video: String,          // l'url del video, se la voce ne ha uno
        val link: String,
        val quando: Long,
        val prezzo: String,
        val idPost: Long = 0,       // per i commenti sul sito
        val videoVerticale: Boolean = false,
        val condiviso: Condiviso? = null,
        val media: List<Media> = emptyList(),   // i media del post, nell'ordine del sito
    ) {
        /** Il video: il proprio, quello del condiviso o il primo dei media. */
        private val videoVero: String get() = video.ifBlank { condiviso?.video ?: "" }.ifBlank { media.firstOrNull { it.video }?.url ?: "" }
        val haVideo: Boolean get() = videoVero.isNotBlank()
        val haImmagine: Boolean get() = copertina().isNotBlank()
        /** Carosello: più fotografie in un post, come in Instagram. */
        val carosello: Boolean get() = media.count { !it.video } >= 2 && media.none { it.video }
        /** È un reel: un video verticale, o più media con almeno un video. */
        val reel: Boolean get() = (haVideo && videoVerticale) || (media.size >= 2 && media.any { it.video })
        /** Le fotografie da mostrare: i media veri, o la copertina. */
        val foto: List<String> get() = media.filter { !it.video }.map { it.url }
            .ifEmpty { listOfNotNull(copertina().takeIf { it.isNotBlank() }) }
        /** Le prime righe del testo, per l'anteprima col "leggi tutto": tagliato SULLE PAROLE. */
        fun inizio(n: Int = 140): String {
            val t = testo.trim()
            return if (t.length > n) t.take(n).substringBeforeLast(' ') + "…" else t
        }
        /** La miniatura di un video YouTube, da link o da incorporamento. */
        fun miniaturaVideo(): String {
            val id = Regex("(?:youtube(?:-nocookie)?\\.com/(?:embed/|watch\\?v=|shorts/)|youtu\\.be/)([A-Za-z0-9_-]{6,20})")
                .find(videoVero)?.groupValues?.get(1)
            return if (id != null) "https://i.ytimg.com/vi/" + id + "/hqdefault.jpg" else ""
        }
        fun copertina(): String = immagine.ifBlank { media.firstOrNull { !it.video }?.url ?: "" }
            .ifBlank { condiviso?.immagine ?: "" }.ifBlank { miniaturaVideo() }
        /** Il video da far partire al tap. */
        fun videoDaAprire(): String = videoVero
        fun json(): JSONObject = JSONObject()
            .put("fonte", fonte).put("fonte_sito", fonteSito).put("tipo", tipo).put("titolo", titolo)
            .put("testo", testo).put("immagine", immagine).put("video", video).put("link", link)
            .put("quando", quando).put("prezzo", prezzo).put("id_post", idPost).put("vv", videoVerticale)
            .put("condiviso", condiviso?.json())
            .put("media", JSONArray(media.map { JSONObject().put("tipo", if (it.video) "video" else "immagine").put("url", it.url) }))
        companion object {
            fun da(j: JSONObject) = Post(
                j.optString("fonte"), j.optString("fonte_sito"), j.optString("tipo"), j.optString("titolo"),
                j.optString("testo"), j.optString("immagine"), j.optString("video"), j.optString("link"),
                j.optLong("quando"), j.optString("prezzo"),
                j.optLong("id_post"), j.optBoolean("vv"),
                j.optJSONObject("condiviso")?.let { Condiviso.da(it) },
                Media.elenco(j.optJSONArray("media")))
        }
    }

    /** Il post condiviso portato per intero. */
    data class Condiviso(
        val link: String, val fonte: String, val titolo: String,
        val immagine: String, val testo: String, val video: String,
    ) {
        fun json(): JSONObject = JSONObject().put("link", link).put("fonte", fonte)
            .put("titolo", titolo).put("immagine", immagine).put("testo", testo).put("video", video)
        companion object {
            fun da(j: JSONObject): Condiviso? {
                val c = Condiviso(j.optString("link"), j.optString("fonte"), j.optString("titolo"),
                    j.optString("immagine"), j.optString("testo"), j.optString("video"))
                return c.takeIf { it.link.isNotBlank() || it.titolo.isNotBlank() }
            }
        }
    }

    // ------------------------------------------------------------ la cache

    /** Un commento vero del tenant: il portavoce va capito a colpo d'occhio. */
    class Commento(val nome: String, val testo: String, val quando: String,
                   val redazione: Boolean, val risposta: Boolean)

    // La cache del feed, in JSON
    private val chiuso = Any()
    private const val TENUTI = 400
    private const val PREF = "froway_myway"
    private fun cartella(ctx: Context) = File(ctx.filesDir, "myway").apply { mkdirs() }
    private fun fileCache(ctx: Context) = File(cartella(ctx), "feed.json")

    fun inCache(ctx: Context): List<Post> = synchronized(chiuso) {
        runCatching {
            val a = JSONObject(fileCache(ctx).readText()).optJSONArray("post") ?: JSONArray()
            (0 until a.length()).map { Post.da(a.getJSONObject(it)) }
        }.getOrElse { emptyList() }
    }

    private fun stato(ctx: Context): JSONObject = runCatching {
        JSONObject(fileCache(ctx).readText()).optJSONObject("fonti") ?: JSONObject()
    }.getOrElse { JSONObject() }

    private fun salva(ctx: Context, post: List<Post>, fonti: JSONObject) = synchronized(chiuso) {
        val file = fileCache(ctx)
        val tmp = File(file.path + ".tmp")
        tmp.writeText(JSONObject()
            .put("post", JSONArray(post.map { it.json() }))
            .put("fonti", fonti).toString())
        tmp.renameTo(file)
    }

    // ------------------------------------------- le tre tribù di fonti

    /** La risposta di un sito: anche il "non è cambiato" ha il suo esito. */
    private class Risposta(val codice: Int, val json: JSONObject?, val etag: String, val modificato: String)

    private fun leggi(indirizzo: String, etag: String = "", modificato: String = ""): Risposta =
        runCatching {
            val c = (URL(indirizzo).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 10000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", ModelliAi.UA)
                if (etag.isNotBlank()) setRequestProperty("If-None-Match", etag)
                if (modificato.isNotBlank()) setRequestProperty("If-Modified-Since", modificato)
            }
            val codice = c.responseCode
            if (codice == 304) { c.disconnect(); Risposta(304, null, etag, modificato) }
            else {
                // oltre i 3 MB la risposta non si legge come JSON
                val corpo = c.inputStream.use { it.readBytes() }
                val j = if (corpo.size <= 3_000_000) JSONObject(String(corpo)) else null
                val r = Risposta(codice, j, c.getHeaderField("ETag") ?: "",
                    c.getHeaderField("Last-Modified") ?: "")
                c.disconnect(); r
            }
        }.getOrElse { Log.w("", "MyWay: non leggo $indirizzo", it); Risposta(0, null, "", "") }

    /** Le date dei feed si leggono in UTC; se nessun formato va, 0. */
    private fun istante(s: String): Long {
        if (s.isBlank()) return 0L
        for (f in listOf("yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm:ss"))
            runCatching {
                // Locale.ROOT: il formato non dipende dalla lingua del telefono.
                val fmt = SimpleDateFormat(f, Locale.ROOT)
                fmt.timeZone = TimeZone.getTimeZone("UTC")
                return fmt.parse(s)!!.time
            }
        return 0L
    }

    /** 1) i tenant amici: basta un GET al loro /froway/feed.json. */
    private fun dalTenant(sito: String, prima: JSONObject?): Novita? {
        val dopo = prima?.optString("adesso") ?: ""
        val url = sito.trimEnd('/') + "/froway/feed.json" +
            if (dopo.isNotBlank()) "?dopo=" + URLEncoder.encode(dopo, "UTF-8") else ""
        val j = leggi(url).json ?: return null
        val nome = j.optJSONObject("sito")?.optString("nome").orEmpty().ifBlank { Uri.parse(sito).host.orEmpty() }
        val a = j.optJSONArray("voci") ?: JSONArray()
        val post = (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { v ->
            Post(nome, sito, v.optString("tipo", "post"), v.optString("titolo").trim(),
                v.optString("testo"), v.optString("immagine"), v.optString("video"), v.optString("link"),
                istante(v.optString("quando")), v.optString("prezzo"))
        }
        return Novita("t|" + sito, post, tutti = dopo.isBlank(),
            stato = JSONObject().put("adesso", j.optString("adesso")))
    }

    /** 2) qualunque sito web: il suo /feed.json. */
    private fun dalSito(indirizzo: String, chi: String, prima: JSONObject?): Novita? {
        val feedUrl = indirizzo.trimEnd('/') + "/feed.json"
        val r = leggi(feedUrl, prima?.optString("etag").orEmpty(),
            prima?.optString("mod").orEmpty())
        if (r.codice == 304) // non è cambiato: nessun post nuovo, lo stato resta
            return Novita("s|" + indirizzo, emptyList(), tutti = false, stato = prima ?: JSONObject())
        val j = r.json ?: return null
        val nome = chi.ifBlank { j.optString("title") }
        val a = j.optJSONArray("items") ?: JSONArray()
        val post = (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { v ->
            daVoce(nome, indirizzo, v)
        }
        return Novita("s|" + indirizzo, post, tutti = true,
            stato = JSONObject().put("etag", r.etag).put("mod", r.modificato))
    }

    private fun daVoce(nome: String, indirizzo: String, v: JSONObject): Post {
        // La diretta si segnala in testa al titolo
        val prefisso = if (v.optBoolean("in_diretta")) "🔴 In diretta · " else ""
        val t = prefisso + v.optString("title").trim()
        // se date_published manca o non si legge, vale 0
        val quando = istante(v.optString("date_published"))
        // L'id del post serve per commenti-dati/{id}.json
        return Post(nome, indirizzo, "post", t, v.optString("summary"), v.optString("image"),
            v.optString("video"), v.optString("url"), quando, "",
            idPost = v.optLong("post_id"),
            videoVerticale = v.optBoolean("video_verticale"),
            condiviso = v.optJSONObject("condiviso")?.let { Condiviso.da(it) },
            media = Media.elenco(v.optJSONArray("media")))
    }

    /**
     * Per gli scrolli indietro: il link alla pagina successiva del feed del
     * tenant, letto dal feed vivo.
     */
    fun primaDopo(indirizzo: String): String =
        leggi(indirizzo.trimEnd('/') + "/feed.json").json?.optString("next_url") ?: ""

    /** Un giro di pagine del feed del tenant: i post e il prossimo giro, se c'è. */
    class Pagina(val post: List<Post>, val dopo: String)

    /** Lo scroll infinito: i siti a turno, ognuno con la sua prossima pagina d'archivio. */
    class Tocche(private val turni: ArrayDeque<Triple<String, String, String>>) {
        /** I post della pagina che tocca; null quando gli archivi sono finiti. */
        fun prossima(ctx: Context): List<Post>? {
            while (true) {
                val (indirizzo, nome, url) = turni.removeFirstOrNull() ?: return null
                val p = pagina(ctx, indirizzo, nome, url) ?: continue
                if (p.dopo.isNotBlank()) turni.addLast(Triple(indirizzo, nome, p.dopo))
                return p.post
            }
        }
        companion object {
            /** Il giro per queste fonti (indirizzo, nome): la prima pagina d'archivio di ognuna. */
            fun di(fonti: List<Pair<String, String>>) = Tocche(ArrayDeque(fonti.mapNotNull { (ind, nome) ->
                primaDopo(ind).takeIf { it.isNotBlank() }?.let { Triple(ind, nome, it) } }))
        }
    }

    fun pagina(ctx: Context, indirizzo: String, nome: String, url: String): Pagina? {
        // Solo link del feed di QUESTO tenant: mai fetch di URL costruiti da fuori.
        if (!url.startsWith(indirizzo.trimEnd('/') + "/feed-archivio-")) return null
        val cartella = File(ctx.filesDir, "myway_pagine").apply { mkdirs() }
        val id = MessageDigest.getInstance("SHA-1")
            .digest(url.toByteArray()).joinToString("") { "%02x".format(it) } + ".json"
        val f = File(cartella, id)
        val gia = runCatching { JSONObject(f.readText()) }.getOrNull()
        val voci = gia?.optJSONArray("items")?.length() ?: 0
        // Le pagine piene (40 voci) restano in casa; quelle monche o vecchie di
        // un giorno si rileggono. Se il sito non risponde, vale la copia in casa.
        val stale = System.currentTimeMillis() - f.lastModified() > 24L * 3600_000L
        val j = if (gia == null || voci < 40 || stale) {
            leggi(url).json?.also { runCatching { f.writeText(it.toString()) } } ?: gia
        } else gia
        val json = j ?: return null
        val a = json.optJSONArray("items") ?: JSONArray()
        val post = (0 until a.length()).mapNotNull { a.optJSONObject(it) }
            .map { daVoce(nome, indirizzo, it) }
        return Pagina(post, json.optString("next_url"))
    }

    /** 3) i canali: le loro voci diventano post. */
    private fun dalCanale(id: Int, nome: String): Novita? {
        val j = runCatching { Deposito.canale("voci", JSONObject().put("id", id)) }
            .getOrNull() ?: return null
        val a = j.optJSONArray("voci") ?: return null
        val post = (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { v ->
            Post(nome, "canale:$id", "canale", v.optString("titolo").trim(),
                v.optString("riassunto"), v.optString("immagine"), "", v.optString("link"),
                v.optLong("istante") * 1000, "")
        }
        return Novita("c|canale:$id", post, tutti = true, stato = JSONObject())
    }

    private fun fonti(ctx: Context): List<Pair<String, (JSONObject?) -> Novita?>> {
        val f = mutableListOf<Pair<String, (JSONObject?) -> Novita?>>()
        // 1) i tenant amici: ogni tenant_space dei propri gruppi
        Gruppi.tutti(ctx).filter { !it.fuori && it.spazioSito.isNotBlank() }
            .map { it.spazioSito }.distinct().forEach { s ->
                f.add(("t|" + s) to { prima -> dalTenant(s, prima) })
            }
        // 2) i siti dei contatti in rubrica: il Deposito li dà a partire dai loro telefoni
        runCatching {
            Deposito.sveglio(ctx); check(Deposito.pronto(ctx))
            val idPerTelefono = HashMap<String, String>()
            Rubrica.persone(ctx).filter { !it.ai && !it.soloWhatsApp }.forEach { p ->
                p.dispositivi.forEach { idPerTelefono[it.deviceId] = p.nome }
            }
            if (idPerTelefono.isNotEmpty()) {
                val j = JSONObject().put("telefoni", JSONArray(idPerTelefono.keys.toList()))
                val a = Deposito.sito("siti", j).optJSONArray("siti") ?: JSONArray()
                (0 until a.length()).mapNotNull { a.optJSONObject(it) }
                    .map { it.optString("indirizzo") to (idPerTelefono[it.optString("telefono")] ?: "") }
                    .distinctBy { it.first }.forEach { (ind, chi) ->
                        f.add(("s|" + ind) to { prima -> dalSito(ind, chi, prima) })
                    }
            }
        }
        // 3) il proprio sito, se c'è e non è già tra le fonti
        val web = SitoSegreto.indirizzoWeb(ctx)
        if (web.isNotBlank() && f.none { it.first == "s|" + web })
            f.add(("s|" + web) to { prima -> dalSito(web, "", prima) })
        // 4) i canali di cui si è membri
        runCatching { Canali.miei(ctx) }.getOrElse { emptyList() }
            .filter { it.membro }.forEach { c ->
                f.add("c|canale:${c.id}" to { _ -> dalCanale(c.id, c.nome) })
            }
        return f
    }

    private class Novita(val chiave: String, val post: List<Post>, val tutti: Boolean, val stato: JSONObject)

    /** Un giro completo: interroga tutte le fonti, aggiorna la cache, la restituisce. */
    fun aggiorna(ctx: Context): List<Post> {
        val vecchi = inCache(ctx)
        val statiVecchi = stato(ctx)
        val fonti = fonti(ctx)
        val attive = fonti.map { it.first }.toSet()
        val pool = Executors.newFixedThreadPool(minOf(6, fonti.size).coerceAtLeast(1))
        val novita = runCatching {
            pool.invokeAll(fonti.map { (k, f) -> Callable { f(statiVecchi.optJSONObject(k)) } },
                25, TimeUnit.SECONDS)
                .mapNotNull { runCatching { it.get() }.getOrNull() }
        }.getOrElse { emptyList() }
        pool.shutdownNow()
        // Fusione: i post vecchi che non hanno portato novità restano; quelli
        // delle fonti che hanno risposto col NUOVO ELENCO COMPLETO sono
        // rimpiazzati in blocco: così un post cancellato sparisce davvero.
        val mappa = LinkedHashMap<String, Post>()
        val chiave = { p: Post -> p.link.ifBlank { p.fonte + "|" + p.titolo } }
        val completi = novita.filter { it.tutti }.map { it.chiave.substringAfter('|') }.toSet()
        vecchi.filter {
            ("t|" + it.fonteSito in attive || "s|" + it.fonteSito in attive || "c|" + it.fonteSito in attive)
                && it.fonteSito !in completi
        }.forEach { mappa[chiave(it)] = it }
        novita.forEach { n -> n.post.filter { it.titolo.isNotBlank() || it.testo.isNotBlank() }
            .forEach { mappa[chiave(it)] = it } }
        val tenuti = mappa.values.sortedByDescending { it.quando }.take(TENUTI)
        val stati = JSONObject()
        attive.forEach { k -> novita.firstOrNull { it.chiave == k }?.stato?.let { stati.put(k, it) }
            ?: statiVecchi.optJSONObject(k)?.let { stati.put(k, it) } }
        salva(ctx, tenuti, stati)
        return tenuti
    }

    // ------------------------------------------------- la ricerca sul web

    /** La ricerca web pubblica: da una parola, dritto al feed. */
    const val CERCA_WEB = "https://cerca.example/search/json"

    /** Cerca sul motore di ricerca web e restituisce post pronti da vedere. */
    fun cercaWeb(q: String, limite: Int = 30): List<Post> {
        val url = URL("$CERCA_WEB?q=${URLEncoder.encode(q, "UTF-8")}&limite=$limite")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 12000
        }
        val testo = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
        val a = JSONObject(testo).optJSONArray("risultati") ?: return emptyList()
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }.mapNotNull { r ->
            val link = r.optString("url")
            if (!link.startsWith("https://")) return@mapNotNull null
            val immagine = r.opt("immagine") as? String ?: ""
            Post(r.optString("fonte").ifBlank { Uri.parse(link).host ?: "" }, "web:${Uri.parse(link).host ?: ""}",
                r.optString("tipo").ifBlank { "web" }, r.optString("titolo"), r.optString("riassunto"),
                immagine.takeIf { it.startsWith("https://") } ?: "", "", link, 0, r.optString("prezzo"))
        }.distinctBy { it.link }
    }

    // ------------------------------------------ i commenti veri del sito

    /** I commenti di un post: [commenti, aperti]. Solo il tenant d'origine li ha. */
    fun commenti(p: Post): Pair<List<Commento>, Boolean>? {
        if (p.idPost <= 0) return null
        val j = leggi("${p.fonteSito.trimEnd('/')}/commenti-dati/${p.idPost}.json").json ?: return null
        val a = j.optJSONArray("commenti") ?: JSONArray()
        val lista = (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { o ->
            Commento(o.optString("nome"), o.optString("testo"), o.optString("quando"),
                o.optBoolean("redazione"), o.optLong("risposta_a") > 0)
        }
        return lista to j.optBoolean("aperti")
    }

    /**
     * Lascia un commento nel sito, come lo lascerebbe chi vi legge. Un 3xx è
     * il sì, se la Location non parla di errore.
     * Ritorna null se è andata, oppure il motivo da far leggere.
     */
    fun commenta(p: Post, nome: String, email: String, testo: String): String? {
        return runCatching {
            val c = (URL("${p.fonteSito.trimEnd('/')}/commenti/${p.idPost}")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"; doOutput = true; instanceFollowRedirects = false
                connectTimeout = 8000; readTimeout = 15000
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            }
            val dati = mapOf("name" to nome, "email" to email, "body" to testo,
                "consent" to "", "website" to "")
            c.outputStream.use { it.write(dati.entries.joinToString("&") { (k, v) ->
                URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
            }.toByteArray()) }
            val codice = c.responseCode
            val dove = c.getHeaderField("Location") ?: ""
            c.disconnect()
            when {
                codice in 300..399 && !dove.contains("errore", true) -> null
                codice in 300..399 -> "Il sito non ha accettato il commento."
                codice in 200..399 -> null
                codice == 429 -> "Troppi commenti: riprova più tardi."
                else -> "Il sito non risponde (errore $codice)."
            }
        }.getOrElse { "Il sito non risponde: riprova." }
    }

    /** Ordina per il tema: i video più in alto su YouTube, ecc. */
    fun ordina(post: List<Post>, tema: Tema): List<Post> = when (tema) {
        Tema.YOUTUBE, Tema.TIKTOK -> post.filter { it.haVideo } + post.filter { !it.haVideo && it.haImmagine } +
            post.filter { !it.haVideo && !it.haImmagine }
        Tema.INSTAGRAM -> post.filter { it.haImmagine } + post.filter { !it.haImmagine }
        Tema.FACEBOOK -> post
    }
}
