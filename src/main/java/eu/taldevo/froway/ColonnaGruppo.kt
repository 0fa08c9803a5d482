package eu.taldevo.froway

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * Colonna laterale di un gruppo: la testata (nome, contatore membri), la Pagina
 * del gruppo, le voci del menu e Info e impostazioni. Se mostrarla lo decide il
 * chiamante, non qui.
 */
class ColonnaGruppo(private val a: Activity, private val idGruppo: String) {

    /**
     * Built once and refilled by disegna, so disegna can be called again to refresh the column.
     */
    private val corpo = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }

    fun vista(): View = ScrollView(a).apply {
        setBackgroundColor(ContextCompat.getColor(a, R.color.froway_sfondo))
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height. A view has only one parent, so
        // vista adds corpo once per instance.
        addView(corpo, LinearLayout.LayoutParams(-1, -2))
        disegna()
    }

    fun disegna() {
        val a = this.a; corpo.removeAllViews()
        // For an unknown group the column stays empty.
        val g = Gruppi.gruppo(a, idGruppo) ?: return
        // testata: volto del gruppo, nome, contatore membri
        val testa = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER_HORIZONTAL
            setPadding(Stile.dp(a, 8), Stile.dp(a, 18), Stile.dp(a, 8), Stile.dp(a, 12))
        }
        testa.addView(Aspetto.tondo(a, Gruppi.comePersona(a, g), 72))
        testa.addView(TextView(a).apply {
            text = g.nome; textSize = 17f; gravity = android.view.Gravity.CENTER; maxLines = 2
            setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
            setTextColor(ContextCompat.getColor(a, R.color.froway_testo))
            setPadding(0, Stile.dp(a, 8), 0, Stile.dp(a, 2))
        })
        // The member count is shown only while still part of the group.
        testa.addView(Stile.nota(a, if (g.fuori) "Non fai più parte di questo gruppo"
            else "${g.membri.size} membri").apply { gravity = android.view.Gravity.CENTER })
        corpo.addView(testa)
        corpo.addView(Aspetto.filo(a, 0))

        // la Pagina del gruppo, solo se c'è
        if (g.pagina.isNotBlank())
            corpo.addView(a.voce(a.simbolo(R.drawable.ic_file), "Pagina del gruppo", "") {
                a.startActivity(Intent(a, PaginaGruppoActivity::class.java)
                    .putExtra("indirizzo", g.pagina).putExtra("titolo", g.nome).putExtra("gruppo", g.id))
            })

        // il menu: le voci per i clienti, e tutte se lo spazio è per me
        val deve = Gruppi.spazioPerMe(a, g.copy(spazio = if (g.spazio.isBlank()) "/mio" else g.spazio))
        // Client entries are always listed. The others are listed only when deve is true.
        g.menu.filter { it.perClienti || deve }.let { lista ->
            if (lista.isNotEmpty()) corpo.addView(Stile.etichetta(a, "Menu del gruppo").apply {
                setPadding(Stile.dp(a, 16), Stile.dp(a, 12), Stile.dp(a, 8), Stile.dp(a, 2))
            })
            lista.forEach { v ->
                corpo.addView(a.voce(a.simbolo(if (v.perClienti) R.drawable.ic_persona else R.drawable.ic_file),
                    v.titolo, "") {
                    // A client entry opens only if the group has spazioSito. Otherwise tapping it
                    // does nothing.
                    if (!v.perClienti || g.spazioSito.isNotBlank())
                        a.startActivity(Intent(a, PaginaGruppoActivity::class.java)
                            .putExtra("spazio", v.percorso).putExtra("sito", g.spazioSito)
                            .putExtra("titolo", v.titolo).putExtra("gruppo", g.id))
                })
            }
        }
        corpo.addView(Aspetto.filo(a, 0))
        // info e impostazioni del gruppo
        corpo.addView(a.voce(a.simbolo(R.drawable.ic_stella), "Info e impostazioni", "Membri, regole, menu") {
            a.startActivity(Intent(a, GruppoActivity::class.java).putExtra("persona", g.id))
        })
        // Runs last so the translation covers every view added above.
        Lingua.traduciAlbero(corpo)
    }

    companion object {
        /** Vero se la colonna va mostrata: non in finestra, in orizzontale e
         *  la persona è un gruppo noto. */
        fun serve(a: Activity, idPersona: String, inFinestra: Boolean): Boolean =
            !inFinestra && a.resources.configuration.orientation ==
                    android.content.res.Configuration.ORIENTATION_LANDSCAPE &&
                    Gruppi.gruppo(a, idPersona) != null
    }
}
