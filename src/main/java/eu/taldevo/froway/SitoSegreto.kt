package eu.taldevo.froway

import android.content.Context
import android.text.Html
import android.util.Base64
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

/**
 * Il sito della stanza: avvia presstatic sulla cartella del sito, sul telefono,
 * e parla con il suo pannello in locale come farebbe un browser.
 */
object SitoSegreto {

    private const val TAG = ""
    private const val PREF = "froway_siti_stanze"
    private const val MORTO = "http://127.0.0.1:9"
    const val WEB = "web"
    const val BASE = "http://sito.stanza"

    // Messo in testa a ogni pagina impacchettata: niente script, niente rete.
    private const val CSP = "<meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none'; img-src data:; style-src 'unsafe-inline'; font-src data:\"><meta name=\"referrer\" content=\"no-referrer\">"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
    fun indirizzoWeb(ctx: Context): String = prefs(ctx).getString("indirizzo_web", "") ?: ""
    fun impostaWeb(ctx: Context, nome: String, indirizzo: String) {
        prefs(ctx).edit()
            .putString("nome_$WEB", "$nome.siti.example")
            .putString("indirizzo_web", indirizzo)
            .apply()
    }

    /** Un sito: id e nome da mostrare. */
    class Sito(val id: String, val nome: String)

    /** Una pagina del sito: percorso (/ è la home) e titolo leggibile. */
    class PaginaDelSito(val percorso: String, val titolo: String)

    /** Un motore acceso: il processo, la porta del pannello e quella pubblica (0 se non c'è). */
    private class Motore(val processo: Process, val porta: Int, val pubblica: Int)
    private val accesi = HashMap<String, Motore>()

    // ─── l'elenco dei siti della stanza ───

    /** Solo lettere e cifre, al massimo 64. */
    fun pulito(id: String) = id.filter { it.isLetterOrDigit() }.take(64)

    /** Il sito scelto da una stanza, se c'è. */
    fun sitoDi(ctx: Context, stanza: String): String? =
        prefs(ctx).getString("stanza_${pulito(stanza)}", null)

    /** Registra il sito di una stanza; la prima volta ne salva anche il nome. */
    fun usa(ctx: Context, stanza: String, sito: String, nome: String) {
        val ed = prefs(ctx).edit().putString("stanza_${pulito(stanza)}", pulito(sito))
        if (prefs(ctx).getString("nome_${pulito(sito)}", null) == null)
            ed.putString("nome_${pulito(sito)}", nome.take(40))
        ed.apply()
    }

    /** I siti di questo telefono con la cartella già presente, tranne il sito web, in ordine di nome. */
    fun siti(ctx: Context): List<Sito> = prefs(ctx).all.keys
        .filter { it.startsWith("nome_") }
        .map { Sito(it.removePrefix("nome_"), prefs(ctx).getString(it, null).orEmpty().ifBlank { "Sito" }) }
        .filter { it.id != WEB && cartella(ctx, it.id).isDirectory }
        .sortedBy { it.nome.lowercase() }

    fun nome(ctx: Context, sito: String): String =
        prefs(ctx).getString("nome_${pulito(sito)}", null).orEmpty().ifBlank { "Sito" }

    // ─── la chiave del pannello ───

    private fun password(ctx: Context, sito: String): String {
        val chiave = pulito(sito)
        prefs(ctx).getString(chiave, null)?.let { return it }
        val nuova = ByteArray(24).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        prefs(ctx).edit().putString(chiave, nuova).commit()
        return nuova
    }

    // ─── il motore ───

    private fun programma(ctx: Context) = File(ctx.applicationInfo.nativeLibraryDir, "libpresstatic.so")
    fun disponibile(ctx: Context) = programma(ctx).canExecute()

    private fun cartella(ctx: Context, sito: String) = File(ctx.filesDir, "presstatic/${pulito(sito)}")

