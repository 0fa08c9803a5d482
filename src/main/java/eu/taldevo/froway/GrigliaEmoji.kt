/*
 * Draws a list of emoji as a grid of cells each `lato` pixels high, measuring itself tall enough
 * for all rows so an enclosing ScrollView can scroll it. `mostra` swaps the list and asks for a
 * new measure and redraw. A touch highlights the cell it lands on. Lifting on the same cell calls
 * `tocca` with that emoji, and a cancel clears the highlight. `categorie` builds the tab icon and
 * emoji list of each category from ranges of code points.
 */
package eu.taldevo.froway

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View

/**
 * Le emoji in griglia, per la tastiera: sta dentro uno ScrollView, si alza
 * quanto servono le righe, e dice con [tocca] quale emoji si è toccata.
 */
class GrigliaEmoji(c: Context) : View(c) {

    var tinte: Tinte = Tinte.del(c)
        set(v) { field = v; invalidate() }
    var tocca: (String) -> Unit = {}
    private var emoji: List<String> = emptyList()
    /**
     * 44dp in pixels: each row's height and the minimum cell width used to count columns.
     */
    private val lato = (44 * resources.displayMetrics.density).toInt()
    private val penna = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 26 * resources.displayMetrics.scaledDensity
    }
    /**
     * Index of the highlighted cell; -1 means none.
     */
    private var premuta = -1

    fun mostra(emoji: List<String>) {
        this.emoji = emoji
        premuta = -1
        requestLayout(); invalidate()
    }

    /**
     * At least one column, even when the view is narrower than one cell.
     */
    private fun colonne() = maxOf(1, (width - paddingLeft - paddingRight) / lato)

    override fun onMeasure(larghezza: Int, altezza: Int) {
        val w = MeasureSpec.getSize(larghezza)
        val colonne = maxOf(1, w / lato)
        // Rounds up, e.g. 10 emoji in 3 columns give (10+2)/3 = 4 rows, so the last partial row
        // still gets height.
        val righe = (emoji.size + colonne - 1) / colonne
        setMeasuredDimension(w, righe * lato + paddingTop + paddingBottom)
    }

    override fun onDraw(tela: Canvas) {
        val n = colonne()
        // Cells stretch to share the width evenly, while rows stay `lato` high.
        val cella = (width - paddingLeft - paddingRight) / n.toFloat()
        val m = penna.fontMetrics
        val sfondo = Paint().apply { color = tinte.premuto }
        emoji.forEachIndexed { i, e ->
            val x = paddingLeft + (i % n) * cella
            val y = paddingTop + (i / n) * lato.toFloat()
            if (i == premuta) tela.drawRoundRect(x, y, x + cella, y + lato, lato / 5f, lato / 5f, sfondo)
            penna.color = tinte.testo
            // Ascent is negative, so subtracting half of ascent+descent centres the glyph
            // vertically in the cell.
            tela.drawText(e, x + cella / 2, y + lato / 2f - (m.ascent + m.descent) / 2, penna)
        }
    }

    private fun quale(ev: MotionEvent): Int {
        val n = colonne()
        val cella = (width - paddingLeft - paddingRight) / n.toFloat()
        val col = ((ev.x - paddingLeft) / cella).toInt()
        val riga = ((ev.y - paddingTop) / lato).toInt()
        val i = riga * n + col
        // Cells past the last emoji return -1, e.g. 10 emoji in 3 columns: row 3, column 1 gives
        // 10, which is not below 10.
        return if (col in 0 until n && riga >= 0 && i < emoji.size) i else -1
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> { premuta = quale(ev); invalidate() }
            MotionEvent.ACTION_UP -> {
                val i = quale(ev)
                // Fires only when the finger lifts on the same cell it went down on.
                if (i >= 0 && i == premuta) { performClick(); tocca(emoji[i]) }
                premuta = -1; invalidate()
            }
            // Lo ScrollView si prende il gesto quando si scorre.
            MotionEvent.ACTION_CANCEL -> { premuta = -1; invalidate() }
        }
        // Every event is consumed, so the view keeps receiving the gesture through to ACTION_UP.
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    companion object {
        // Each code point becomes a String through `toChars`, which yields a surrogate pair for
        // code points above the BMP.
        private fun da(vararg pezzi: IntRange): List<String> =
            pezzi.flatMap { r -> r.map { String(Character.toChars(it)) } }

        /** Le categorie: l'icona della linguetta e le emoji che ci stanno. */
        fun categorie(): List<Pair<String, List<String>>> = listOf(
            "😀" to da(0x1F600..0x1F637, 0x1F641..0x1F644, 0x1F910..0x1F915, 0x1F917..0x1F92F,
                0x1F970..0x1F976, 0x1F978..0x1F97A),
            "👋" to da(0x1F446..0x1F450, 0x1F590..0x1F590, 0x1F595..0x1F596, 0x1F64C..0x1F64F,
                0x1F918..0x1F91F, 0x1F4AA..0x1F4AA, 0x1F466..0x1F469, 0x1F474..0x1F478),
            "❤\uFE0F" to da(0x1F493..0x1F49F, 0x1F5A4..0x1F5A4, 0x1F90D..0x1F90E, 0x1F9E1..0x1F9E1,
                0x1F48B..0x1F48C, 0x1F339..0x1F339),
            "🐶" to da(0x1F400..0x1F43C, 0x1F980..0x1F984, 0x1F98A..0x1F997, 0x1F331..0x1F344),
            "🍕" to da(0x1F345..0x1F37C, 0x1F950..0x1F96B),
            "⚽" to da(0x26BD..0x26BE, 0x1F3BE..0x1F3CA, 0x1F3AE..0x1F3B9, 0x1F380..0x1F393),
            "🚗" to da(0x1F680..0x1F6A4, 0x1F6B2..0x1F6B2, 0x1F3E0..0x1F3F0, 0x1F30B..0x1F320),
            "💡" to da(0x1F4A1..0x1F4A1, 0x1F4BB..0x1F4DA, 0x1F4F1..0x1F4F7, 0x1F50B..0x1F52B),
        )
    }
}
