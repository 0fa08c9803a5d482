package eu.taldevo.froway

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View

/**
 * La spia della nuvoletta: una figura con cappello e occhiali scuri, disegnata
 * a tratti — qualche forma, ovale e rettangolo — e animata: compare, si guarda
 * attorno e poi esce di scena.
 */
class Spia(contesto: Context) : View(contesto) {

    private val pieno = Paint(Paint.ANTI_ALIAS_FLAG)
    private val forma = Path()
    // Dove si gira lo sguardo, da -1 (tutto a sinistra) a +1 (tutto a destra).
    var sguardo: Float = 0f
        set(v) { field = v; invalidate() }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val x = w / 2f                        // asse verticale centrale

        // Le spalle, poi il viso.
        pieno.color = 0xFF3A3F47.toInt()
        forma.reset(); forma.moveTo(w * 0.10f, h); forma.lineTo(w * 0.24f, h * 0.74f)
        forma.lineTo(x, h * 0.92f); forma.lineTo(w * 0.76f, h * 0.74f)
        forma.lineTo(w * 0.90f, h); forma.close(); c.drawPath(forma, pieno)
        pieno.color = 0xFFF2C79A.toInt()
        c.drawOval(RectF(w * 0.24f, h * 0.30f, w * 0.76f, h * 0.86f), pieno)

        // Il cappello: tesa e cupola.
        pieno.color = 0xFF1E2227.toInt()
        c.drawRoundRect(RectF(w * 0.06f, h * 0.34f, w * 0.94f, h * 0.42f), h * 0.04f, h * 0.04f, pieno)
        forma.reset(); forma.moveTo(w * 0.24f, h * 0.36f); forma.lineTo(w * 0.30f, h * 0.10f)
        forma.lineTo(w * 0.70f, h * 0.10f); forma.lineTo(w * 0.76f, h * 0.36f); forma.close()
        c.drawPath(forma, pieno)
        pieno.color = 0xFFF6A823.toInt()      // il nastro del cappello
        c.drawRect(w * 0.255f, h * 0.29f, w * 0.745f, h * 0.34f, pieno)

        // Gli occhiali scuri: le lenti si spostano con lo sguardo.
        val dx = sguardo * w * 0.055f
        pieno.color = 0xFF0B0E11.toInt()
        c.drawRoundRect(RectF(w * 0.280f + dx, h * 0.470f, w * 0.480f + dx, h * 0.600f), h * 0.05f, h * 0.05f, pieno)
        c.drawRoundRect(RectF(w * 0.520f + dx, h * 0.470f, w * 0.720f + dx, h * 0.600f), h * 0.05f, h * 0.05f, pieno)
        // Il ponte e le due stanghette.
        c.drawRect(w * 0.46f + dx, h * 0.490f, w * 0.54f + dx, h * 0.520f, pieno)
        c.drawRect(w * 0.220f, h * 0.490f, w * 0.300f + dx, h * 0.515f, pieno)
        c.drawRect(w * 0.700f + dx, h * 0.490f, w * 0.780f, h * 0.515f, pieno)
        // Due riflessi chiari sulle lenti, che seguono lo sguardo.
        pieno.color = 0x66FFFFFF
        c.drawCircle(w * 0.380f + dx + sguardo * w * 0.045f, h * 0.525f, h * 0.022f, pieno)
        c.drawCircle(w * 0.620f + dx + sguardo * w * 0.045f, h * 0.525f, h * 0.022f, pieno)

        // La bocca.
        pieno.color = 0xFF8A5A3C.toInt()
        c.drawRoundRect(RectF(w * 0.42f, h * 0.72f, w * 0.58f, h * 0.74f), h * 0.01f, h * 0.01f, pieno)
    }

    /**
     * Entra in scena al posto della nuvoletta, si guarda attorno e poi scivola
     * via verso il basso svanendo. Alla fine sparisce, rimette a posto la
     * nuvoletta e chiama `dopo`.
     */
    fun entraInScena(nuvoletta: View, dopo: () -> Unit) {
        visibility = VISIBLE; alpha = 1f
        scaleX = 0f; scaleY = 0f; translationY = 0f; sguardo = 0f

        nuvoletta.animate().scaleX(0f).scaleY(0f).setDuration(220).start()

        // 1) compare. 2) si guarda attorno. 3) esce di scena.
        val entra = AnimatorSet().apply {
            playTogether(ObjectAnimator.ofFloat(this@Spia, "scaleX", 0f, 1.15f, 1f),
                         ObjectAnimator.ofFloat(this@Spia, "scaleY", 0f, 1.15f, 1f))
            duration = 360
        }
        val condiviSguardo = ObjectAnimator.ofFloat(this, "sguardo",
            0f, 1f, 1f, -1f, -1f, 1f, 0f).apply { duration = 1900 }
        val vola = AnimatorSet().apply {
            playTogether(ObjectAnimator.ofFloat(this@Spia, "translationY", 0f, height * 1.4f),
                         ObjectAnimator.ofFloat(this@Spia, "alpha", 1f, 0f))
            duration = 380
        }
        AnimatorSet().apply {
            playSequentially(entra, condiviSguardo, vola)
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(a: Animator) { visibility = GONE; nuvoletta.scaleX = 1f; nuvoletta.scaleY = 1f; dopo() }
            })
            start()
        }
    }
}
