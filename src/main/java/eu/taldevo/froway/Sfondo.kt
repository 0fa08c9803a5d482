package eu.taldevo.froway

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.widget.ImageView
import java.io.File
import java.util.Random

/** Sfondo della chat: trama decorativa di default, oppure colore o foto scelti dall'utente.
 *  Singolo punto per applicare lo sfondo in chat. */
object Sfondo {
    private const val PREF = "froway_sfondo"
    private const val K_TIPO = "tipo"   // "trama" | "colore" | "foto"
    private const val K_COLORE = "colore"

    // Colori del tema della chat
    const val FONDO = 0xFF0B141A.toInt()
    const val BOLLA_MIA = 0xFF005C4B.toInt()
    const val BOLLA_SUA = 0xFF202C33.toInt()
    const val LETTO = 0xFF53BDEB.toInt()
    const val TENUE = 0xFF8696A0.toInt()
    const val TESTO = 0xFFE9EDEF.toInt()

    /** Colori disponibili per lo sfondo (tema scuro). */
    val COLORI = listOf(
        "Scuro" to (FONDO),
        "Blu notte" to 0xFF080D1A.toInt(),
        "Nero" to 0xFF000000.toInt(),
        "Verde bosco" to 0xFF0F2A24.toInt(),
        "Petrolio" to 0xFF10303A.toInt(),
        "Prugna" to 0xFF2A1730.toInt(),
        "Mattone" to 0xFF3A1E17.toInt(),
        "Grafite" to 0xFF23272B.toInt()
    )

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
    private fun fileFoto(ctx: Context) = File(ctx.filesDir, "sfondo_chat.jpg")

    /**
     * Any unknown value is treated as the pattern by applica.
     */
    fun tipo(ctx: Context): String =
        prefs(ctx).getString(K_TIPO, "trama") ?: "trama"

    fun usaTrama(ctx: Context) {
        prefs(ctx).edit().putString(K_TIPO, "trama").apply()
    }

    fun usaColore(ctx: Context, colore: Int) {
        prefs(ctx).edit().putString(K_TIPO, "colore").putInt(K_COLORE, colore).apply()
    }

    /** Imposta come sfondo l'immagine indicata da uri, copiandola in filesDir.
     *  @return true se riuscito. */
    fun usaFoto(ctx: Context, uri: Uri): Boolean {
        // If the image cannot be read, the function returns false and the settings are unchanged.
        val bytes = Media.foto(ctx, uri) ?: return false
        return try {
            // The file is written before the preference, so a failed write leaves the previous
            // type in place.
            fileFoto(ctx).writeBytes(bytes)
            prefs(ctx).edit().putString(K_TIPO, "foto").apply()
            true
        } catch (_: Throwable) { false }
    }

    /**
     * Applica lo sfondo corrente a una view "dietro". In base alla preferenza usa la trama
     * decorativa (default), un colore o una foto. Nasconde eventuali colorFilter residui.
     */
    fun applica(ctx: Context, dietro: ImageView) {
        dietro.scaleType = ImageView.ScaleType.CENTER_CROP
        when (tipo(ctx)) {
            "colore" -> {
                // Without a saved colour, FONDO is used.
                val c = prefs(ctx).getInt(K_COLORE, FONDO)
                dietro.setImageDrawable(ColorDrawable(c))
            }
            "foto" -> {
                val bmp = runCatching {
                    BitmapFactory.decodeFile(fileFoto(ctx).absolutePath)
                }.getOrNull()
                if (bmp != null) {
                    dietro.setImageBitmap(bmp)
                    // The early return keeps this darkening, which would otherwise be removed by
                    // clearColorFilter below.
                    dietro.setColorFilter(0x55000000)   // scurisce la foto
                    return
                }
                // file foto non più leggibile: ripiega sulla trama
                dietro.setImageDrawable(trama(ctx))
            }
            else -> {  // "trama" (default)
                // la trama è già a piastrelle: stirala a tutto schermo per coprire tutta la chat
                dietro.scaleType = ImageView.ScaleType.FIT_XY
                dietro.setImageDrawable(trama(ctx))
            }
        }
        // This is reached only for colour and pattern, so a filter left by an earlier photo on the
        // same view is cleared.
        dietro.clearColorFilter()
    }

    // --- trama di default ---

    private var piastrella: Bitmap? = null
    private var mascotte: Bitmap? = null

