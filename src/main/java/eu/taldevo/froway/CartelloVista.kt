/*
 * Scales the sign sheet to the largest size that fits while keeping its millimetre proportions,
 * lets Cartello draw it, and overlays a dashed frame and a round handle on the selected piece. A
 * touch on the handle starts a resize and a touch elsewhere picks the topmost piece and starts a
 * drag. Each move rewrites that piece's fractional x, y and w in place. A step that would leave
 * the sheet, or that Cartello reports as covering the QR, is undone, and suQr fires at most once
 * per gesture.
 */
package eu.taldevo.froway

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import kotlin.math.hypot
import kotlin.math.min

/**
 * Il foglio del cartello sullo schermo, con le sue proporzioni: si tocca un
 * pezzo per sceglierlo, si trascina per spostarlo, si tira il pallino per
 * ingrandirlo. Dove coprirebbe il QR non ci va: resta dov'era e si chiama [suQr].
 */
class CartelloVista(
    c: Context,
    private val cartello: Cartello,
    private val scelto: (Cartello.Pezzo?) -> Unit,
    private val suQr: () -> Unit,
) : View(c) {

    /**
     * Only seleziona assigns this, so the highlight and the scelto callback always change
     * together.
     */
    private var scelta: Cartello.Pezzo? = null
    private val d = resources.displayMetrics.density
    private val cornice = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2 * d
        color = ContextCompat.getColor(c, R.color.froway_oro)
        pathEffect = DashPathEffect(floatArrayOf(8 * d, 5 * d), 0f)
    }
    private val pallino = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(c, R.color.froway_oro) }

    // Il gesto in corso: da dove parte il dito e com'era il pezzo.
    private var tira = false
    private var daX = 0f; private var daY = 0f
    /**
     * The piece's x, y and w at ACTION_DOWN, as fractions of the sheet; each move adds the whole
     * finger offset to these, not to the current values.
     */
    private var x0 = 0f; private var y0 = 0f; private var w0 = 0f
    /**
     * Reset on every ACTION_DOWN, so one drag that keeps hitting the QR calls suQr only once.
     */
    private var avvisato = false

    fun seleziona(p: Cartello.Pezzo?) {
        scelta = p
        invalidate()
        scelto(p)
    }

    override fun onMeasure(larghezza: Int, altezza: Int) {
        val (mmL, mmA) = cartello.misure()
        val maxL = MeasureSpec.getSize(larghezza).toFloat()
        val maxA = MeasureSpec.getSize(altezza).toFloat()
        // Il foglio più grande che ci sta, con le sue proporzioni.
        val scala = if (maxA > 0f) min(maxL / mmL, maxA / mmA) else maxL / mmL
        setMeasuredDimension((mmL * scala).toInt(), (mmA * scala).toInt())
    }

    override fun onDraw(tela: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        cartello.disegna(tela, w, h)
        val p = scelta ?: return
        val r = cartello.riquadro(p, w, h)
        tela.drawRect(r, cornice)
        tela.drawCircle(r.right, r.bottom, 9 * d, pallino)
    }

    /** Il pezzo sotto il dito: quello disegnato per ultimo sta sopra. */
    private fun sotto(x: Float, y: Float): Cartello.Pezzo? =
        cartello.pezzi.lastOrNull { cartello.riquadro(it, width.toFloat(), height.toFloat()).contains(x, y) }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0f || h <= 0f) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val prima = scelta
                val r = prima?.let { cartello.riquadro(it, w, h) }
                // The grab radius is 24 dp around the 9 dp dot drawn in onDraw, so a touch near
                // that corner resizes instead of reselecting.
                tira = r != null && hypot(ev.x - r.right, ev.y - r.bottom) < 24 * d
                val p = if (tira) prima else sotto(ev.x, ev.y)
                // Compared by identity so a touch on the already selected piece does not fire
                // scelto again; a touch on empty sheet deselects.
                if (p !== prima) seleziona(p)
                if (p == null) return true
                daX = ev.x; daY = ev.y; x0 = p.x; y0 = p.y; w0 = p.w
                avvisato = false
                // Keeps a scrolling parent from taking the gesture as its own scroll.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val p = scelta ?: return true
                val px = p.x; val py = p.y; val pw = p.w
                // Width stays between 5% of the sheet and the room right of x. Example: x = 0.3
                // and a drag to 0.8 gives 0.7.
                if (tira) p.w = (w0 + (ev.x - daX) / w).coerceIn(.05f, 1f - p.x)
                else {
                    p.x = (x0 + (ev.x - daX) / w).coerceIn(0f, 1f - p.w)
                    // y only has a floor here; the bottom edge is checked through the rectangle
                    // below, because the piece's height comes from Cartello.riquadro.
                    p.y = (y0 + (ev.y - daY) / h).coerceAtLeast(0f)
                }
                val r = cartello.riquadro(p, w, h)
                // Any overflow or QR overlap puts back the values saved before this step, so the
                // piece stays where it was.
                if (r.bottom > h || r.right > w || cartello.sulQr(w, h)) {
                    val sulQr = cartello.sulQr(w, h)
                    p.x = px; p.y = py; p.w = pw
                    if (sulQr && !avvisato) { avvisato = true; suQr() }
                }
                invalidate()
            }
            MotionEvent.ACTION_UP -> performClick()
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()
}
