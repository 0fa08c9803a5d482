package eu.taldevo.froway

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.Html
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Anteprime dei link: quando in chat passa un link a un sito ti mostra
 * l'anteprima. Si scarica in secondo piano solo se le anteprime sono accese,
 * e solo verso i punti pubblici del web: mai onion, mai mail.
 * La scheda la leggo io a mano dai tag og: — niente libreria per una cosa di
 * poche righe.
 *
 * Le anteprime dei VIDEO (YouTube/Vimeo) passano da oEmbed e seguono le stesse
 * regole: acceso/spento, cache su disco.
 */
object Anteprime {
    private const val PREF = "froway_anteprime"

    /** Quel che mi serve per disegnare la scheda: URL, titolo, descrizione,
     *  nome del sito, immagine. Per i video la descrizione è l'autore del video. */
    class Scheda(
        val url: String,
        val titolo: String,
        val descrizione: String,
        val sito: String,
        val immagine: File?
    )

    /** Acceso di default. */
    fun accese(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean("accese", true)

    fun accendi(ctx: Context, si: Boolean) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean("accese", si).apply()
    }

    /** La prima pagina pubblica scritta nel testo, o null. Niente schede da
     *  indirizzi onion e niente link a indirizzi mail. */
    private val LINK = Regex(
        "(?i)\\b(?:https?://|www\\.)[^\\s<>\"]+|" +
                "(?<![@\\w.-])[a-z0-9-]+(?:\\.[a-z0-9-]+)*\\.(?:it|com|eu|net|org|info|io|me|app|dev|tv|co|uk|de|fr|es)(?:/[^\\s<>\"]*)?"
    )

