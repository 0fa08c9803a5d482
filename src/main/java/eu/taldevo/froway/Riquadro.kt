package eu.taldevo.froway

import android.widget.FrameLayout

/** Un riquadro la cui altezza è la larghezza moltiplicata per il rapporto. */
class Riquadro(scopo: MyWayActivity, private val rapporto: Float) : FrameLayout(scopo) {
    override fun onMeasure(larghezzaSpec: Int, altezzaSpec: Int) {
        val larghezza = MeasureSpec.getSize(larghezzaSpec)
        // The height is forced exact from the width. For example, a width of 300 with a ratio of
        // 0.75 gives 225, with fractions truncated.
        super.onMeasure(larghezzaSpec, MeasureSpec.makeMeasureSpec((larghezza * rapporto).toInt(), MeasureSpec.EXACTLY))
    }
}
