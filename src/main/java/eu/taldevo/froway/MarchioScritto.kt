/*
 * Draws a two-word mark on one line: the first word uses one paint, and the second uses a copy of
 * it with only the colour changed. onMeasure sizes the view to the joined text. onDraw clips the
 * text to the written fraction in fatto, and anima drives that fraction from 0 to 1 over 900 ms.
 */
package eu.taldevo.froway

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.core.content.ContextCompat

/**
 * Il marchio scritto: "Fro" d'oro e "Way" chiaro. anima lo riscrive da
 * sinistra a destra, come fatto a mano.
 */
open class MarchioScritto internal constructor(
    c: Context, grandezzaSp: Float, private val prima: String, private val dopo: String,
) : View(c) {

    constructor(c: Context, grandezzaSp: Float) : this(c, grandezzaSp, "Fro", "Way")

    private val oro = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, grandezzaSp, resources.displayMetrics)
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        color = ContextCompat.getColor(c, R.color.froway_oro)
    }
    /**
     * Copying oro keeps the size and typeface equal, so onMeasure and onDraw can use oro's metrics
     * for both words.
     */
    private val chiaro = Paint(oro).apply { color = ContextCompat.getColor(c, R.color.froway_testo) }
    // Quanta parte del marchio è scritta: 1 = tutto.
    private var fatto = 1f
    private var animazione: ValueAnimator? = null

    override fun onMeasure(larghezza: Int, altezza: Int) {
        // The width is both words plus horizontal padding, and resolveSize then applies the
        // parent's limits.
        val w = (oro.measureText(prima) + chiaro.measureText(dopo)).toInt() + paddingLeft + paddingRight
        val h = (oro.fontMetrics.let { it.descent - it.ascent }).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(w, larghezza), resolveSize(h, altezza))
    }

    override fun onDraw(tela: Canvas) {
        val m = oro.fontMetrics
        // This baseline centres the text box vertically: with height 100, ascent -40 and descent
        // 10 it is (100 - 50) / 2 + 40 = 65.
        val y = (height - (m.descent - m.ascent)) / 2f - m.ascent
        val x = paddingLeft.toFloat()
        val tutto = oro.measureText(prima) + chiaro.measureText(dopo)
        tela.save()
        // Only the written part shows: with x 10, a full width of 200 and fatto 0.5, the clip ends
        // at 110.
        tela.clipRect(0f, 0f, x + tutto * fatto, height.toFloat())
        tela.drawText(prima, x, y, oro)
        tela.drawText(dopo, x + oro.measureText(prima), y, chiaro)
        tela.restore()
    }

    /** Dopo [ritardoMs] cancella il marchio e lo riscrive. */
    fun anima(ritardoMs: Long) {
        // A running animation is cancelled and the mark is shown whole, so it stays visible during
        // the start delay until the first update sets fatto to 0.
        animazione?.cancel(); fatto = 1f
        animazione = ValueAnimator.ofFloat(0f, 1f).apply {
            startDelay = ritardoMs
            duration = 900
            interpolator = DecelerateInterpolator()
            addUpdateListener { fatto = it.animatedValue as Float; invalidate() }
            start()
        }
    }
}