    /** Trama decorativa (fondo + piastrella di icone tenui a piastrelle + mascotte al centro). */
    fun trama(ctx: Context): Drawable {
        // The tile is cached in the object and built with the density of the first context passed
        // in.
        if (piastrella == null) piastrella = disegnaPiastrella(ctx)
        val ripetuta = BitmapDrawable(ctx.resources, piastrella!!)
        ripetuta.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        // The tile is transparent apart from faint strokes, so FONDO underneath supplies the
        // colour.
        val strati = mutableListOf<Drawable>(ColorDrawable(FONDO), ripetuta)
        // If decoding fails, mascotte stays null and the decode is retried on the next call. The
        // pattern is then shown without the mascot.
        if (mascotte == null) mascotte = runCatching {
            // dimensione in px reali (densità)
            val lato = (150 * ctx.resources.displayMetrics.density).toInt()
            // The resource is decoded at its native size so the density is applied only once, in
            // createScaledBitmap.
            val src = BitmapFactory.decodeResource(ctx.resources, R.drawable.mascotte,
                BitmapFactory.Options().apply { inScaled = false })
            // The height keeps the aspect ratio. For example, a 600x400 source with lato 450 gives
            // 450x300. Multiplying before dividing avoids integer truncation to zero.
            Bitmap.createScaledBitmap(src, lato, src.height * lato / src.width, true)
        }.getOrNull()
        mascotte?.let {
            val m = BitmapDrawable(ctx.resources, it)
            // Under FIT_XY the layers get the view's bounds, and gravity keeps the mascot at its
            // own size in the centre instead of stretched.
            m.gravity = android.view.Gravity.CENTER
            m.alpha = 235
            strati.add(m)
        }
        return LayerDrawable(strati.toTypedArray())
    }

