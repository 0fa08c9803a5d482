package eu.taldevo.froway

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream

/**
 * Il linguaggio della pagina della stanza: ogni elemento è un blocco (Pezzo),
 * e da qui esce la pagina HTML.
 *
 * Sicurezza – È Froway a scrivere l'HTML, sempre da solo. Il testo viene
 * pulito, i link passano solo se sono http o https, le foto vengono
 * ricontrollate prima di entrare nella pagina, e la pagina finale nasce con una
 * Content-Security-Policy che non carica nulla dall'esterno: niente script,
 * solo stili in linea e le immagini che ha dentro.
 */
object PaginaStanza {

    /** Il modello: l'ordine dei pezzi è l'ordine della pagina. */
    class Pezzo(
        val tipo: String,
        val testo: String = "",
        val link: String = "",
        val foto: String = "",   // jpeg, base64 senza intestazione (vuoto sugli altri tipi)
        val chiave: String = "",
        val parametri: String = "", // oggetto JSON dei parametri di una sezione
    ) {
        fun nome() = when (tipo) {
            "titolo" -> "Titolo"
            "testo" -> "Testo"
            "link" -> "Pulsante con link"
            "foto" -> "Foto"
            "sezione" -> "Sezione \u00b7 $testo"
            else -> "Riga"
        }

        /** Una riga sola, al più 90 caratteri. */
        fun riassunto() = when (tipo) {
            "foto" -> Media.peso(foto.length * 3L / 4) // peso stimato dai dati base64
            "link" -> "$testo → $link"
            "riga" -> "Una linea che separa"
            "sezione" -> {
                // il primo parametro non vuoto tra titolo, testo e occhiello
                val par = try { JSONObject(parametri) } catch (_: Throwable) { null }
                // If the JSON is invalid or every field is blank, the placeholder below is shown.
                val primo = par?.let { j ->
                    listOf("titolo", "testo", "occhiello").map { j.optString(it) }.firstOrNull { it.isNotBlank() }
                } ?: ""
                primo.ifBlank { "Tocca per cambiare i parametri" }
            }
            else -> testo
        }.replace('\n', ' ').take(90)
    }

    private const val FOTO_MAX = 40_960     // peso massimo in byte di una foto piccola
    const val MAX_PEZZI = 40
    const val MAX_CIFRATA = 400_000

    /** Bozza dei pezzi tenuta in memoria. */
    @Volatile var bozza: List<Pezzo>? = null

    /** Legge i blocchi dal JSON: al più MAX_PEZZI, solo tipi noti, testi accorciati. */
    fun leggi(json: String): MutableList<Pezzo> {
        // Invalid JSON or a missing "blocchi" array gives an empty list and never throws.
        val blocchi = try { JSONObject(json).optJSONArray("blocchi") } catch (_: Throwable) { null } ?: return mutableListOf()
        val salvati = mutableListOf(
            "titolo", "testo", "link", "foto", "riga", "sezione",
        )
        val pezzi = mutableListOf<Pezzo>()
        // Blocks beyond MAX_PEZZI are not even read.
        for (i in 0 until blocchi.length().coerceAtMost(MAX_PEZZI)) {
            val o = blocchi.optJSONObject(i) ?: continue
            val tipo = o.optString("t")
            // Unknown types are skipped without an error.
            if (tipo !in salvati) continue
            // A section keeps only v, k and p, and any u or d fields are ignored.
            if (tipo == "sezione") {
                pezzi += Pezzo(
                    tipo = tipo,
                    testo = o.optString("v").take(80),
                    chiave = o.optString("k"),
                    parametri = (o.optJSONObject("p") ?: JSONObject()).toString(),
                )
                continue
            }
            // The photo is not length-checked here. It is only validated when the HTML is built.
            pezzi += Pezzo(
                tipo = tipo,
                testo = o.optString("v").take(4000),
                link = o.optString("u").take(600),
                foto = o.optString("d"),
            )
        }
        return pezzi
    }

    /** Scrive i pezzi come JSON, sotto la chiave "blocchi". */
    fun scrivi(pezzi: List<Pezzo>): String {
        val array = JSONArray()
        for (p in pezzi) {
            val o = JSONObject().put("t", p.tipo)
            // Empty fields are omitted. In leggi, optString turns them back into "", so a round
            // trip produces the same blocks.
            if (p.testo.isNotEmpty()) o.put("v", p.testo)
            if (p.link.isNotEmpty()) o.put("u", p.link)
            if (p.foto.isNotEmpty()) o.put("d", p.foto)
            if (p.tipo == "sezione") {
                o.put("k", p.chiave)
                // Invalid parameters become an empty object, so the output is always valid JSON.
                o.put("p", try { JSONObject(p.parametri) } catch (_: Throwable) { JSONObject() })
            }
            array.put(o)
        }
        return JSONObject().put("blocchi", array).toString()
    }

    /**
     * The ampersand must be replaced first. Otherwise the entities produced by the later
     * replacements would be escaped a second time.
     */
    private fun pulito(t: String) = t.replace("&", "&amp;")
        .replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;")

    /** Solo destinazioni web vere finiscono nel link: mai javascript:, mai altro. */
    private fun linkBuono(u: String) =
        u.startsWith("http://", true) || u.startsWith("https://", true)

