/*
 * Runs actions on the articles and settings of the phone's sites, each taking a JSON argument
 * object and returning either a JSON string or plain text starting with "errore:". esegui
 * dispatches by action name, and every action first passes the site through controlla, which turns
 * a blank site into "web" and throws IllegalArgumentException for anything refused. Searches and
 * reads query the site's SQLite database directly through leggiDb, opened read-only. Creating,
 * editing and deleting articles, uploading images and changing settings all go through the
 * SitoSegreto panel calls, and the code inspects the status code and the second or third string of
 * each reply. An image arrives over several calls as base64 chunks appended to a cache file, and
 * each reply carries the upload id the caller must send back.
 */
package eu.taldevo.froway

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import java.io.File
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Le azioni sugli articoli dei siti del telefono, piccole per giro: si cerca
 * prima e si guarda l'id, si legge un articolo a tratti, i salvataggi passano
 * dai moduli del pannello del sito.
 */
object SitoStrumenti {

    /**
     * Default and upper bound for the characters returned by one leggi call. The lower bound of
     * 200 is applied in leggi.
     */
    private const val TRATTO = 6_000        // caratteri di testo per giro
    /**
     * Cap on results per cerca page. The requested quanti is clamped to 1..25, so 0 becomes 1 and
     * 100 becomes 25.
     */
    private const val PAGINA_MAX = 25
    /**
     * This is 15 × 1024 × 1024 = 15,728,640 bytes. It is checked before each append, so the
     * partial file never grows past it.
     */
    private const val IMMAGINE_MAX = 15 * 1024 * 1024

    // le manopole del pannello che vale la pena poter toccare, col nome del modulo
    private val IMPOSTAZIONI = linkedMapOf(
        "nome" to "site_name",
        "bio" to "description",
        "colore" to "accent",
        "tema" to "theme",
        "logo" to "logo",
        "banner" to "banner",
        "social" to "social",
        "menu" to "menu",
        "piede" to "footer",
        "colonne_piede" to "footer_columns",
        "commenti" to "comments_on",
        "commenti_chiusi_dopo_giorni" to "comments_close_days",
        "per_pagina" to "per_page",
        "correlati" to "related",
        "condivisione" to "share_nets",
        "modo_colore" to "color_mode",
        "interruttore_colore" to "mode_toggle",
        "lingua" to "lang"
    )

    /** Le stanze del telefono: quando non si dice quale, si parla col sito web. */
    fun siti(ctx: Context, soloWeb: Boolean): JSONArray {
        // The web entry appears only when the web address is non-blank, and rooms appear only
        // without soloWeb. With soloWeb and no web address, the array is empty.
        val arr = JSONArray()
        if (SitoSegreto.indirizzoWeb(ctx).isNotBlank())
            arr.put(JSONObject().put("sito", "web")
                .put("nome", SitoSegreto.indirizzoWeb(ctx)).put("tipo", "web"))
        if (!soloWeb) SitoSegreto.siti(ctx).forEach {
            arr.put(JSONObject().put("sito", it.id).put("nome", it.nome)
                .put("tipo", "stanza segreta"))
        }
        return arr
    }

    /** Chi risponde a un giro: "web" o l'id della stanza; con soloWeb solo il web. */
    private fun controlla(ctx: Context, sito: String, soloWeb: Boolean): String {
        // Checks run in this order. Under soloWeb, an unknown room id gets the "solo il sito web"
        // message rather than "sito sconosciuto".
        val s = if (sito.isBlank()) "web" else sito
        if (soloWeb && s != "web")
            throw IllegalArgumentException("da qui si usa solo il sito web del telefono")
        if (s == "web" && SitoSegreto.indirizzoWeb(ctx).isBlank())
            throw IllegalArgumentException("il telefono non ha un sito web")
        // This also runs for "web", so a web address alone is not enough and SitoSegreto.esiste
        // must accept it too.
        if (!SitoSegreto.esiste(ctx, s))
            throw IllegalArgumentException("sito sconosciuto: usa siti (froway_sito_elenco) per l'elenco")
        return s
    }

