/*
 * A photo editor view that shows a bitmap fitted and centred, and lets the user draw strokes, drag
 * text labels or adjust a crop rectangle. Every annotation and the crop rectangle live in the
 * photo's own pixel coordinates. Touches are mapped into those coordinates through versoFoto, and
 * drawing maps back through versoSchermo. resa renders the photo and annotations at full size, and
 * ruota and ritaglia replace foto with that render, which clears the annotation list. adatta needs
 * a laid-out view, so it runs on size changes and whenever foto is set.
 */
package eu.taldevo.froway

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class EditorVista(ctx: Context) : View(ctx) {

    enum class Modo { SPOSTA, DISEGNA, RITAGLIA }

    var modo = Modo.SPOSTA
        set(v) {
            field = v
            // Every switch into RITAGLIA resets the crop to an inset of 8% of the shorter side.
            // For example, a 1000x800 photo gives m=64 and a rectangle of 64,64 to 936,736.
            if (v == Modo.RITAGLIA) foto?.let {
                val m = 0.08f * min(it.width, it.height)
                ritaglio.set(m, m, it.width - m, it.height - m)
            }
            invalidate()
        }
    var colore = 0xFFF6A823.toInt()
    /**
     * True when there is no stroke or text to draw or undo.
     */
    val vuota get() = cose.isEmpty()

    /**
     * Setting a photo discards annotations, because their coordinates belong to the previous
     * bitmap.
     */
    var foto: Bitmap? = null
        set(v) { field = v; cose.clear(); adatta(); invalidate() }
    /**
     * Holds Tratto and Scritta objects in insertion order, which is both the drawing order and the
     * undo order.
     */
    private val cose = ArrayList<Any>()
    /**
     * Maps photo pixels to view pixels; versoFoto below holds its inverse for touch input.
     */
    private val versoSchermo = Matrix()
    private val versoFoto = Matrix()
    private val ritaglio = RectF()

    /**
     * Items being dragged in the current gesture, cleared on ACTION_UP or ACTION_CANCEL.
     */
    private var trattoVivo: Tratto? = null
    private var scrittaPresa: Scritta? = null
    private var ultimoX = 0f
    private var ultimoY = 0f

    private class Tratto(val linea: Path, val colore: Int, val spessore: Float)
    private class Scritta(val testo: String, var x: Float, var y: Float,
                          val colore: Int, val misura: Float)

    private val pennello = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val penna = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        textAlign = Paint.Align.CENTER
    }
    /**
     * Translucent black used to dim the area outside the crop rectangle.
     */
    private val velo = Paint().apply { color = 0x99000000.toInt() }
    private val cornice = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = 0xFFFFFFFF.toInt()
        strokeWidth = 2f * resources.displayMetrics.density
    }
    private val maniglia = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFF6A823.toInt() }

    private fun adatta() {
        val f = foto ?: return
        // Before layout the size is zero; onSizeChanged calls again once it is known.
        if (width == 0 || height == 0) return
        // Scales to fit, then centres the slack. A 1000x800 photo in a 500x600 view gives scale
        // 0.5, a 500x400 image and an offset of (0,100).
        val scala = min(width / f.width.toFloat(), height / f.height.toFloat())
        versoSchermo.setScale(scala, scala)
        versoSchermo.postTranslate((width - f.width * scala) / 2f,
                                   (height - f.height * scala) / 2f)
        versoSchermo.invert(versoFoto)
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) = adatta()

    /**
     * Shared by onDraw and resa, so it draws in photo coordinates and relies on the caller's
     * canvas transform. It reconfigures the shared paints for each item.
     */
    private fun disegnaCose(tela: Canvas) {
        for (c in cose) when (c) {
            is Tratto -> {
                pennello.color = c.colore
                pennello.strokeWidth = c.spessore
                tela.drawPath(c.linea, pennello)
            }
            is Scritta -> {
                penna.color = c.colore
                penna.textSize = c.misura
                penna.setShadowLayer(c.misura / 8f, 0f, c.misura / 24f, 0xCC000000.toInt())
                // Multi-line text is stacked downward from the anchor at 1.15 times the text size
                // per line.
                c.testo.split('\n').forEachIndexed { i, riga ->
                    tela.drawText(riga, c.x, c.y + i * c.misura * 1.15f, penna)
                }
            }
        }
    }

    override fun onDraw(tela: Canvas) {
        val f = foto ?: return
        tela.save()
        tela.concat(versoSchermo)
        tela.drawBitmap(f, 0f, 0f, null)
        disegnaCose(tela)
        tela.restore()
        // The overlay is drawn after restore, in view coordinates, so the crop rectangle is first
        // mapped to the screen. Four bands around it are dimmed.
        if (modo == Modo.RITAGLIA) {
            val r = RectF(ritaglio)
            versoSchermo.mapRect(r)
            tela.drawRect(0f, 0f, width.toFloat(), r.top, velo)
            tela.drawRect(0f, r.bottom, width.toFloat(), height.toFloat(), velo)
            tela.drawRect(0f, r.top, r.left, r.bottom, velo)
            tela.drawRect(r.right, r.top, width.toFloat(), r.bottom, velo)
            tela.drawRect(r, cornice)
            // Corner handle radius of 9dp.
            val lato = 9f * resources.displayMetrics.density
            for ((cx, cy) in listOf(r.left to r.top, r.right to r.top,
                                    r.right to r.bottom, r.left to r.bottom))
                tela.drawCircle(cx, cy, lato, maniglia)
        }
    }

    private fun nellaFoto(e: MotionEvent): FloatArray {
        val p = floatArrayOf(e.x, e.y)
        versoFoto.mapPoints(p)
        return p
    }

    /**
     * -1 means nothing is held, 0 to 3 are the corners in the order top-left, top-right,
     * bottom-right, bottom-left, and 4 means the whole rectangle is being moved.
     */
    private var angoloPreso = -1

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        val f = foto ?: return false
        val p = nellaFoto(e)
        val (x, y) = p[0] to p[1]
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps a scrolling parent from taking over the gesture.
                parent?.requestDisallowInterceptTouchEvent(true)
                ultimoX = x; ultimoY = y
                when (modo) {
                    Modo.DISEGNA -> {
                        // A tiny segment makes a single tap leave a visible dot.
                        val linea = Path().apply { moveTo(x, y); lineTo(x + 0.1f, y + 0.1f) }
                        // Stroke width scales with the photo. A 1400 px long side gives 10 px.
                        val spessore = max(f.width, f.height) / 140f
                        val t = Tratto(linea, colore, spessore)
                        cose.add(t); trattoVivo = t
                    }
                    // An approximate text box, taking the last match so the topmost label wins.
                    // For a 5-character line with misura 100, largo is 5*35+100=275 on each side
                    // of x.
                    Modo.SPOSTA -> scrittaPresa = cose.filterIsInstance<Scritta>().lastOrNull { s ->
                        val righe = s.testo.split('\n')
                        val largo = righe.maxOf { it.length } * s.misura * 0.35f + s.misura
                        abs(x - s.x) < largo &&
                            y > s.y - s.misura * 1.5f &&
                            y < s.y + righe.size * s.misura * 1.2f
                    }
                    Modo.RITAGLIA -> {
                        // The grab tolerance is a ninth of the long side, in photo pixels.
                        val presa = max(f.width, f.height) / 9f
                        angoloPreso = listOf(ritaglio.left to ritaglio.top,
                            ritaglio.right to ritaglio.top, ritaglio.right to ritaglio.bottom,
                            ritaglio.left to ritaglio.bottom)
                            .indexOfFirst { abs(it.first - x) < presa && abs(it.second - y) < presa }
                        // A touch inside the rectangle but away from every corner drags the whole
                        // rectangle.
                        if (angoloPreso < 0 && ritaglio.contains(x, y)) angoloPreso = 4
                    }
                }
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = x - ultimoX; val dy = y - ultimoY
                when (modo) {
                    // Each segment curves through the previous point and ends at the midpoint,
                    // which smooths the stroke.
                    Modo.DISEGNA -> trattoVivo?.linea?.quadTo(ultimoX, ultimoY,
                        (x + ultimoX) / 2f, (y + ultimoY) / 2f)
                    Modo.SPOSTA -> scrittaPresa?.let {
                        // The label's anchor stays inside the photo.
                        it.x = (it.x + dx).coerceIn(0f, f.width.toFloat())
                        it.y = (it.y + dy).coerceIn(0f, f.height.toFloat())
                    }
                    Modo.RITAGLIA -> {
                        // Each corner drag keeps the rectangle at least a sixth of the photo's
                        // short side wide and tall.
                        val piccolo = min(f.width, f.height) / 6f
                        when (angoloPreso) {
                            0 -> { ritaglio.left = min(x, ritaglio.right - piccolo)
                                   ritaglio.top = min(y, ritaglio.bottom - piccolo) }
                            1 -> { ritaglio.right = max(x, ritaglio.left + piccolo)
                                   ritaglio.top = min(y, ritaglio.bottom - piccolo) }
                            2 -> { ritaglio.right = max(x, ritaglio.left + piccolo)
                                   ritaglio.bottom = max(y, ritaglio.top + piccolo) }
                            3 -> { ritaglio.left = min(x, ritaglio.right - piccolo)
                                   ritaglio.bottom = max(y, ritaglio.top + piccolo) }
                            // The offset is clamped so the moved rectangle stays within the photo.
                            4 -> ritaglio.offset(dx.coerceIn(-ritaglio.left, f.width - ritaglio.right),
                                                 dy.coerceIn(-ritaglio.top, f.height - ritaglio.bottom))
                        }
                        // Trims corner drags that went past the photo edges.
                        ritaglio.intersect(0f, 0f, f.width.toFloat(), f.height.toFloat())
                    }
                }
                // Deltas are measured from the previous event, so the last point is updated every
                // time.
                ultimoX = x; ultimoY = y; invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                trattoVivo = null; scrittaPresa = null; angoloPreso = -1; invalidate()
            }
        }
        return true
    }

    /** Aggiunge una scritta al centro della foto e passa al modo sposta. */
    fun scrivi(testo: String) {
        val f = foto ?: return
        // The label is anchored at the photo centre, with a size of 1/14 of the long side.
        cose.add(Scritta(testo, f.width / 2f, f.height / 2f, colore, max(f.width, f.height) / 14f))
        modo = Modo.SPOSTA
    }

    /**
     * Undoes the most recent stroke or label.
     */
    fun annulla() { if (cose.isNotEmpty()) cose.removeAt(cose.lastIndex); invalidate() }

    /** Rende la foto con disegni e scritte. */
    fun resa(): Bitmap? {
        val f = foto ?: return null
        // The output is at the photo's native resolution, independent of screen scale.
        val uscita = Bitmap.createBitmap(f.width, f.height, Bitmap.Config.ARGB_8888)
        val tela = Canvas(uscita)
        tela.drawBitmap(f, 0f, 0f, null)
        disegnaCose(tela)
        return uscita
    }

    fun ruota() {
        // Annotations are baked in before the 90-degree rotation, since replacing foto clears
        // them.
        val b = resa() ?: return
        val m = Matrix().apply { postRotate(90f) }
        foto = Bitmap.createBitmap(b, 0, 0, b.width, b.height, m, true)
    }

    fun ritaglia() {
        val b = resa() ?: return
        // The values are clamped so the region is at least 2 px and stays inside the bitmap. With
        // width 1000 and left 999.5, x becomes 998 and w is forced to 2.
        val x = ritaglio.left.toInt().coerceIn(0, b.width - 2)
        val y = ritaglio.top.toInt().coerceIn(0, b.height - 2)
        val w = ritaglio.width().toInt().coerceIn(2, b.width - x)
        val h = ritaglio.height().toInt().coerceIn(2, b.height - y)
        // This leaves crop mode, so the overlay is not drawn over the new photo.
        modo = Modo.SPOSTA
        foto = Bitmap.createBitmap(b, x, y, w, h)
    }
}