    /** Aggiunge lo schema se manca: http:// per gli indirizzi .onion, https:// per gli altri. */
    fun indirizzo(scritto: String): String {
        val s = scritto.trim()
        // Empty input stays empty, and an address that is already http or https is returned only
        // trimmed.
        if (s.isEmpty() || linkBuono(s)) return s
        val nascita = if (s.substringBefore('/').endsWith(".onion", true)) "http://" else "https://"
        return nascita + s
    }

    /** Costruisce la pagina HTML completa dai pezzi. */
    fun html(pezzi: List<Pezzo>): String {
        val corpo = StringBuilder()
        for (p in pezzi) {
            when (p.tipo) {
                "titolo" -> corpo.append("<h1>").append(pulito(p.testo)).append("</h1>")
                "testo" -> corpo.append("<p>").append(pulito(p.testo)).append("</p>")
                "riga" -> corpo.append("<hr>")
                "foto" -> {
                    // rilettura prima di aprire: questi dati li ha scritti
                    // chiunque possieda la stanza, e qui entrano dritti nella pagina
                    if (!Regex("""^[A-Za-z0-9+/=]{100,400000}$""").matches(p.foto)) continue
                    // Only base64 characters pass the check above, so nothing in the data can
                    // close the attribute or the tag. Photos that are too short, too long or
                    // malformed are dropped without a trace.
                    corpo.append("""<img alt="" src="data:image/jpeg;base64,""").append(p.foto).append("\">")
                }
                "link" -> if (linkBuono(p.link)) corpo.append("""<p class="b"><a href="""")
                    .append(pulito(p.link)).append("\">")
                    .append(pulito(if (p.testo.isBlank()) p.link else p.testo))
                    .append("</a></p>")
                "sezione" -> {
                    corpo.append("<hr>")
                        .append("<h1>").append(pulito(p.testo)).append("</h1>")
                        .append("<p>").append(pulito(p.riassunto())).append("</p>")
                        .append("<p><i>Sul sito con i colori e la grafica del tuo tema.</i></p>")
                        .append("<hr>")
                }
            }
        }
        // tutto in linea: la pagina non carica nulla dalla rete
        return """<!DOCTYPE html><html lang="it"><head><meta charset="utf-8">""" +
            """<meta name="viewport" content="width=device-width, initial-scale=1">""" +
            """<meta http-equiv="Content-Security-Policy" content="default-src 'none'; img-src data:; style-src 'unsafe-inline'">""" +
            """<meta name="referrer" content="no-referrer">""" +
            """<style>body{margin:0;font:17px/1.5 system-ui,Roboto,sans-serif;background:#0b141a;color:#e9edef}""" +
            "main{max-width:680px;margin:0 auto;padding:18px 18px 40px;overflow-wrap:anywhere}" +
            "h1{font-size:24px;line-height:1.25;margin:14px 0 8px}" +
            "p{margin:0 0 14px;white-space:pre-wrap}" +
            "p.b{text-align:center}" +
            "a{display:inline-block;background:#f6a823;color:#0b141a;font-weight:700;" +
            "text-decoration:none;border-radius:14px;padding:11px 18px}" +
            "img{display:block;max-width:100%;border-radius:14px;margin:0 auto 14px}" +
            "hr{border:0;border-top:1px solid #2a3942;margin:18px 0}" +
            """</style></head><body><main>$corpo</main></body></html>"""
    }

    /** La foto ricompressa in JPEG e rimpicciolita finché entra nel tetto, in
     *  base64 – null se non si riesce. `grande` alza il tetto e le dimensioni. */
    fun foto(ctx: Context, uri: Uri, grande: Boolean = false): String? { return try {
        // Any error while reading, decoding or compressing ends in null.
        val bytes = Media.foto(ctx, uri) ?: return null
        var bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        // The large cap is 260 × 1024 = 266240 bytes. The small cap is FOTO_MAX, which is 40960
        // bytes.
        val entra = if (grande) 260 * 1024 else FOTO_MAX
        for (lato in if (grande) listOf(1280, 1000, 800) else listOf(720, 540, 400)) {
            // The scale factor never exceeds 1, so photos are never enlarged. For example,
            // 4000×3000 at side 720 gives s = 0.18 and 720×540. The bitmap is replaced, so each
            // later side shrinks the already reduced image.
            val s = minOf(1f, lato.toFloat() / maxOf(bmp.width, bmp.height))
            if (s < 1f) bmp = Bitmap.createScaledBitmap(
                bmp, (bmp.width * s).toInt().coerceAtLeast(1), (bmp.height * s).toInt().coerceAtLeast(1), true)
            // Quality drops step by step, and the first JPEG that fits under the cap is returned.
            // At most twelve side and quality combinations are tried.
            for (q in listOf(72, 60, 48, 38)) {
                val out = ByteArrayOutputStream()
                bmp.compress(Bitmap.CompressFormat.JPEG, q, out)
                val jpeg = out.toByteArray()
                if (jpeg.size <= entra)
                    return Base64.encodeToString(jpeg, Base64.NO_WRAP)
            }
        }
        // Reached only when none of the combinations fit under the cap.
        null
    } catch (_: Throwable) { null } }
}