    /**
     * Being inline lets the caller's lambda use labelled returns such as return@use in leggi. The
     * finally block closes the database whether f returns or throws.
     */
    private inline fun <T> leggiDb(ctx: Context, sito: String, f: (SQLiteDatabase) -> T): T {
        val db = SQLiteDatabase.openDatabase(
            SitoSegreto.database(ctx, sito).path, null, SQLiteDatabase.OPEN_READONLY)
        return try {
            f(db)
        } finally {
            db.close()
        }
    }

    /** HTML reso leggibile: niente tag, niente codice, spazi tirati. */
    private fun testo(html: String): String =
        html.replace(Regex("(?is)<(script|style)\\b.*?</\\1>"), " ")
            .replace(Regex("<[^>]+>"), " ")
            .replace("&nbsp;", " ").replace("&amp;", "&")
            .replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace(Regex("\\s+"), " ").trim()

    // ---- cerca ----

    fun cerca(ctx: Context, a: JSONObject, soloWeb: Boolean): String {
        val s = controlla(ctx, a.optString("sito"), soloWeb)
        // The cursore is an offset carried as a string. A missing or non-numeric value starts from
        // 0, and a negative value is raised to 0.
        val quanti = a.optInt("quanti", 10).coerceIn(1, PAGINA_MAX)
        val da = a.optString("cursore").toIntOrNull()?.coerceAtLeast(0) ?: 0
        // ogni parola (tutte devono esserci) sul titolo, la sintesi o il corpo,
        // categoria anche tra le altre categorie, finestra di date
        val where = mutableListOf("p.kind = ?")
        // The args order must match the ? placeholders in where, in the order they are added.
        // LIMIT and OFFSET are appended last, in the page query only.
        val args = ArrayList<String>()
        // Only "post" and "page" pass. Anything else, including "pagina", searches posts.
        args.add(a.optString("tipo").ifBlank { "post" }
            .takeIf { it == "post" || it == "page" } ?: "post")
        a.optString("q").trim().takeIf { it.isNotEmpty() }?.let { q ->
            val parole = q.split(Regex("\\s+"))
                .filter { it.length >= 2 }.take(6)   // più parole = più pesanti
            parole.forEach { p ->
                where.add("(p.title LIKE ? OR p.description LIKE ? OR p.body LIKE ?)")
                repeat(3) { args.add("%$p%") }
            }
        }
        a.optString("categoria").trim().takeIf { it.isNotEmpty() }?.let { c ->
            where.add("(p.category = ? OR p.categories LIKE ?)")
            args.add(c); args.add("%$c%")
        }
        a.optString("stato").trim().takeIf { it.isNotEmpty() }?.let { st ->
            where.add("p.status = ?"); args.add(st)
        }
        // Parses yyyy-MM-dd in the device's default time zone into epoch seconds. With fine it
        // adds 86,399 seconds, giving the last second of that day. A blank or unparseable value
        // gives null, and that bound is simply not applied.
        fun giorno(g: String, fine: Boolean): Long? = runCatching {
            val d = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ROOT)
                .parse(g)!!
            d.time / 1000 + if (fine) 86_399 else 0
        }.getOrNull()
        val dal = giorno(a.optString("dal"), false)
        if (dal != null) { where.add("p.published_at >= ?"); args.add(dal.toString()) }
        val al = giorno(a.optString("al"), true)
        if (al != null) { where.add("p.published_at <= ?"); args.add(al.toString()) }
        // The same filter text and args feed both the count and the page query, so in_tutto and
        // the pages agree.
        val whereSql = "FROM posts p WHERE " + where.joinToString(" AND ")
        return leggiDb(ctx, s) { db ->
            val tot = db.rawQuery("SELECT COUNT(*) $whereSql", args.toTypedArray()).use {
                it.moveToFirst(); it.getInt(0)
            }
            val arr = JSONArray()
            // The id is the tie-breaker after published_at, which keeps OFFSET paging stable when
            // several rows share the same time.
            db.rawQuery(
                "SELECT p.id, p.slug, p.title, p.description, p.category, p.status, " +
                "p.published_at, p.image, length(p.body) $whereSql " +
                "ORDER BY p.published_at DESC, p.id DESC LIMIT ? OFFSET ?",
                (args + quanti.toString() + da.toString()).toTypedArray()
            ).use { r ->
                while (r.moveToNext()) {
                    // published_at is stored in seconds and multiplied by 1000 for
                    // SimpleDateFormat. caratteri_testo is the raw body length, HTML included.
                    arr.put(JSONObject()
                        .put("id", r.getLong(0))
                        .put("slug", r.getString(1))
                        .put("titolo", r.getString(2))
                        .put("sommario", r.getString(3))
                        .put("categoria", r.getString(4))
                        .put("stato", r.getString(5))
                        .put("data", java.text.SimpleDateFormat(
                            "yyyy-MM-dd HH:mm", java.util.Locale.ROOT)
                            .format(r.getLong(6) * 1000))
                        .put("immagine", r.getString(7))
                        .put("caratteri_testo", r.getInt(8)))
                }
            }
            // The next cursor is da + quanti while rows remain. With da = 20 and quanti = 10: if
            // tot = 35 the cursor is "30", and if tot = 25 it is null.
            JSONObject().put("sito", s).put("in_tutto", tot).put("risultati", arr)
                .put("cursore", if (da + quanti < tot) (da + quanti).toString() else JSONObject.NULL)
                .put("nota", "Per il testo di un articolo: sito-leggi (froway_sito_leggi) con il suo id (a tratti).")
                .toString()
        }
    }

    // ---- leggi ----

    fun leggi(ctx: Context, a: JSONObject, soloWeb: Boolean): String {
        val s = controlla(ctx, a.optString("sito"), soloWeb)
        // A missing id reads as 0 and ends in "non trovato".
        val id = a.optLong("id")
        val da = a.optInt("da", 0).coerceAtLeast(0)
        // quanti is clamped to 200..6000, so a request for 50 still returns up to 200 characters.
        val quanti = a.optInt("quanti", TRATTO).coerceIn(200, TRATTO)
        val comeHtml = a.optBoolean("html", false)
        return leggiDb(ctx, s) { db ->
            db.rawQuery("SELECT id, slug, title, description, body, category, " +
                "categories, tags, status, image, published_at, video_verticale, kind " +
                "FROM posts WHERE id = ?", arrayOf(id.toString())).use { r ->
                if (!r.moveToFirst()) return@use "errore: articolo $id non trovato"
                var corpo = r.getString(4)
                // Tags are stripped before slicing, so da, lunghezza and continua_da count
                // plain-text characters. Offsets from a plain-text read do not line up with an
                // html=true read.
                if (!comeHtml) corpo = testo(corpo)
                // For a 14,000-character body with da = 12,000 and quanti = 6,000, fine = 14,000
                // and continua_da is null. When da is at or past the end, testo is empty.
                val fine = (da + quanti).coerceAtMost(corpo.length)
                JSONObject()
                    .put("id", r.getLong(0)).put("slug", r.getString(1))
                    .put("titolo", r.getString(2)).put("sommario", r.getString(3))
                    .put("categoria", r.getString(5)).put("altre_categorie", r.getString(6))
                    .put("tag", r.getString(7)).put("stato", r.getString(8))
                    .put("immagine", r.getString(9)).put("video_verticale", r.getInt(11) == 1)
                    .put("tipo", r.getString(12))
                    .put("testo", if (da < corpo.length) corpo.substring(da, fine) else "")
                    .put("da", da).put("lunghezza", corpo.length)
                    .put("continua_da", if (fine < corpo.length) fine else JSONObject.NULL)
                    .toString()
            }
        }
    }

    // ---- scrivi ----

    /** Dalla risposta del pannello: l'id salvato, o il motivo dell'errore. */
    private fun esitoPannello(r: Triple<Int, String, String>): Pair<Long, String?> {
        val (codice, dove) = r
        // With no "msg=" the notice is empty. Otherwise everything after it is URL-decoded.
        val avviso = URLDecoder.decode(dove.substringAfter("msg=", ""), "UTF-8")
        // The id comes from the first "/admin/edit/N" in the second string. Success needs a 3xx
        // code, a notice not starting with "Errore" and id > 0. Any other reply yields id 0
        // together with the notice, or "il sito ha risposto N" when the notice is blank.
        val id = Regex("/admin/edit/(\\d+)").find(dove)?.groupValues?.get(1)?.toLong() ?: 0L
        // un salvataggio riuscito rimanda alla pagina dell'articolo, senza un avviso d'errore
        return if (codice in 300..399 && !avviso.startsWith("Errore") && id > 0) id to null
        else 0L to avviso.ifBlank { "il sito ha risposto $codice" }
    }

    /** Dal modulo del pannello gli stessi campi, solo quelli presenti nella richiesta. */
    private fun campi(a: JSONObject): MutableMap<String, String> {
        // Keys are the panel's form field names. Apart from the title, a field is sent whenever
        // its key is present in the request, even when empty, so "" clears it.
        val m = mutableMapOf<String, String>()
        // A blank title is left out entirely, and the title is capped at 300 characters.
        a.optString("titolo").takeIf { it.isNotBlank() }?.let { m["title"] = it.take(300) }
        if (a.has("sommario")) m["description"] = a.optString("sommario").take(500)
        if (a.has("testo")) m["body"] = a.optString("testo")
        if (a.has("categoria")) m["category"] = a.optString("categoria").take(100)
        if (a.has("tag")) m["tags"] = a.optString("tag").take(1000)
        if (a.has("immagine")) m["image"] = a.optString("immagine")
        if (a.has("stato")) {
            val st = a.optString("stato")
            // Any value other than "bozza" or "draft" becomes "published".
            m["status"] = if (st == "bozza" || st == "draft") "draft" else "published"
        }
        if (a.has("video_verticale")) {
            // video_field is always sent with this option. False is expressed by leaving
            // video_verticale out.
            m["video_field"] = "1"
            if (a.optBoolean("video_verticale")) m["video_verticale"] = "on"
        }
        // Only "page" is ever set here. Without it, kind is not sent at all.
        if (a.optString("tipo") in setOf("pagina", "page")) m["kind"] = "page"
        if (a.has("data")) {
            val d = a.optString("data")
            // Accepts a date alone or with HH:mm and optional seconds. A date alone becomes
            // 09:00:00, and a value that does not match is silently dropped.
            if (Regex("^\\d{4}-\\d{2}-\\d{2}(T\\d{2}:\\d{2}(:\\d{2})?)?$").matches(d))
                m["published_at"] = if (d.length == 10) "${d}T09:00:00" else d
        }
        return m
    }

    fun crea(ctx: Context, a: JSONObject, soloWeb: Boolean): String {
        val s = controlla(ctx, a.optString("sito"), soloWeb)
        val m = campi(a)
        // Checked after campi, so a blank or missing titolo fails here.
        if (m["title"].isNullOrBlank()) return "errore: serve il titolo"
        // Defaults apply only when the request left these fields out. An empty body is sent when
        // testo is missing.
        m.putIfAbsent("status", "published")
        m.putIfAbsent("body", "")
        // di base: commenti sì, video verticale no
        m["comments_field"] = "1"; m["comments"] = "on"
        // Sends video_field even when no video option was given, so the new article gets vertical
        // video off.
        if (m.containsKey("video_field").not()) m["video_field"] = "1"
        // Edit id 0 asks the panel for a new article. The saved id is read back from the reply.
        val (id, errore) = esitoPannello(SitoSegreto.pannello(ctx, s, "/admin/edit/0", m))
        if (errore != null) return "errore: $errore"
        // This runs only for the web site, and any failure is ignored so it cannot change the
        // result.
        if (s == "web") runCatching { Deposito.sito("svuota") }
        return JSONObject().put("ok", true).put("id", id).put("sito", s).toString()
    }

    fun modifica(ctx: Context, a: JSONObject, soloWeb: Boolean): String {
        val s = controlla(ctx, a.optString("sito"), soloWeb)
        val id = a.optLong("id")
        if (id <= 0) return "errore: serve l'id dell'articolo"
        val m = campi(a)
        // The check comes before _restore is added, so the flag alone never counts as a change.
        if (m.isEmpty()) return "errore: niente da cambiare"
        m["_restore"] = "1"
        val (idOut, errore) = esitoPannello(SitoSegreto.pannello(ctx, s, "/admin/edit/$id", m))
        if (errore != null) return "errore: $errore"
        if (s == "web") runCatching { Deposito.sito("svuota") }
        // The returned id is the one parsed from the panel reply, not the one sent.
        return JSONObject().put("ok", true).put("id", idOut).put("sito", s).toString()
    }

    fun elimina(ctx: Context, a: JSONObject, soloWeb: Boolean): String {
        val s = controlla(ctx, a.optString("sito"), soloWeb)
        val id = a.optLong("id")
        if (id <= 0) return "errore: serve l'id"
        // Uses pannelloModulo rather than pannello. The reply is judged only on a 3xx code and the
        // absence of an "Errore" notice, with no id required in it.
        val (codice, dove) = SitoSegreto.pannelloModulo(
            ctx, s, "/admin/delete/$id", mapOf("redirect" to "home"))
        val avviso = URLDecoder.decode(dove.substringAfter("msg=", ""), "UTF-8")
        if (codice !in 300..399 || avviso.startsWith("Errore"))
            return "errore: " + avviso.ifBlank { "il sito ha risposto $codice" }
        if (s == "web") runCatching { Deposito.sito("svuota") }
        return JSONObject().put("ok", true).put("eliminato", id).toString()
    }

    // ---- immagini ----

    /** Un pezzo in base64 per giro, messo in coda al file del caricamento;
     *  con «fine» il file intero va al sito. */
    fun immagine(ctx: Context, a: JSONObject, soloWeb: Boolean): String {
        val s = controlla(ctx, a.optString("sito"), soloWeb)
        // The mkdirs result is not checked.
        val dir = File(ctx.cacheDir, "caricamenti"); dir.mkdirs()
        // Only letters and digits are kept. A blank id starts a new upload with a 32-character
        // random hex id, which each reply returns for the next chunk.
        val conto = a.optString("caricamento").filter { it.isLetterOrDigit() }
            .ifBlank { java.util.UUID.randomUUID().toString().replace("-", "") }
        val parte = File(dir, "$conto.parte")
        // A chunk that is not valid base64 returns an error before the file is touched.
        val pezzo = runCatching { Base64.decode(a.optString("pezzo"), Base64.DEFAULT) }
            .getOrElse { return "errore: pezzo non in base64" }
        // Going over the limit deletes the partial file, so that upload id starts again from zero.
        if (parte.length() + pezzo.size > IMMAGINE_MAX) {
            parte.delete(); return "errore: immagine oltre 15 MB"
        }
        parte.appendBytes(pezzo)
        if (!a.optBoolean("fine"))
            // ricevuti is the total size so far, in bytes.
            return JSONObject().put("caricamento", conto).put("ricevuti", parte.length()).toString()
        // Disallowed characters become underscores and the name is cut to 80 characters. "foto
        // estate.png" becomes "foto_estate.png", and a blank name becomes "immagine.jpg".
        val nome = a.optString("nome").ifBlank { "immagine.jpg" }
            .replace(Regex("[^A-Za-z0-9._-]"), "_").take(80)
        val (codice, _, corpo) = SitoSegreto.pannello(
            ctx, s, "/admin/upload", emptyMap(),
            Triple("file", nome, parte.readBytes()))
        // The partial file is deleted once pannello returns, whatever the outcome.
        parte.delete()
        val j = runCatching { JSONObject(corpo) }.getOrNull()
        // The third string of the reply must be a JSON object with a non-blank url. If it is not,
        // the error is its "error" field, or the status code.
        val url = j?.optString("url") ?: ""
        if (codice !in 200..299 || url.isBlank())
            return "errore: " + (j?.optString("error")?.ifBlank { null } ?: "il sito non ha preso l'immagine ($codice)")
        return JSONObject().put("ok", true).put("url", url)
            .put("nota", "Usalo come immagine dell'articolo (campo immagine) o nel testo: <img src=\"$url\">").toString()
    }

    // ---- impostazioni ----

    fun impostazioni(ctx: Context, a: JSONObject, soloWeb: Boolean): String {
        val s = controlla(ctx, a.optString("sito"), soloWeb)
        val mappa = leggiDb(ctx, s) { db ->
            val m = HashMap<String, String>()
            // Every settings row is loaded, and a null value becomes "".
            db.rawQuery("SELECT key, value FROM settings", null).use { r ->
                while (r.moveToNext()) {
                    val key = r.getString(0)
                    val value = r.getString(1) ?: ""
                    m.put(key, value)
                }
            }
            m
        }
        val out = JSONObject()
        // Only the keys of IMPOSTAZIONI are returned, in their declared order, under their
        // friendly names. Settings missing from the table appear as "".
        IMPOSTAZIONI.forEach { entry -> out.put(entry.key, mappa[entry.value] ?: "") }
        return JSONObject().put("sito", s).put("impostazioni", out)
            .put("temi", JSONArray(ProfiloSito.TEMI.map {
                JSONObject().put("tema", it.key).put("nome", it.value)
            }))
            .put("note", "menu: una voce per riga, «Nome» porta alla categoria, " +
                "«Nome | /percorso/ o https://...» a un indirizzo. social: un " +
                "indirizzo per riga. commenti/interruttore_colore: on o vuoto. " +
                "modo_colore: auto, light, dark. logo e banner: un indirizzo avuto " +
                "da froway_sito_immagine. colore: #RRGGBB.").toString()
    }

    fun configura(ctx: Context, a: JSONObject, soloWeb: Boolean): String {
        val s = controlla(ctx, a.optString("sito"), soloWeb)
        val campi = mutableMapOf<String, String>()
        // Only friendly names present in the request are sent, and unknown keys are ignored.
        IMPOSTAZIONI.forEach { (chiaro, modulo) ->
            if (a.has(chiaro)) {
                val v = a.opt(chiaro)
                // Booleans become "on" or "", and other values use toString, so 10 becomes "10".
                campi[modulo] = if (v is Boolean) (if (v) "on" else "") else v.toString()
            }
        }
        if (campi.isEmpty())
            return "errore: niente da cambiare (vedi froway_sito_impostazioni per i nomi)"
        val (codice, _, corpo) = SitoSegreto.pannello(ctx, s, "/admin/profilo", campi)
        // Unlike the article writes, success here means a 2xx code, and the error text comes from
        // the JSON body.
        if (codice !in 200..299) {
            val e = runCatching { JSONObject(corpo).optString("error") }.getOrNull()
            return "errore: " + (e.takeIf { !it.isNullOrBlank() } ?: "il sito ha risposto $codice")
        }
        if (s == "web") runCatching { Deposito.sito("svuota") }
        // cambiati lists form field names, not friendly ones; for example "colore" is reported as
        // "accent".
        return JSONObject().put("ok", true).put("cambiati", JSONArray(campi.keys.toList()))
            .put("sito", s).toString()
    }

    /** Smista un'azione per nome. */
    fun esegui(ctx: Context, azione: String, a: JSONObject, soloWeb: Boolean): String {
        // Errors thrown by controlla, such as an unknown site, are not caught here and reach the
        // caller. An unknown action name returns plain error text instead.
        return when (azione) {
            "siti" -> JSONObject().put("siti", siti(ctx, soloWeb)).toString()
            "cerca" -> cerca(ctx, a, soloWeb)
            "leggi" -> leggi(ctx, a, soloWeb)
            "crea" -> crea(ctx, a, soloWeb)
            "modifica" -> modifica(ctx, a, soloWeb)
            "elimina" -> elimina(ctx, a, soloWeb)
            "immagine" -> immagine(ctx, a, soloWeb)
            "impostazioni" -> impostazioni(ctx, a, soloWeb)
            "configura" -> configura(ctx, a, soloWeb)
            else -> "errore: azione sconosciuta"
        }
    }
}