    /** Genera la piastrella con icone disegnate a mano, tenui e sparse. */
    private fun disegnaPiastrella(ctx: Context): Bitmap {
        val d = ctx.resources.displayMetrics.density
        val ic = 34f                               // spazio tra un'icona e l'altra, in dp
        // At density 3 the tile is 8 * 34 * 3 = 816 px per side.
        val lato = (8 * ic * d).toInt()            // piastrella = griglia 8x8, in px
        val bmp = Bitmap.createBitmap(lato, lato, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 1.1f * d
            color = 0x16FFFFFF                     // bianco molto tenue
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        // Icons are drawn in dp around the origin, roughly in -8..8. Each helper multiplies by
        // density because the canvas scale only applies the random factor.
        fun ln(x1: Float, y1: Float, x2: Float, y2: Float) =
            c.drawLine(x1 * d, y1 * d, x2 * d, y2 * d, p)
        fun ci(cx: Float, cy: Float, r: Float) = c.drawCircle(cx * d, cy * d, r * d, p)
        fun rr(l: Float, t: Float, r: Float, b: Float, rad: Float) =
            c.drawRoundRect(RectF(l * d, t * d, r * d, b * d), rad * d, rad * d, p)
        fun ar(l: Float, t: Float, r: Float, b: Float, start: Float, sweep: Float) =
            c.drawArc(RectF(l * d, t * d, r * d, b * d), start, sweep, false, p)

        val icone: List<() -> Unit> = listOf(
            // conversazione (fumetto)
            {
                rr(-8f, -7f, 8f, 4f, 4f)
                ln(-4f, 4f, -6f, 8f); ln(-6f, 8f, 0f, 4f)
            },
            // messaggio (busta)
            {
                rr(-8f, -5.5f, 8f, 5.5f, 2f)
                ln(-8f, -4.5f, 0f, 1.5f); ln(0f, 1.5f, 8f, -4.5f)
            },
            // quadrato con quadrato interno
            {
                rr(-7f, -7f, 7f, 7f, 2.5f)
                rr(-2.5f, -2.5f, 2.5f, 2.5f, 0.5f)
            },
            // campanella
            {
                ar(-6f, -7f, 6f, 9f, 180f, 180f)
                ln(-6f, 1f, -6f, 4f); ln(6f, 1f, 6f, 4f)
                ln(-8f, 4f, 8f, 4f)
                ci(0f, 6.5f, 1.4f)
            },
            // lucchetto
            {
                rr(-6f, -1f, 6f, 8f, 2f)
                ar(-4f, -8f, 4f, 3f, 180f, 180f)
                ci(0f, 3.5f, 1f)
            },
            // cuore
            {
                ar(-7f, -6f, 0f, 2f, 150f, 210f)
                ar(0f, -6f, 7f, 2f, 180f, 210f)
                ln(-6.3f, 0.5f, 0f, 7.5f); ln(6.3f, 0.5f, 0f, 7.5f)
            },
            // stella
            {
                ln(0f, -8f, 2.2f, -2.4f); ln(2.2f, -2.4f, 8f, -2.4f)
                ln(8f, -2.4f, 3.4f, 1.3f); ln(3.4f, 1.3f, 5f, 7.2f)
                ln(5f, 7.2f, 0f, 3.6f); ln(0f, 3.6f, -5f, 7.2f)
                ln(-5f, 7.2f, -3.4f, 1.3f); ln(-3.4f, 1.3f, -8f, -2.4f)
                ln(-8f, -2.4f, -2.2f, -2.4f); ln(-2.2f, -2.4f, 0f, -8f)
            },
            // aereo di carta (invio)
            {
                ln(-8f, 0f, 8f, -7f); ln(8f, -7f, 3f, 7f)
                ln(3f, 7f, 0f, 1.5f); ln(0f, 1.5f, -8f, 0f)
                ln(0f, 1.5f, 8f, -7f)
            },
            // faccina
            {
                ci(0f, 0f, 7.5f)
                ci(-2.7f, -2f, 0.8f); ci(2.7f, -2f, 0.8f)
                ar(-4f, -3f, 4f, 4.5f, 20f, 140f)
            },
            // fotocamera
            {
                rr(-8f, -4f, 8f, 7f, 2f)
                ci(0f, 1.5f, 3f)
                ln(-3f, -4f, -1.5f, -7f); ln(-1.5f, -7f, 1.5f, -7f); ln(1.5f, -7f, 3f, -4f)
            },
            // note musicali
            {
                ci(-4f, 5f, 2.4f); ci(5f, 3f, 2.4f)
                ln(-1.6f, 5f, -1.6f, -6f); ln(7.4f, 3f, 7.4f, -8f)
                ln(-1.6f, -6f, 7.4f, -8f)
            },
            // chiave
            {
                ci(-4f, 0f, 3.6f)
                ln(-0.4f, 0f, 8f, 0f); ln(5f, 0f, 5f, 3f); ln(8f, 0f, 8f, 3.5f)
            },
            // luna
            {
                ar(-8f, -8f, 8f, 8f, 60f, 240f)
                ar(-3f, -8f, 9f, 6f, 85f, 190f)
            },
            // telefono
            {
                rr(-4.5f, -8f, 4.5f, 8f, 2f)
                ln(-1.5f, 5.5f, 1.5f, 5.5f)
            },
            // tre puntini
            {
                // This draws three dots at x = -5, 0 and 5.
                for (i in -1 until 2) {
                    ci(i * 5f, 0f, 1.3f)
                }
            },
            // fulmine
            {
                ln(1f, -8f, -4f, 1f); ln(-4f, 1f, 1f, 1f)
                ln(1f, 1f, -1f, 8f); ln(-1f, 8f, 5f, -1.5f)
                ln(5f, -1.5f, 0f, -1.5f); ln(0f, -1.5f, 1f, -8f)
            },
            // fantasmino
            {
                ar(-6f, -8f, 6f, 4f, 180f, 180f)
                ln(-6f, -2f, -6f, 6f); ln(6f, -2f, 6f, 6f)
                ln(-6f, 6f, -3f, 4f); ln(-3f, 4f, 0f, 6f)
                ln(0f, 6f, 3f, 4f); ln(3f, 4f, 6f, 6f)
                ci(-2.3f, -2f, 0.9f); ci(2.3f, -2f, 0.9f)
            },
            // sole
            {
                ci(0f, 0f, 3f)
                for (i in 0 until 8) {
                    val a = Math.toRadians(i * 45.0)
                    ln(
                        (Math.cos(a) * 5.0).toFloat(), (Math.sin(a) * 5.0).toFloat(),
                        (Math.cos(a) * 8.0).toFloat(), (Math.sin(a) * 8.0).toFloat()
                    )
                }
            }
        )
        // Disposizione sparsa (non una griglia rigida): ogni icona è spostata, inclinata e
        // ridimensionata a caso (con semina fissa → risultato stabile e leggibile).
        val r = Random(7)
        for (row in 0 until 8) for (col in 0 until 8) {
            // The jitter is ±4.5dp, and odd rows are shifted half a cell right.
            val px = ((col + 0.5f) * ic + (r.nextFloat() - 0.5f) * 9f +
                (if (row % 2 == 0) 0f else ic / 2f)).toFloat()   // il "+ic/2" sfalsa le righe dispari (mattoni)
            val py = ((row + 0.5f) * ic + (r.nextFloat() - 0.5f) * 9f).toFloat()
            // The scale lies in 0.72..1.02 and the rotation in ±25 degrees.
            val scala = 0.72f + r.nextFloat() * 0.3f
            val rot = 50f * (r.nextFloat() - 0.5f)
            // The index grows by 7 per column and 5 per row, plus 0..2. With 18 icons, the
            // difference between neighbouring cells inside the tile is 3..9 and never a multiple
            // of 18, so neighbours never repeat an icon.
            val tipo = (row * 5 + col * 7 + r.nextInt(3)) % icone.size
            // ripete l'icona sui bordi opposti perché la piastrella si ripeta senza stacchi
            for (dx in intArrayOf(0, -lato, lato)) for (dy in intArrayOf(0, -lato, lato)) {
                // A copy shifted by a full tile is drawn only if its centre stays within 20dp of
                // the tile. That covers the largest icon (about 8dp times scale 1.02, rotated)
                // plus jitter. For example, an odd-row cell in column 7 sits near x = 7.5*34 + 17
                // = 272dp, the right edge, so its copy at -lato draws the missing half at x ≈ 0.
                if ((dx != 0 && (px * d + dx !in -20f * d..lato + 20f * d)) ||
                    (dy != 0 && (py * d + dy !in -20f * d..lato + 20f * d))
                ) continue
                c.save()
                c.translate(px * d + dx, py * d + dy)
                c.rotate(rot)
                c.scale(scala, scala)
                icone[tipo]()
                c.restore()
            }
        }
        return bmp
    }
}
