/*
 * Builds the form for a new bell: a name field, a choice between two modes and, in the "consegna"
 * mode, a label field plus a list of accepted values. Picking a mode stores its key in ricetta and
 * rebuilds the views by calling disegna again, passing along whatever the user has already typed.
 * The create button checks the input, sets creando, and calls Campanelli.crea on a background
 * thread. Back on the UI thread it either shows the error and unlocks the button, or opens
 * CampanelloActivity for the new bell and finishes.
 */
package eu.taldevo.froway

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.widget.LinearLayout
import android.widget.Toast

import androidx.core.content.ContextCompat

import eu.taldevo.accesso.Forziere

/**
 * Crea un campanello: il suo nome e se e' un semplice
 * "suona" o prima chiede un dato a chi scrive (numero ordine, contatto…) e
 * suona solo se e' quello giusto. Chi inquadra parla con TE nel browser,
 * senza installare niente.
 */
class CampanelloNuovoActivity : Activity() {

    /**
     * Mode key, either "campanello" or "consegna". It is a field, so it survives each rebuild,
     * while the text fields are created anew every time.
     */
    private var ricetta = "campanello"

    /** True while a creation is running in the background. */
    private var creando = false

    override fun onCreate(stato: Bundle?) {
        super.onCreate(stato)
        disegna()
    }

