/*
 * Models a sign as a list of pieces (text blocks, images and a QR code) whose position and width
 * are fractions of the sheet, so one drawing routine serves any pixel size. riquadro turns a piece
 * into its real pixel box, and both disegna and sulQr are built on it. perLaStampa converts the
 * chosen format from millimetres to a 300 dpi bitmap and draws into it. Decoded images and the QR
 * bitmap are cached per instance. The companion stores the layout as JSON in shared preferences
 * under a key per bell id, and builds a default layout when nothing usable is stored.
 */
package eu.taldevo.froway

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import kotlin.math.max
import kotlin.math.min

/**
 * Il cartello: testo, immagini e il QR come pezzi dentro lo stesso foglio.
 * Le misure sono frazioni del foglio: lo schermo e la stampa si spartiscono la
 * stessa immagine.
 */
class Cartello(val indirizzo: String) {

    /**
     * A piece's height is not stored; riquadro derives it from the type and the width each time.
     */
    class Pezzo(
        val tipo: String,          // "testo", "qr", "immagine"
        var x: Float,              // posizione e misura come frazioni del foglio
        var y: Float,
        var w: Float,
        var testo: String = "",
        var colore: Int = Color.BLACK,
        var grandezza: Float = 0.05f,   // altezza del carattere come frazione del foglio
        var grassetto: Boolean = false,
        var percorso: String = ""  // immagine: percorso del file
    ) {
        /**
         * Copies every field; they are all primitives or strings, so changing the copy never
         * affects the original.
         */
        fun copia() = Pezzo(tipo, x, y, w, testo, colore, grandezza, grassetto, percorso)

        fun json(): JSONObject = JSONObject()
            .put("tipo", tipo).put("x", x.toDouble()).put("y", y.toDouble()).put("w", w.toDouble())
            .put("testo", testo).put("colore", colore)
            .put("grandezza", grandezza.toDouble()).put("grassetto", grassetto).put("percorso", percorso)

        companion object {
            // Missing x, y or w become NaN, because optDouble has no fallback here, while a
            // missing size falls back to 0.05 and a missing colour to black.
            fun da(j: JSONObject) = Pezzo(
                tipo = j.optString("tipo"), x = j.optDouble("x").toFloat(),
                y = j.optDouble("y").toFloat(), w = j.optDouble("w").toFloat(),
                testo = j.optString("testo"), colore = j.optInt("colore", Color.BLACK),
                grandezza = j.optDouble("grandezza", 0.05).toFloat(),
                grassetto = j.optBoolean("grassetto"), percorso = j.optString("percorso"))
        }
    }

    val pezzi = ArrayList<Pezzo>()
    var formato = "A6"
    var sfondo = Color.WHITE

    fun json(): JSONObject = JSONObject().put("formato", formato).put("sfondo", sfondo)
        .put("pezzi", JSONArray().also { a -> pezzi.forEach { a.put(it.json()) } })

    /**
     * Throws if no piece has type "qr"; carica always leaves at least one.
     */
    val qr get() = pezzi.first { it.tipo == "qr" }
    private val immagini = HashMap<String, Bitmap?>()
    /**
     * Built once at 720 px on the first draw and then reused; it depends only on indirizzo, which
     * never changes.
     */
    private var qrDisegno: Bitmap? = null

    private fun immagine(percorso: String): Bitmap? = immagini.getOrPut(percorso) {
        runCatching { BitmapFactory.decodeFile(percorso) }.getOrNull()
    }

    /**
     * Width and height in millimetres; an unknown format name falls back to A6.
     */
    fun misure(): Pair<Float, Float> = FORMATI[formato] ?: FORMATI.getValue("A6")

    /** Dove finisce un pezzo, con il suo reale ingombro. */
    fun riquadro(p: Pezzo, w: Float, h: Float): RectF {
        val x = p.x * w; val y = p.y * h; val larg = p.w * w
        // A QR piece is square. An image keeps its aspect ratio: a 400×300 image at 600 px wide
        // gets 450 px. An unreadable image is drawn square. Text takes the height of its wrapped
        // layout.
        val alto = when (p.tipo) {
            "qr" -> larg
            "immagine" -> immagine(p.percorso)?.let { larg * it.height / it.width } ?: larg
            else -> impagina(p, larg, h).height.toFloat()
        }
        return RectF(x, y, x + larg, y + alto)
    }

