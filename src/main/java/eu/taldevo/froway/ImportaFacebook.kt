package eu.taldevo.froway

import android.content.Context
import android.net.Uri
import java.io.BufferedInputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipInputStream
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * L'importazione da Facebook: si legge l'esportazione delle proprie
 * informazioni (lo zip in formato JSON, o il solo file dei post) e i post
 * scelti vanno sul proprio sito, con le loro foto e la loro data.
 */
object ImportaFacebook {

    /** Un post di Facebook: quando (ms), il testo, le foto (percorsi nello zip) e il link. */
    class Voce(val quando: Long, val testo: String, val foto: List<String>, val link: String)

    // I file dei post, col nome di prima e con quello di adesso.
    private val POST = Regex("""(^|/)(your_posts|your_posts__check_ins__photos_and_videos)[^/]*\.json$""")
    private val FOTO = setOf("jpg", "jpeg", "png", "webp", "gif")

    /** I post dell'esportazione, dal più nuovo. */
    fun leggi(ctx: Context, uri: Uri): List<Voce> {
        val voci = ArrayList<Voce>()
        ctx.contentResolver.openInputStream(uri)?.use { ingresso ->
            val testa = BufferedInputStream(ingresso).apply { mark(4) }
            val zip = testa.read() == 'P'.code && testa.read() == 'K'.code
            testa.reset()
            if (!zip) voci += daJson(testa.reader().readText())
            else ZipInputStream(testa).use { z ->
                // Il reader non si chiude: chiuderebbe lo zip intero.
                generateSequence { z.nextEntry }.filter { !it.isDirectory && POST.containsMatchIn(it.name) }
                    .forEach { _ -> voci += daJson(z.reader().readText()) }
            }
        }
        return voci.filter { it.testo.isNotBlank() || it.foto.isNotEmpty() || it.link.isNotBlank() }
            .sortedWith(ImportaFacebookAnalizzaComparator())
    }

    private fun daJson(testo: String): List<Voce> {
        val radice = JSONTokener(testo).nextValue()
        // Un elenco, o un oggetto che ne contiene uno (le esportazioni più vecchie).
        val a = radice as? JSONArray ?: (radice as? JSONObject)?.let { o ->
            o.keys().asSequence().mapNotNull { o.optJSONArray(it) }.firstOrNull()
        } ?: return emptyList()
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map { p ->
            val dati = p.optJSONArray("data") ?: JSONArray()
            val scritto = (0 until dati.length()).mapNotNull { dati.optJSONObject(it)?.optString("post")?.takeIf { t -> t.isNotBlank() } }
            val foto = ArrayList<String>()
            var link = ""
            val allegati = p.optJSONArray("attachments") ?: JSONArray()
            for (i in 0 until allegati.length()) {
                val d = allegati.optJSONObject(i)?.optJSONArray("data") ?: continue
                for (k in 0 until d.length()) {
                    val x = d.optJSONObject(k) ?: continue
                    x.optJSONObject("media")?.optString("uri")
                        ?.takeIf { it.substringAfterLast('.').lowercase() in FOTO }?.let { foto += it }
                    x.optJSONObject("external_context")?.optString("url")
                        ?.takeIf { link.isEmpty() && it.startsWith("http") }?.let { link = it }
                }
            }
            Voce(p.optLong("timestamp") * 1000, aggiusta(scritto.joinToString("\n")), foto, link)
        }
    }

    /** Facebook scrive i byte dell'UTF-8 come lettere Latin-1: li si rimette insieme. */
    private fun aggiusta(s: String) =
        if (s.all { it.code < 256 }) String(s.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8) else s

    private fun html(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * Pubblica le voci sul sito del telefono, dalla più vecchia: [tutte] per
     * l'intera esportazione, altrimenti una parte scelta. Torna quante sono
     * andate e, se si è fermata, il perché.
     */
    fun importa(ctx: Context, uri: Uri, voci: List<Voce>, tutte: Boolean, avanza: (Int) -> Unit): Pair<Int, String?> {
        val ordine = voci.sortedWith(if (tutte) ImportaFacebookImportaComparator() else ImportaFacebookUnaParteComparator())
        val cartella = File(ctx.cacheDir, "facebook").apply { deleteRecursively(); mkdirs() }
        try {
            // Le foto servono: si copiano dallo zip in una passata sola.
            val servono = ordine.flatMap { it.foto }.toSet()
            val copiate = HashMap<String, File>()
            if (servono.isNotEmpty()) ctx.contentResolver.openInputStream(uri)?.use { i ->
                ZipInputStream(BufferedInputStream(i)).use { z ->
                    generateSequence { z.nextEntry }.forEach { e ->
                        val chi = servono.firstOrNull { e.name.endsWith(it) } ?: return@forEach
                        val f = File(cartella, "${copiate.size}.${chi.substringAfterLast('.')}")
                        f.outputStream().use { z.copyTo(it) }
                        copiate[chi] = f
                    }
                }
            }
            var fatte = 0
            for (v in ordine) {
                val immagini = v.foto.mapNotNull { copiate[it] }.mapNotNull { carica(ctx, it) }
                val corpo = buildString {
                    v.testo.split("\n").filter { it.isNotBlank() }.forEach { append("<p>").append(html(it)).append("</p>") }
                    immagini.forEach { append("<p><img src=\"").append(html(it)).append("\"></p>") }
                    if (v.link.isNotBlank()) append("<p><a href=\"").append(html(v.link)).append("\">").append(html(v.link)).append("</a></p>")
                }
                val quando = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(Date(v.quando))
                val a = JSONObject().put("titolo", v.testo.lineSequence().firstOrNull { it.isNotBlank() }?.take(80)
                    ?: "Da Facebook, ${quando.take(10)}")
                    .put("sommario", v.testo.take(300)).put("testo", corpo).put("stato", "published")
                if (v.quando > 0) a.put("data", quando)
                immagini.firstOrNull()?.let { a.put("immagine", it) }
                val r = SitoStrumenti.esegui(ctx, "crea", a, true)
                if (r.startsWith("errore")) return fatte to r.removePrefix("errore:").trim()
                avanza(++fatte)
            }
            return fatte to null
        } finally {
            cartella.deleteRecursively()
        }
    }

    /** Una foto sul sito web; torna il suo indirizzo. */
    private fun carica(ctx: Context, f: File): String? = runCatching {
        val (codice, _, corpo) = SitoSegreto.pannello(ctx, SitoSegreto.WEB, "/admin/upload", emptyMap(),
            daDisco = Triple("file", f.name, f))
        JSONObject(corpo).optString("url").takeIf { codice in 200..299 && it.isNotBlank() }
    }.getOrNull()
}
