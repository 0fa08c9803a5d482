/*
 * Shared builders for settings screens. pagina sets the activity content to a title bar over a
 * scrolling column and returns that column for the caller to fill. voce builds one row of icon,
 * title and optional note, and simbolo makes its tinted icon. aggiornaVoce depends on the layout
 * voce produces, where the first LinearLayout child holds the title and then the note.
 */
package eu.taldevo.froway

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * Pezzi comuni delle schermate di impostazioni.
 */

fun Activity.pagina(titolo: String): LinearLayout {
    val c: Context = this
    val radice = LinearLayout(c).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(ContextCompat.getColor(c, R.color.froway_sfondo))
        fitsSystemWindows = true
    }
    // The bar's action calls finish, which closes the activity.
    radice.addView(Aspetto.barra(c, titolo) { finish() },
        LinearLayout.LayoutParams(-1, -2))
    val colonna = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }
    // A height of 0 with weight 1 makes the scroll area take all the space below the bar.
    radice.addView(ScrollView(c).apply { addView(colonna, LinearLayout.LayoutParams(-1, -2)) },
        LinearLayout.LayoutParams(-1, 0, 1f))
    setContentView(radice)
    return colonna
}

/** Riscrive titolo e nota di una riga di impostazioni già disegnata, senza
 * rifare la schermata. */
fun aggiornaVoce(riga: ViewGroup, titolo: String, sotto: String) {
    // If the row was built with a blank note, child 1 is missing and only the title is updated.
    val testi = (0 until riga.childCount).map { riga.getChildAt(it) }
        .filterIsInstance<LinearLayout>().firstOrNull() ?: return
    (testi.getChildAt(0) as? TextView)?.text = Lingua.t(riga.context, titolo)
    (testi.getChildAt(1) as? TextView)?.text = Lingua.t(riga.context, sotto)
}

/**
 * Una riga delle impostazioni: icona tenue a sinistra, titolo e nota sotto.
 * Se c'è un'azione si tocca tutta la riga.
 */
fun Activity.voce(davanti: View?, titolo: String, sotto: String,
                  vai: (() -> Unit)? = null): LinearLayout {
    val c: Context = this
    val riga = LinearLayout(c).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(Stile.dp(c, 16), Stile.dp(c, 14), Stile.dp(c, 16), Stile.dp(c, 14))
        // The row becomes clickable and focusable only when an action is given.
        if (vai != null) { isClickable = true; isFocusable = true; setOnClickListener { vai() } }
    }
    if (davanti != null) riga.addView(davanti)
    val testi = LinearLayout(c).apply { orientation = LinearLayout.VERTICAL }
    testi.addView(TextView(c).apply {
        text = Lingua.t(c, titolo); textSize = 16f; setTextColor(ContextCompat.getColor(c, R.color.froway_testo))
    })
    // A blank note adds no view, so the column then holds only the title.
    if (sotto.isNotBlank()) testi.addView(Stile.nota(c, sotto))
    // Width 0 with weight 1 fills the remaining space and pushes views added later, such as
    // switches, to the right edge.
    riga.addView(testi, LinearLayout.LayoutParams(0, -2, 1f).apply {
        // The left margin is added only when an icon precedes the text.
        leftMargin = Stile.dp(c, if (davanti != null) 16 else 0)
    })
    return riga
}

/**
 * Makes a 26dp square icon tinted with the faint text color.
 */
fun Activity.simbolo(risorsa: Int): ImageView = ImageView(this).apply {
    setImageResource(risorsa)
    setColorFilter(ContextCompat.getColor(context, R.color.froway_testo_tenue))
    layoutParams = LinearLayout.LayoutParams(Stile.dp(context, 26), Stile.dp(context, 26))
}
