/*
 * Helpers for an input field: a scrollable row of preset chips that fill an EditText, and a
 * splitter that turns typed text into a list of codes.
 */
package eu.taldevo.froway

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

internal fun etichettePronte(c: Context, campo: EditText): View {
    val riga = LinearLayout(c).apply { orientation = LinearLayout.HORIZONTAL }
    for (e in Campanelli.ETICHETTE_PRONTE) {
        // Tapping a chip replaces the whole field text and moves the cursor to its end.
        riga.addView(Stile.pastiglia(c, e, false) { campo.setText(e); campo.setSelection(e.length) },
            LinearLayout.LayoutParams(-2, -2).apply { rightMargin = Stile.dp(c, 6) })
    }
    return HorizontalScrollView(c).apply { isHorizontalScrollBarEnabled = false; addView(riga) }
}

/**
 * Commas, newlines and semicolons all separate codes, and blanks and repeats are dropped. For
 * example, "a, b;\n a ;" gives [a, b].
 */
internal fun codiciDa(testo: String): List<String> =
    testo.split(',', '\n', ';').map { it.trim() }.filter { it.isNotEmpty() }.distinct()