    private fun impagina(p: Pezzo, largo: Float, h: Float): StaticLayout {
        val carattere = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            // The font size is a fraction of the sheet height: 0.05 on a 1748 px sheet gives about
            // 87 px.
            textSize = p.grandezza * h
            color = p.colore
            typeface = Typeface.create(Typeface.SANS_SERIF,
                if (p.grassetto) Typeface.BOLD else Typeface.NORMAL)
        }
        // The width is kept at 1 or more, because StaticLayout needs a positive width.
        return StaticLayout.Builder.obtain(p.testo, 0, p.testo.length, carattere,
            largo.toInt().coerceAtLeast(1)).setAlignment(Layout.Alignment.ALIGN_CENTER).build()
    }

    /** Se un altro pezzo tocca il QR (con un piccolo margine) e quindi lo può coprire. */
    fun sulQr(w: Float, h: Float): Boolean {
        // A negative inset enlarges the box by 1.2% of the sheet width on every side, which is 12
        // px on a 1000 px wide sheet.
        val qr = RectF(riquadro(this.qr, w, h)); qr.inset(-w * 0.012f, -w * 0.012f)
        return pezzi.any { it.tipo != "qr" && RectF.intersects(qr, riquadro(it, w, h)) }
    }

    /** Disegna il cartello. Vale allo stesso modo sullo schermo e per la stampa. */
    fun disegna(tela: Canvas, w: Float, h: Float) {
        // Pieces are drawn in list order over the background, so later pieces cover earlier ones.
        tela.drawColor(sfondo)
        for (p in pezzi) {
            val r = riquadro(p, w, h)
            // The QR is scaled without filtering so its modules keep hard edges. A text layout
            // draws at the origin, so the canvas is moved to the box and then restored.
            when (p.tipo) {
                "qr" -> tela.drawBitmap((qrDisegno ?: Campanelli.qr(indirizzo, 720)
                    .also { qrDisegno = it }), null, r, Paint().apply { isFilterBitmap = false })
                "immagine" -> immagine(p.percorso)?.let {
                    tela.drawBitmap(it, null, r, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)) }
                else -> { tela.save(); tela.translate(r.left, r.top)
                    impagina(p, r.width(), h).draw(tela); tela.restore() }
            }
        }
    }

    /** La pagina di stampa: stessa immagine del foglio, in pixel della carta. */
    fun perLaStampa(): Bitmap {
        val (mm, mmh) = misure()
        // A6 at 300 dpi is 105/25.4×300 ≈ 1240 by 1748 px. A4's long side is about 3508 px, so
        // every listed format gets a scale of 1; only a larger format would be shrunk.
        val scala = min(1f, 3508f / (max(mm, mmh) / 25.4f * 300f)) // lato lungo al massimo 3508 px (A4 a 300 dpi)
        val w = (mm / 25.4f * 300f * scala).toInt(); val h = (mmh / 25.4f * 300f * scala).toInt()
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        disegna(Canvas(b), w.toFloat(), h.toFloat())
        return b
    }

    companion object {
        /**
         * An insertion-ordered map of width and height in millimetres.
         */
        val FORMATI = linkedMapOf(
            "A6" to (105f to 148f), "A5" to (148f to 210f), "A4" to (210f to 297f),
            "Quadrato 10 cm" to (100f to 100f), "Striscia 21×10" to (210f to 100f))
        val SFONDI = listOf("Bianco" to Color.WHITE, "Crema" to -2336, "Oro" to -612317,
            "Blu notte" to -15591382, "Nero" to Color.BLACK)
        val COLORI = listOf("Nero" to Color.BLACK, "Bianco" to Color.WHITE,
            "Oro" to -612317, "Blu" to -15591382, "Rosso" to -3790808,
            "Verde" to -14983648, "Grigio" to -0x9e9e9f)

        private fun prefs(ctx: Context) = ctx.getSharedPreferences("froway_cartelli", Context.MODE_PRIVATE)

        fun carica(ctx: Context, idCampanello: Int, nome: String, indirizzo: String): Cartello {
            val c = Cartello(indirizzo)
            // A missing or unparsable stored value gives null and leads to the default layout.
            val json = runCatching { JSONObject(prefs(ctx).getString("c$idCampanello", "") ?: "") }.getOrNull()
            val pezzi = json?.optJSONArray("pezzi")
            // A saved sign with no pieces is treated as new.
            if (json != null && pezzi != null && pezzi.length() > 0) {
                c.formato = json.optString("formato", "A6"); c.sfondo = json.optInt("sfondo", Color.WHITE)
                for (i in 0 until pezzi.length()) c.pezzi.add(Pezzo.da(pezzi.getJSONObject(i)))
                // Images whose file no longer exists are dropped; a QR piece is then restored if
                // missing, so the qr getter cannot throw.
                c.pezzi.removeAll { it.tipo == "immagine" && !File(it.percorso).exists() }
                if (c.pezzi.none { it.tipo == "qr" }) c.pezzi.add(Pezzo("qr", 0.2f, 0.25f, 0.6f))
                return c
            }
            // cartello nuovo: layout predefinito
            c.pezzi.add(Pezzo("testo", 0.08f, 0.07f, 0.84f, "Suona qui", Color.BLACK, 0.085f, true))
            c.pezzi.add(Pezzo("qr", 0.2f, 0.24f, 0.6f))
            c.pezzi.add(Pezzo("testo", 0.08f, 0.7f, 0.84f, nome, Color.BLACK, 0.05f, true))
            c.pezzi.add(Pezzo("testo", 0.1f, 0.82f, 0.8f, "Inquadra il codice con la fotocamera del telefono",
                -0x9e9e9f, 0.03f, false))
            return c
        }

        /**
         * Uses the same "c"+id key that carica reads; apply writes in the background.
         */
        fun salva(ctx: Context, idCampanello: Int, c: Cartello) =
            prefs(ctx).edit().putString("c$idCampanello", c.json().toString()).apply()
    }
}