    fun primoLink(testo: String): String? {
        val m = LINK.find(testo)?.value ?: return null
        val url = m.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '»', '"', '\'')
        // An '@' anywhere refuses the link, which covers mail addresses and user@host forms.
        if (url.contains(".onion", ignoreCase = true) || url.contains('@')) return null
        return when {
            url.startsWith("https://", true) -> url
            url.startsWith("http://", true) -> "https://" + url.substring(7)
            else -> "https://$url"
        }
    }

    private fun cartella(ctx: Context): File = File(ctx.cacheDir, "anteprime").also { it.mkdirs() }

    private fun chiave(url: String): String {
        val h = MessageDigest.getInstance("SHA-256")
            .digest(url.toByteArray(Charsets.UTF_8))
        // The first 12 bytes of the hash give a 24-character hex name, shared by the .json and the
        // .jpg of the same URL.
        return h.take(12).joinToString("") { "%02x".format(it) }
    }

    /** La scheda GIÀ pronta su disco (json + copertina), o null. Non tocca mai
     *  la rete. */
    fun pronta(ctx: Context, url: String): Scheda? {
        val dir = cartella(ctx)
        val json = File(dir, chiave(url) + ".json")
        if (!json.exists()) return null
        // Unreadable JSON counts as no card.
        val o = runCatching { JSONObject(json.readText()) }.getOrNull() ?: return null
        val titolo = o.optString("titolo")
        if (titolo.isBlank()) return null
        // An empty .jpg counts as no cover.
        val img = File(dir, chiave(url) + ".jpg").takeIf { it.exists() && it.length() > 0 }
        return Scheda(url, titolo, o.optString("descrizione"), o.optString("sito"), img)
    }

    /** Tentata di recente (anche se vuota): non la riscarico a oltranza. */
    fun provata(ctx: Context, url: String): Boolean {
        val f = File(cartella(ctx), chiave(url) + ".json")
        if (!f.exists()) return false
        // Una scheda vera conta sempre; il "{}" di un tentativo fallito vale
        // solo per 24 ore, poi la riprovo.
        return f.length() > 2 || System.currentTimeMillis() - f.lastModified() <= 24L * 3600_000
    }

    private fun daOembed(url: String): Triple<String, String, String>? {
        // (titolo, autore, indirizzo_copertina) — null se non è YouTube/Vimeo.
        val v = VideoLinkActivity.di(url) ?: return null
        val api = when (v.tipo) {
            "youtube" -> "https://www.youtube.com/oembed?format=json&url=" +
                    URLEncoder.encode("https://www.youtube.com/watch?v=${v.id}", "UTF-8")
            "vimeo" -> "https://vimeo.com/api/oembed.json?url=" +
                    URLEncoder.encode(url, "UTF-8")
            else -> return null
        }
        val json = runCatching {
            val c = apri(api)
            try {
                // This return leaves daOembed itself, so a non-2xx answer gives null and scarica
                // falls back to the HTML page.
                if (c.responseCode !in 200..299) return null
                JSONObject(c.inputStream.bufferedReader().use { it.readText() })
            } finally { c.disconnect() }
        }.getOrNull() ?: return null
        val titolo = json.optString("title")
        val copertina = if (v.tipo == "youtube") "https://i.ytimg.com/vi/${v.id}/hqdefault.jpg"
        else json.optString("thumbnail_url")
        return Triple(titolo, json.optString("author_name"), copertina)
    }

    // Link che si stanno scaricando ora, per non scaricarli due volte; al
    // massimo due download insieme.
    private val inCorso = ConcurrentHashMap.newKeySet<String>()
    private val operai = Executors.newFixedThreadPool(2)

    /** Scarica in SECONDO PIANO la scheda di questo link se serve. Quando è
     *  pronta richiama [fatto] (dal thread che l'ha scaricata). */
    fun prepara(ctx: Context, url: String, fatto: () -> Unit) {
        // The settings and the disk are checked first; inCorso then stops a second concurrent
        // download of the same link.
        if (!accese(ctx) || provata(ctx, url)) return
        if (!inCorso.add(url)) return
        // The worker keeps only the application context, never the caller's.
        val app = ctx.applicationContext
        operai.execute {
            try {
                // fatto runs on the worker thread, and only when a card with a title came back.
                if (scarica(app, url) != null) fatto()
            } finally {
                // Removed even on failure, so a later prepara can try again once provata allows
                // it.
                inCorso.remove(url)
            }
        }
    }

    private fun apri(url: String): HttpURLConnection {
        var u = URL(url)
        var salti = 0
        while (true) {
            if (!pubblico(u.host)) throw IOException("indirizzo non pubblico")
            val c = (u.openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 8000
                instanceFollowRedirects = false
                setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) FroWay link preview")
                setRequestProperty("Accept-Language", "it,en;q=0.8")
            }
            // Redirects are followed by hand, only to https, up to HttpURLConnection's own limit of 20.
            if (c.responseCode !in 300..399 || salti++ >= 20) return c
            val dove = c.getHeaderField("Location") ?: return c
            val prossimo = runCatching { URL(u, dove) }.getOrNull()
            if (prossimo == null || !prossimo.protocol.equals("https", true)) return c
            c.disconnect()
            u = prossimo
        }
    }

    /** Vero solo se ogni indirizzo dell'host è pubblico. */
    private fun pubblico(host: String?): Boolean {
        if (host.isNullOrBlank()) return false
        val tutti = runCatching { InetAddress.getAllByName(host) }.getOrNull() ?: return false
        return tutti.isNotEmpty() && tutti.none {
            it.isLoopbackAddress || it.isSiteLocalAddress || it.isLinkLocalAddress ||
                it.isAnyLocalAddress || it.isMulticastAddress ||
                (it is Inet6Address && (it.address[0].toInt() and 0xfe) == 0xfc)
        }
    }

    /** Al più i primi [quanti] byte di [ins], senza leggere il resto. */
    private fun primi(ins: InputStream, quanti: Int): ByteArray {
        val buf = ByteArray(quanti)
        var n = 0
        while (n < buf.size) {
            val r = ins.read(buf, n, buf.size - n); if (r < 0) break; n += r
        }
        return buf.copyOf(n)
    }

    /** Prende il contenuto di un meta og: (property o name) dall'HTML. */
    private fun meta(html: String, vararg nomi: String): String {
        for (n in nomi) {
            val re = Regex(
                "<meta[^>]+(?:property|name)\\s*=\\s*[\"']$n[\"'][^>]*content\\s*=\\s*[\"']([^\"']*)[\"']",
                RegexOption.IGNORE_CASE
            )
            val re2 = Regex(
                "<meta[^>]+content\\s*=\\s*[\"']([^\"']*)[\"'][^>]*(?:property|name)\\s*=\\s*[\"']$n[\"']",
                RegexOption.IGNORE_CASE
            )
            // Accepts content either after or before the property/name attribute.
            val v = re.find(html)?.groupValues?.get(1) ?: re2.find(html)?.groupValues?.get(1)
            if (!v.isNullOrBlank()) return v
        }
        return ""
    }

    /** Testo "pulito" da entità HTML (&amp; &quot; e simili). */
    private fun chiaro(t: String): String =
        Html.fromHtml(t, Html.FROM_HTML_MODE_COMPACT).toString().trim()

    /** Scarica e ridimensiona un'immagine in [img]. Silenziosa se fallisce. */
    private fun salvaImmagine(indirizzo: String, img: File) {
        if (!indirizzo.startsWith("https://", true)) return
        runCatching {
            val c = apri(indirizzo)
            try {
                if (c.responseCode !in 200..299) return@runCatching
                // An unknown length (-1) is let through; a declared 0 or anything over 3_000_000
                // bytes is refused.
                if (c.contentLengthLong !in 1..3_000_000 && c.contentLengthLong >= 0) return@runCatching
                // Only the first 3_000_000 bytes are decoded, whatever the header said.
                val bytes = c.inputStream.use { primi(it, 3_000_000) }
                val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opt)
                var campione = 1
                // Halves the width until it is 1200 or less: 5000 becomes 1250 with 4, then 625
                // with 8. If the bounds decode fails, outWidth is -1 and the sample stays 1.
                while (opt.outWidth / campione > 1200) campione *= 2
                val b = BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
                    BitmapFactory.Options().apply { inSampleSize = campione })
                    ?: return@runCatching
                // Always saved as JPEG at quality 80, whatever the source format.
                img.outputStream().use { b.compress(Bitmap.CompressFormat.JPEG, 80, it) }
                b.recycle()
            } finally { c.disconnect() }
        }
    }

    /** Scarica e salva [url] (json + copertina). Null se la pagina non ha un titolo. */
    private fun scarica(ctx: Context, url: String): Scheda? {
        val dir = cartella(ctx)
        val base = File(dir, chiave(url))
        val img = File(base.path + ".jpg")
        val json = File(base.path + ".json")
        // Video: via oEmbed — niente HTML da sfogliare.
        daOembed(url)?.let { (titolo, autore, copertina) ->
            if (titolo.isBlank()) return@let
            salvaImmagine(copertina, img)
            // Anything that is not Vimeo is labelled YouTube.
            val sito = when (VideoLinkActivity.di(url)?.tipo) { "vimeo" -> "Vimeo"; else -> "YouTube" }
            json.writeText(JSONObject()
                .put("titolo", titolo.take(160))
                .put("descrizione", autore)
                .put("sito", sito)
                .toString())
            // The cover may be missing; the card is returned without it.
            return Scheda(url, titolo, autore, sito, img.takeIf { it.exists() })
        }
        val html: String = runCatching {
            val c = apri(url)
            try {
                if (c.responseCode !in 200..299) return@runCatching null
                // A non-HTML answer is treated as a failure and leaves the "{}" marker.
                if (c.contentType?.contains("html", true) != true) return@runCatching null
                String(c.inputStream.use { primi(it, 400_000) }, Charsets.UTF_8)
            } finally { c.disconnect() }
        }.getOrNull() ?: run {
            // Niente anteprima: lo ricordo per non riprovarci a ogni passaggio.
            json.writeText("{}")
            // With "{}" on disk, provata blocks retries for 24 hours.
            return null
        }

        val titolo = chiaro(meta(html, "og:title", "twitter:title")
            .ifBlank { Regex("<title[^>]*>([^<]{1,300})</title>", RegexOption.IGNORE_CASE)
                .find(html)?.groupValues?.get(1) ?: "" }).take(160)
        val descrizione = chiaro(meta(html, "og:description", "twitter:description", "description")).take(280)
        val sito = chiaro(meta(html, "og:site_name"))
            .ifBlank { runCatching { URL(url).host.removePrefix("www.") }.getOrDefault("") }

        // Copertina: og:image, anche con indirizzo relativo.
        var imgUrl = meta(html, "og:image:secure_url", "og:image", "twitter:image")
        // A protocol-relative address gets https.
        if (imgUrl.startsWith("//")) imgUrl = "https:$imgUrl"
        else if (imgUrl.isNotBlank() && !imgUrl.contains("://")) imgUrl = runCatching {
            URL(URL(url), imgUrl).toString() }.getOrDefault("")
        salvaImmagine(imgUrl, img)

        // A blank title leaves "{}", like a failed download, so it is tried again after 24 hours.
        json.writeText(if (titolo.isBlank()) "{}"
            else JSONObject().put("titolo", titolo).put("descrizione", descrizione).put("sito", sito).toString())
        return if (titolo.isBlank()) null
        else Scheda(url, titolo, descrizione, sito, img.takeIf { it.exists() })
    }

}