    /**
     * The defaults give empty fields on the first draw. Later calls pass the text read from the
     * previous pass's fields so a mode switch loses nothing.
     */
    private fun disegna(
        nomeScritto: String = "",
        codiciScritti: String = "",
        etichettaScritta: String = ""
    ) {
        val p = this
        val colonna = p.pagina("Nuovo campanello")

        val testi = LinearLayout(p).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Stile.dp(p, 16), Stile.dp(p, 16), Stile.dp(p, 16), Stile.dp(p, 8))
        }
        val nome = Stile.campo(p, "Dove lo attacchi (es. Porta di casa)", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        nome.setText(nomeScritto)
        testi.addView(nome, Stile.margineSotto(p, 12))
        testi.addView(Stile.nota(p, "Chi inquadra il QR apre una chat con te nel suo browser, senza installare niente. Il nome lo vede anche lui, in cima alla pagina."))
        colonna.addView(testi)

        colonna.addView(Stile.etichetta(p, "Come si comporta").apply {
            setPadding(Stile.dp(p, 16), Stile.dp(p, 12), Stile.dp(p, 16), Stile.dp(p, 4))
        })

        // Both codici and etichetta are created on every pass, but they are attached to the page
        // only in "consegna" mode. Their text is still carried across rebuilds, so switching
        // consegna, then campanello, then consegna again keeps what was typed.
        val codici = Stile.campo(p, "I valori ammessi, uno per riga", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        codici.setText(codiciScritti)
        codici.minLines = 2
        var etichetta = Stile.campo(p, "Cosa deve scrivere (es. Numero ordine)", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        etichetta.setText(etichettaScritta)
        // The label is capped at 40 characters as it is typed.
        etichetta.filters = arrayOf(InputFilter.LengthFilter(40))

        listOf(
            Triple("campanello", "Campanello", "Chi inquadra ti scrive, e il telefono suona subito."),
            Triple("consegna", "Prima chiede un dato", "Un numero d'ordine, un telefono, un codice: lo decidi tu. Il telefono suona solo a chi lo scrive giusto: tre errori e la conversazione si chiude.")
        ).forEach { (chiave, titolo, descrizione) ->
            val scelta = chiave == ricetta
            val voce = p.voce(
                p.simbolo(if (chiave == "campanello") R.drawable.ic_campanello else R.drawable.ic_lucchetto),
                titolo,
                descrizione
            ) {
                // ricetta must change before the rebuild so the new pass highlights this row and
                // shows or hides the consegna section.
                ricetta = chiave
                disegna(
                    nomeScritto = nome.text.toString(),
                    codiciScritti = codici.text.toString(),
                    etichettaScritta = etichetta.text.toString()
                )
            }
            if (scelta) voce.background = GradientDrawable().apply {
                setStroke(Stile.dp(p, 1), ContextCompat.getColor(p, R.color.froway_oro))
                cornerRadius = Stile.dp(p, 12).toFloat()
            }
            colonna.addView(voce, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(Stile.dp(p, 8), Stile.dp(p, 4), Stile.dp(p, 8), 0) })
        }

        if (ricetta == "consegna") {
            val domanda = LinearLayout(p).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(Stile.dp(p, 16), Stile.dp(p, 12), Stile.dp(p, 16), 0)
            }
            domanda.addView(Stile.etichetta(p, "Il nome del dato che chiedi"), Stile.margineSotto(p, 6))
            domanda.addView(etichetta, Stile.margineSotto(p, 6))
            domanda.addView(etichettePronte(p, etichetta), Stile.margineSotto(p, 6))
            domanda.addView(
                Stile.nota(p, "È il nome che chi suona legge nella domanda, e che tu ritrovi nella visita accanto a quello che ha scritto. Scegline uno o scrivi il tuo."),
                Stile.margineSotto(p, 14)
            )
            domanda.addView(codici, Stile.margineSotto(p, 6))
            domanda.addView(Stile.nota(p, "Maiuscole, spazi e trattini non contano. Se lasci vuoto, basta che scriva qualcosa: lo leggi tu nella visita."))
            colonna.addView(domanda)
        }

        colonna.addView(LinearLayout(p).apply {
            setPadding(Stile.dp(p, 16), Stile.dp(p, 20), Stile.dp(p, 16), Stile.dp(p, 24))
            addView(Stile.bottoneOro(p, "Crea il campanello") {
                // Ignores further taps while a creation thread is running, so a double tap cannot
                // create two bells.
                if (creando) return@bottoneOro
                val nomeScelto = nome.text.toString().trim()
                if (nomeScelto.isEmpty()) {
                    Lingua.toast(p, "Scrivi dove lo attacchi.", Toast.LENGTH_SHORT).show()
                    return@bottoneOro
                }
                // The background thread works with the application context, not the activity.
                val app = p.applicationContext
                // In campanello mode, any text left in the hidden fields is ignored: conferme is
                // empty and nomeDato is "". In consegna mode an empty list of values is allowed,
                // but an empty label is not.
                val conferme = if (ricetta == "consegna") codiciDa(codici.text.toString()) else emptyList()
                val nomeDato = if (ricetta == "consegna") etichetta.text.toString().trim() else ""
                if (ricetta == "consegna" && nomeDato.isEmpty()) {
                    Lingua.toast(p, "Scrivi il nome del dato che chiedi (es. Numero ordine).", Toast.LENGTH_LONG).show()
                    return@bottoneOro
                }
                creando = true
                Thread {
                    // crea yields a pair of the created bell (or null) and an error message. Any
                    // exception becomes null paired with a fixed message, so both outcomes go
                    // through the same branch below.
                    val (creato, errore) = runCatching {
                        Campanelli.crea(app, Forziere(app), nomeScelto, ricetta, conferme, nomeDato)
                    }.getOrElse { null to "Non riesco a raggiungere il tuo spazio." }
                    // View changes and toasts must run on the main thread, not on the worker
                    // thread.
                    runOnUiThread {
                        if (creato == null) {
                            // creando is cleared only on failure. On success the activity
                            // finishes, so the button stays locked.
                            creando = false
                            Lingua.toast(p, errore, Toast.LENGTH_LONG).show()
                        } else {
                            // CampanelloActivity receives the new bell's id under the "id" extra.
                            startActivity(Intent(p, CampanelloActivity::class.java).putExtra("id", creato.id))
                            finish()
                        }
                    }
                }.start()
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        })
    }
}