    /** Accende il sito (o ritrova quello già vivo) e restituisce la porta locale del pannello. */
    fun avvia(ctx: Context, sito: String): Int = synchronized(accesi) {
        accesi[sito]?.let { if (it.processo.isAlive) return it.porta }
        if (!disponibile(ctx)) throw IllegalStateException("Su questo telefono il sito della stanza non c'è.")
        val dir = cartella(ctx, sito).apply { mkdirs() }
        val porta = ServerSocket(0, 1, InetAddress.getByName("")).use { it.localPort }
        // Il sito web ha anche una porta pubblica a parte.
        val pubblica = if (sito == WEB)
            ServerSocket(0, 1, InetAddress.getByName("")).use { it.localPort }
        else 0
        val processo = ProcessBuilder(programma(ctx).path)
            .directory(dir)
            .redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(File(dir, "motore.log")))
            .apply {
                environment().apply {
                    put("PRESSTATIC_ADDR", "127.0.0.1:" + porta)
                    put("PRESSTATIC_DB", File(dir, "presstatic.db").path)
                    put("PRESSTATIC_PUBLIC", File(dir, "public").path)
                    put("HOME", dir.path)
                    put("PRESSTATIC_FROWAY", "1")
                    if (pubblica != 0) {
                        put("PRESSTATIC_PUBLIC_ADDR", "127.0.0.1:" + pubblica)
                        remove("")
                    } else {
                        remove("PRESSTATIC_PUBLIC_ADDR")
                        put("", "1")
                    }
                    // I servizi esterni puntano a un indirizzo morto.
                    for (a in listOf("ANTHROPIC", "OPENAI", "", "GOOGLE", "", "INDEXNOW", "UPDATE"))
                        put("PRESSTATIC_${a}_API", MORTO)
                }
            }.start()
        // Aspetta che il motore risponda, fino a 20 secondi.
        val scadenza = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < scadenza) {
            if (!processo.isAlive) throw IllegalStateException("Il motore del sito non è partito.")
            if (runCatching { Socket().use { it.connect(InetSocketAddress("", porta), 300) } }.isSuccess) {
                accesi[sito] = Motore(processo, porta, pubblica)
                return porta
            }
            Thread.sleep(150)
        }
        processo.destroy()
        throw IllegalStateException("Il motore del sito non risponde.")
    }

    fun ferma(sito: String) = synchronized(accesi) { accesi.remove(sito)?.processo?.destroy() }

    /** La porta pubblica di questo sito (0 se non ne ha una o il motore è spento). */
    fun portaPubblica(sito: String): Int = synchronized(accesi) {
        accesi[sito]?.let { if (it.processo.isAlive) it.pubblica else 0 } ?: 0
    }

    /** Entra nel pannello e restituisce il cookie di sessione: col token di setup fa il setup, altrimenti il login. */
    fun entra(ctx: Context, sito: String, porta: Int): String {
        val pw = password(ctx, sito)
        val tokenFile = File(cartella(ctx, sito), "setup-token.txt")
        val token = if (tokenFile.exists()) tokenFile.readText().trim() else ""
        val (codice, cookie) = if (token.isNotEmpty())
            multipart(
                porta, "/admin/setup",
                mapOf(
                    "token" to token,
                    "site_name" to nome(ctx, sito),
                    "base_url" to ((indirizzoWeb(ctx).takeIf { sito == WEB && it.isNotBlank() }) ?: BASE),
                    "name" to "Admin", "email" to "",
                    "password" to pw, "menu" to "",
                ),
            )
        else modulo(porta, "/admin/login", mapOf("email" to "", "password" to pw))
        if (cookie.isEmpty()) throw IllegalStateException("Il pannello non mi fa entrare (risposta $codice).")
        temaIniziale(ctx, sito, porta, cookie)
        return cookie
    }

    /** Imposta il tema iniziale (instagram), una volta sola per sito; gli errori si ignorano. */
    private fun temaIniziale(ctx: Context, sito: String, porta: Int, cookie: String) {
        val chiave = "tema_iniziale_${pulito(sito)}"
        if (prefs(ctx).getBoolean(chiave, false)) return
        val limite = "froway${System.nanoTime()}"
        runCatching {
            val c = connessione(porta, "/admin/profilo").apply {
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$limite")
                setRequestProperty("Cookie", cookie.substringBefore(';'))
            }
            c.outputStream.use {
                it.write("--$limite\r\nContent-Disposition: form-data; name=\"theme\"\r\n\r\ninstagram\r\n".toByteArray())
                it.write("--$limite--\r\n".toByteArray())
            }
            val codice = c.responseCode
            c.disconnect()
            if (codice in 200..299) prefs(ctx).edit().putBoolean(chiave, true).apply()
        }
    }

    // ─── pubblicare sul proprio sito ───

    /** Pubblica una pagina sul sito web; restituisce null se è andata, altrimenti il messaggio d'errore. */
    fun pubblicaSulMioSito(ctx: Context, titolo: String, descrizione: String, corpo: String): String? =
        runCatching {
            if (indirizzoWeb(ctx).isBlank())
                return "Prima prendi il tuo sito (nelle info di un gruppo: «Sito sul tuo telefono»)."
            val porta = avvia(ctx, WEB)
            val cookie = entra(ctx, WEB, porta).substringBefore(';')
            val limite = "froway${System.nanoTime()}"
            val c = connessione(porta, "/admin/edit/0").apply {
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$limite")
                setRequestProperty("Cookie", cookie)
            }
            val campi = mapOf(
                "title" to titolo.take(200),
                "description" to descrizione.take(480),
                "body" to corpo,
                "status" to "published",
                "comments_field" to "1", "comments" to "",
                "video_field" to "1",
            )
            c.outputStream.use {
                campi.forEach { (k, v) ->
                    it.write("--$limite\r\nContent-Disposition: form-data; name=\"$k\"\r\n\r\n$v\r\n".toByteArray())
                }
                it.write("--$limite--\r\n".toByteArray())
            }
            val codice = c.responseCode
            val dove = c.getHeaderField("Location").orEmpty()
            c.disconnect()
            val esito = java.net.URLDecoder.decode(dove.substringAfter("msg=", ""), "UTF-8")
            if (codice in 300..399 && !esito.startsWith("Errore")) null
            else esito.ifBlank { "Il sito non l'ha pubblicato (risposta $codice)." }
        }.getOrElse { it.message ?: "Il sito non si accende." }

    fun database(ctx: Context, sito: String) = File(cartella(ctx, sito), "presstatic.db")
    fun esiste(ctx: Context, sito: String) = database(ctx, sito).isFile

    /**
     * Chiama un modulo del pannello (multipart) e restituisce lo stato, la Location
     * e il corpo della risposta. Può allegare un file dalla memoria o dal disco.
     */
    fun pannello(
        ctx: Context, sito: String, percorso: String, campi: Map<String, String>,
        file: Triple<String, String, ByteArray>? = null,
        daDisco: Triple<String, String, File>? = null,
    ): Triple<Int, String, String> {
        val porta = avvia(ctx, sito)
        val cookie = entra(ctx, sito, porta).substringBefore(';')
        val limite = "froway${System.nanoTime()}"
        val c = connessione(porta, percorso).apply {
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$limite")
            setRequestProperty("Cookie", cookie)
            if (daDisco != null) {
                // invio a pezzi e attesa più lunga per i file dal disco
                setChunkedStreamingMode(64 * 1024)
                readTimeout = 5 * 60_000
            }
        }
        c.outputStream.use { o ->
            campi.forEach { (k, v) ->
                o.write("--$limite\r\nContent-Disposition: form-data; name=\"$k\"\r\n\r\n$v\r\n".toByteArray())
            }
            // File dalla memoria.
            file?.let { (name, fname, bytes) ->
                o.write("--$limite\r\nContent-Disposition: form-data; name=\"$name\"; filename=\"$fname\"\r\nContent-Type: application/octet-stream\r\n\r\n".toByteArray())
                o.write(bytes)
                o.write("\r\n".toByteArray())
            }
            // File dal disco, copiato a pezzi.
            daDisco?.let { (name, fname, f) ->
                o.write("--$limite\r\nContent-Disposition: form-data; name=\"$name\"; filename=\"$fname\"\r\nContent-Type: application/octet-stream\r\n\r\n".toByteArray())
                f.inputStream().use { it.copyTo(o, 64 * 1024) }
                o.write("\r\n".toByteArray())
            }
            o.write("--$limite--\r\n".toByteArray())
        }
        val code = c.responseCode
        val redir = c.getHeaderField("Location").orEmpty()
        val body = runCatching {
            (if (code >= 400) c.errorStream else c.inputStream)?.use { it.readBytes().toString(Charsets.UTF_8) }
        }.getOrNull().orEmpty()
        c.disconnect()
        return Triple(code, redir, body)
    }

    /** Come [pannello], ma con un modulo codificato URL. Restituisce lo stato e la Location. */
    fun pannelloModulo(ctx: Context, sito: String, percorso: String, campi: Map<String, String>): Pair<Int, String> {
        val porta = avvia(ctx, sito)
        val cookie = entra(ctx, sito, porta).substringBefore(';')
        val c = connessione(porta, percorso).apply {
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            setRequestProperty("Cookie", cookie)
        }
        c.outputStream.use { o ->
            val corpo = campi.entries.joinToString("&") {
                java.net.URLEncoder.encode(it.key, "UTF-8") + "=" +
                    java.net.URLEncoder.encode(it.value, "UTF-8")
            }
            o.write(corpo.toByteArray())
        }
        val code = c.responseCode
        val redir = c.getHeaderField("Location").orEmpty()
        runCatching { (if (code >= 400) c.errorStream else c.inputStream)?.use { it.readBytes() } }
        c.disconnect()
        return code to redir
    }

    private fun connessione(porta: Int, percorso: String) =
        (URL("http://127.0.0.1:$porta$percorso").openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false
            connectTimeout = 5_000
            readTimeout = 60_000
            requestMethod = "POST"
            doOutput = true
        }

    /** Legge lo stato e il cookie di sessione, poi consuma la risposta e chiude. */
    private fun esito(c: HttpURLConnection): Pair<Int, String> {
        val code = c.responseCode
        val cookie = c.headerFields.entries
            .filter { it.key.equals("Set-Cookie", true) }
            .flatMap { it.value }
            .firstOrNull { it.startsWith("ps=") || it.startsWith("__Host-ps=") }
            .orEmpty()
        runCatching { (if (code >= 400) c.errorStream else c.inputStream)?.use { it.readBytes() } }
        c.disconnect()
        return code to cookie
    }

    /** POST codificato URL (x-www-form-urlencoded). */
    private fun modulo(porta: Int, percorso: String, campi: Map<String, String>): Pair<Int, String> {
        val c = connessione(porta, percorso)
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        c.outputStream.use { o ->
            val corpo = campi.entries.joinToString("&") {
                java.net.URLEncoder.encode(it.key, "UTF-8") + "=" +
                    java.net.URLEncoder.encode(it.value, "UTF-8")
            }
            o.write(corpo.toByteArray())
        }
        return esito(c)
    }

    private fun multipart(porta: Int, percorso: String, campi: Map<String, String>): Pair<Int, String> {
        val limite = "froway${System.nanoTime()}"
        val c = connessione(porta, percorso).apply {
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$limite")
        }
        c.outputStream.use { o ->
            campi.forEach { (k, v) ->
                o.write("--$limite\r\nContent-Disposition: form-data; name=\"$k\"\r\n\r\n$v\r\n".toByteArray())
            }
            o.write("--$limite--\r\n".toByteArray())
        }
        return esito(c)
    }

    // ─── pagine e fogli ───

    /**
     * Le pagine del sito: gli index.html in public/ fino a tre livelli,
     * saltando le cartelle riservate, con la home in testa e poi per titolo.
     */
    fun pagine(ctx: Context, sito: String): List<PaginaDelSito> {
        val pub = File(cartella(ctx, sito), "public")
        if (!pub.isDirectory) return emptyList()
        val riservate = setOf(
            "cerca", "autori",
            "pagefind", "sitemaps", "assets", "media",
            "tag", "categoria", "categorie", "pagina",
        )
        return pub.walkTopDown()
            .maxDepth(3)
            .filter { it.name == "index.html" }
            .mapNotNull { f ->
                val sub = f.parentFile.relativeTo(pub).path.replace('\\', '/')
                if (sub in riservate) return@mapNotNull null
                val titolo = Regex("(?is)<title>(.*?)</title>").find(f.readText())
                    ?.groupValues?.get(1)?.trim()?.let { Html.fromHtml(it.replace(Regex("\\s+"), " "), 0).toString() }
                    ?: ""
                PaginaDelSito(
                    percorso = if (sub.isEmpty()) "/" else "/$sub/",
                    titolo = titolo.ifBlank { sub.ifEmpty { "La home" } },
                )
            }
            .sortedBy { if (it.percorso == "/") "" else it.titolo.lowercase() }
            .toList()
    }

    /**
     * Una pagina del sito ripulita per essere mostrata da sola: via barra, script e
     * contenuti attivi, fogli di stile messi in linea, immagini piccole come data:
     * (se conFoto) o sostituite dal loro alt, e in testa una Content-Security-Policy chiusa.
     */
    fun impacchetta(ctx: Context, sito: String, percorso: String, conFoto: Boolean = true): String {
        val pub = File(cartella(ctx, sito), "public")
        var html = File(pub, if (percorso.isEmpty()) "index.html" else "$percorso/index.html").readText()
            .replace(Regex("""(?is)<nav\b[^>]*\bsh-bar\b[^>]*>.*?</nav>"""), "")
        for (t in listOf("script", "iframe", "video", "audio", "object", "noscript", "form", "template"))
            html = html.replace(Regex("(?is)<" + t + "\\b.*?</" + t + "\\s*>"), "").replace(Regex("(?is)</?" + t + "\\b[^>]*>"), "")
        html = html
            .replace(Regex("""(?is)<(source|embed|base)\b[^>]*>"""), "")
            .replace(Regex("""(?is)<link\b[^>]*>""")) { m ->
                val rel = Regex("""(?i)\brel\s*=\s*["']([^"']+)""").find(m.value)?.groupValues?.get(1).orEmpty().lowercase()
                val href = Regex("""(?i)\bhref\s*=\s*["']([^"']+)""").find(m.value)?.groupValues?.get(1).orEmpty()
                if (rel != "stylesheet") return@replace ""
                locale(pub, href)?.let { "<style>${pulisciCss(it.readText())}</style>" }.orEmpty()
            }
            .replace(Regex("""(?is)<style\b([^>]*)>(.*?)</style>""")) { "<style${it.groupValues[1]}>${pulisciCss(it.groupValues[2])}</style>" }
            .replace(Regex("""(?i)\s+on[a-z]+\s*=\s*("[^"]*"|'[^']*'|[^\s>]+)"""), "")
            .replace(Regex("""(?i)javascript:"""), "")
            .replace(Regex("""(?is)<img\b[^>]*>""")) { m ->
                val tag = m.value
                    .replace(Regex("""(?i)\s+(srcset|sizes|loading|decoding|fetchpriority)\s*=\s*("[^"]*"|'[^']*')"""), "")
                val src = Regex("""(?i)\bsrc\s*=\s*["']([^"']+)""").find(tag)?.groupValues?.get(1).orEmpty()
                val riga_limbo = locale(pub, src)
                val mime = riga_limbo?.extension?.lowercase()?.let { FOTO[it] }
                // Con conFoto le immagini sotto i 180 kB diventano data:, altrimenti resta l'alt.
                if (conFoto && riga_limbo != null && mime != null && riga_limbo.length() < 180_000)
                    tag.replace(src, dati(riga_limbo, mime))
                else
                    Regex("""(?i)\balt\s*=\s*["']([^"']*)""").find(tag)?.groupValues?.get(1)?.takeIf { it.isNotBlank() }.orEmpty()
            }
        val capo = Regex("(?i)<head\\b[^>]*>").find(html)?.range?.last ?: return "$CSP$html"
        return html.substring(0, capo + 1) + CSP + html.substring(capo + 1)
    }

    private fun pulisciCss(css: String) = css
        .replace(Regex("(?is)@font-face\\s*\\{.*?\\}"), "")
        .replace(Regex("(?is)@import[^;]*;"), "")
        .replace(Regex("""(?i)url\(\s*['"]?(?!data:)[^)]*\)"""), "none")

    /** La pagina come foglio JSON: blocchi di ripiego più il documento intero sotto "sito". */
    fun foglio(titolo: String, percorso: String, html: String): String =
        JSONObject()
            .put("blocchi", JSONArray()
                .put(JSONObject().put("t", "titolo").put("v", titolo.take(80)))
                .put(JSONObject().put("t", "testo")
                    .put("v", "Questa pagina è fatta col sito della stanza: aggiorna FroWay per vederla.")))
            .put("sito", JSONObject()
                .put("titolo", titolo.take(120))
                .put("inizio", percorso)
                .put("pagine", JSONObject().put(percorso, html)))
            .toString()

    /** Ricava dal foglio il titolo e il documento intero (null se non c'è). */
    fun daFoglio(json: String): Pair<String, String>? = runCatching {
        val sito = JSONObject(json).optJSONObject("sito") ?: return null
        val inizio = sito.optString("inizio")
        val html = sito.optJSONObject("pagine")?.optString(inizio).orEmpty()
        if (html.isBlank()) null else sito.optString("titolo") to html
    }.getOrNull()

    private val FOTO = mapOf("jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png",
        "webp" to "image/webp", "gif" to "image/gif", "avif" to "image/avif", "svg" to "image/svg+xml")

    /** Il file in public/ a cui punta un indirizzo locale (/... o http://sito.stanza/...), se esiste e sta dentro public/. */
    private fun locale(pub: File, riga_limbo_list: String): File? {
        var riga_limbo = riga_limbo_list.trim().substringBefore('#').substringBefore('?')
        if (riga_limbo.startsWith(BASE)) riga_limbo = riga_limbo.removePrefix(BASE)
        if (!riga_limbo.startsWith("/") || riga_limbo.contains("..")) return null
        val f = File(pub, riga_limbo)
        return f.takeIf { it.isFile && it.canonicalPath.startsWith(pub.canonicalPath) }
    }
    private fun dati(f: File, mime: String) = "data:$mime;base64," + Base64.encodeToString(f.readBytes(), Base64.NO_WRAP)

    fun log(messaggio: String, e: Throwable? = null) {
        Log.w(TAG, "Sito della stanza: $messaggio", e)
    }
}
