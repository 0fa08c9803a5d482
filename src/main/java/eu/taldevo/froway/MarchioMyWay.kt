package eu.taldevo.froway

import android.content.Context

/**
 * Il marchio MyWay, che sta accanto a quello di FroWay sulla barra di casa
 * e ne prende l'altezza, così le due scritte stanno sulla stessa riga.
 */
class MarchioMyWay(c: Context, grandezzaSp: Float, private val compagno: MarchioScritto?) :
    MarchioScritto(c, grandezzaSp, "My", "Way") {

    override fun onMeasure(larghezza: Int, altezza: Int) {
        super.onMeasure(larghezza, altezza)
        val h = compagno?.measuredHeight ?: 0
        if (h > measuredHeight) setMeasuredDimension(measuredWidth, h)
    }
}
