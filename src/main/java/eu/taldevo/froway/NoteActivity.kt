/*
 * Lists the saved notes as tappable rows under a row of filter chips, and calls disegna on every
 * resume and every chip tap. disegna reads filtro both to colour the selected chip and to filter
 * Note.tutte. Tapping a chip sets filtro and redraws. Tapping the new-note entry opens
 * NotaActivity with no extra, and tapping a row opens it with the note's id as the "id" extra.
 * Because onResume redraws, changes made there show up on return.
 */
package eu.taldevo.froway

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import eu.taldevo.froway.Stile.dp
import eu.taldevo.froway.Stile.nota

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** NoteActivity — Le tue note, con filtro per tipo. */
class NoteActivity : Activity() {

    /**
     * Key of the selected chip: "tutte" keeps every note, "auto" keeps notes whose automatica flag
     * is set, and any other key keeps notes whose tipo equals it.
     */
    private var filtro = "tutte"

    override fun onResume() { super.onResume(); disegna() }

    /**
     * Any tipo other than the three listed, such as "manuale", falls back to the pencil.
     */
    private fun simbolo(n: Note.Nota): String = when (n.tipo) {
        "salvata" -> "🔖"; "like" -> "♥"; "commento" -> "💬"; else -> "✎"
    }

    private fun disegna() {
        val c = this; val root = c.pagina("Note")
        // Filtro rapido per tipo.
        val riga = LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(c, 12), dp(c, 8), dp(c, 12), dp(c, 4))
        }
        // Each pair maps a filter key to its chip label; the key is what filtro stores and what
        // the filter below compares against.
        for ((k, t) in listOf("tutte" to "Tutte", "manuale" to "Manuali",
                    "salvata" to "Salvate", "auto" to "Automatiche")) {
            riga.addView(TextView(c).apply {
                text = t; textSize = 14f
                setPadding(dp(c, 14), dp(c, 7), dp(c, 14), dp(c, 7))
                setTextColor(ContextCompat.getColor(c,
                    if (filtro == k) R.color.froway_su_oro else R.color.froway_testo))
                background = GradientDrawable().apply {
                    cornerRadius = dp(c, 16).toFloat()
                    setColor(ContextCompat.getColor(c,
                        if (filtro == k) R.color.froway_oro else R.color.froway_card))
                }
                // The redraw is what moves the highlight to the tapped chip.
                setOnClickListener { filtro = k; disegna() }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { rightMargin = dp(c, 8) })
        }
        root.addView(riga)
        root.addView(c.voce(simbolo(R.drawable.ic_nuova_chat),
            "Nuova nota", "Testo, contatti o gruppi, file, foto, video e link") {
            startActivity(Intent(c, NotaActivity::class.java))
        })
        // Example: with filtro "salvata" only notes of tipo "salvata" remain; with "auto" the tipo
        // is ignored and only automatica counts.
        val tutte = Note.tutte(c).filter { n ->
            filtro == "tutte" || (if (filtro == "auto") n.automatica else n.tipo == filtro)
        }
        if (tutte.isEmpty()) root.addView(nota(c,
            "Nessuna nota qui. Il 🔖 su un post di MyWay la salva come nota; mi piace e commenti ne creano una da soli."
        ).apply { setPadding(dp(c, 16), dp(c, 16), dp(c, 16), 0) })

        // Month names are always Italian, whatever the device locale.
        val fmt = SimpleDateFormat("d MMM yyyy, HH:mm", Locale.ITALIAN)
        for (n in tutte) {
            // Per un mi-piace il testo non fa da titolo.
            val nudo = if (n.tipo == "like") "" else n.testo
            // Title fallback: the first line of the text if not blank, else the linked post's
            // title if not blank, else "Nota"; so a like on a post titled "X" gets "X".
            val titolo = nudo.lineSequence().firstOrNull()?.takeIf { it.isNotBlank() }
                ?: n.post?.titolo?.takeIf { it.isNotBlank() } ?: "Nota"
            // Null entries are dropped, so a note with only a date shows just the date, and one
            // with two contacts reads "date · 2 contatti".
            val sotto = listOfNotNull(
                fmt.format(Date(n.quando)),
                n.post?.fonte?.takeIf { it.isNotBlank() },
                n.contatti.takeIf { it.isNotEmpty() }?.let { "${it.size} contatt" + if (it.size == 1) "o" else "i" },
                n.allegati.takeIf { it.isNotEmpty() }?.let { "📎 ${it.size}" },
                n.precedenti.takeIf { it.isNotEmpty() }?.let { "${it.size} prima su questo post" },
            ).joinToString(" · ")
            root.addView(c.voce(
                TextView(c).apply { text = simbolo(n); textSize = 20f; gravity = Gravity.CENTER },
                titolo, sotto) {
                startActivity(Intent(c, NotaActivity::class.java).putExtra("id", n.id))
            })
        }
    }
}
