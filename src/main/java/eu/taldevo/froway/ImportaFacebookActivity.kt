/*
 * Lets the user pick a Facebook export and publish its posts to their own site. The choose button
 * opens the system document picker. ImportaFacebook.leggi then reads the file on a background
 * thread, and its result fills uri, voci and scelte before the page is redrawn. The import buttons
 * ask for confirmation, then run ImportaFacebook.importa on another thread and post the progress
 * count into stato. The lavoro flag is set and cleared on the UI thread; while it is true, no new
 * file can be picked and no import can start.
 */
package eu.taldevo.froway

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat

/**
 * Porta sul proprio sito quello che si è pubblicato su Facebook: si sceglie
 * l'esportazione, si guardano i post trovati e si prendono tutti o solo
 * quelli spuntati.
 */
class ImportaFacebookActivity : Activity() {

    /**
     * Set only together with voci, after a read that found posts; importa does nothing while it is
     * null.
     */
    private var uri: Uri? = null
    private var voci: List<ImportaFacebook.Voce> = emptyList()
    /**
     * One flag per entry of voci, at the same index; recreated all false whenever a new file is
     * loaded.
     */
    private var scelte = BooleanArray(0)
    /**
     * True while a file is being read or posts are being published.
     */
    private var lavoro = false
    private lateinit var colonna: LinearLayout
    private lateinit var stato: TextView

    override fun onCreate(salvato: Bundle?) {
        super.onCreate(salvato)
        colonna = pagina("Importa da Facebook")
        disegna()
    }

    /**
     * Rebuilds the whole column from the current state, including a new empty stato, so any
     * earlier status text is cleared.
     */
    private fun disegna() {
        colonna.removeAllViews()
        val c = this
        val dentro = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Stile.dp(c, 16), Stile.dp(c, 12), Stile.dp(c, 16), Stile.dp(c, 24))
        }
        dentro.addView(Stile.nota(c, "Su Facebook: Impostazioni → Le tue informazioni → Scarica le tue informazioni, " +
            "in formato JSON. Poi scegli qui il file .zip che ti arriva: i post vanno sul tuo sito, con foto e data."),
            Stile.margineSotto(c, 12))
        dentro.addView(Stile.bottoneOro(c, if (voci.isEmpty()) "Scegli il file" else "Scegli un altro file") {
            if (lavoro) return@bottoneOro
            startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/zip", "application/json")), SCEGLI)
        }, Stile.margineSotto(c, 12))
        stato = Stile.nota(c, "")
        dentro.addView(stato, Stile.margineSotto(c, 8))
        if (voci.isNotEmpty()) {
            dentro.addView(Stile.etichetta(c, "${voci.size} post trovati"))
            dentro.addView(Stile.bottoneOro(c, "Importali tutti") { importa(voci, true) }, Stile.margineSotto(c, 8))
            dentro.addView(Stile.bottoneContorno(c, "Importa quelli spuntati") {
                // Entries past the first 500 have no checkbox, so their flags stay false and they
                // can only be imported through the other button.
                importa(voci.filterIndexed { i, _ -> scelte[i] }, false)
            }, Stile.margineSotto(c, 12))
            val testo = ContextCompat.getColor(c, R.color.froway_testo)
            // Al più 500 da spuntare: per averli tutti c'è il bottone qui sopra.
            voci.take(500).forEachIndexed { i, v ->
                dentro.addView(CheckBox(c).apply {
                    // For example, a post with a date, blank text, a link and two photos shows as
                    // "dd/MM/yyyy  ·  " followed by the link cut to 140 characters, then the
                    // camera sign and 2.
                    text = (if (v.quando > 0) DateFormat.format("dd/MM/yyyy", v.quando).toString() + "  ·  " else "") +
                        v.testo.ifBlank { v.link }.take(140) + if (v.foto.isNotEmpty()) "  📷 ${v.foto.size}" else ""
                    setTextColor(testo)
                    isChecked = scelte[i]
                    // Writing back into scelte keeps the ticks when disegna rebuilds the
                    // checkboxes.
                    setOnCheckedChangeListener { _, si -> scelte[i] = si }
                })
            }
        }
        colonna.addView(dentro)
    }

    @Deprecated("Activity semplice")
    override fun onActivityResult(codice: Int, esito: Int, dati: Intent?) {
        super.onActivityResult(codice, esito, dati)
        val scelto = dati?.data
        // Other request codes, a cancelled picker or a result without a Uri change nothing.
        if (codice != SCEGLI || esito != RESULT_OK || scelto == null) return
        lavoro = true
        stato.text = Lingua.t("Leggo l'esportazione…")
        val app = applicationContext
        Thread {
            // Any failure while reading becomes an empty list, so it gets the same message as a
            // file without posts.
            val letti = runCatching { ImportaFacebook.leggi(app, scelto) }
            runOnUiThread {
                lavoro = false
                // lavoro is cleared first, so the flag never stays stuck when the activity is
                // closing.
                if (isFinishing) return@runOnUiThread
                val trovati = letti.getOrNull().orEmpty()
                if (trovati.isEmpty()) {
                    stato.text = Lingua.t("In questo file non trovo post di Facebook.")
                    return@runOnUiThread
                }
                // The previous file and its list are replaced only when the new file has posts.
                uri = scelto; voci = trovati; scelte = BooleanArray(trovati.size)
                disegna()
            }
        }.start()
    }

    private fun importa(lista: List<ImportaFacebook.Voce>, tutte: Boolean) {
        val da = uri ?: return
        if (lavoro) return
        if (lista.isEmpty()) { Lingua.toast(this, "Spunta almeno un post.", Toast.LENGTH_SHORT).show(); return }
        Dialogo(this).setMessage("Pubblicare ${lista.size} post sul tuo sito?")
            .setNegativeButton("Annulla", null)
            .setPositiveButton("Pubblica") { _, _ ->
                lavoro = true
                val app = applicationContext
                Thread {
                    // If importa throws, the result becomes zero published plus the exception
                    // message, or "non riuscito" when there is none.
                    val (fatte, errore) = runCatching {
                        ImportaFacebook.importa(app, da, lista, tutte) { n ->
                            runOnUiThread { stato.text = "$n / ${lista.size}" }
                        }
                    }.getOrElse { 0 to (it.message ?: "non riuscito") }
                    runOnUiThread {
                        lavoro = false
                        stato.text = if (errore == null) Lingua.t("Fatto: $fatte post sul tuo sito.")
                            else Lingua.t("Pubblicati $fatte, poi si è fermato: $errore")
                    }
                }.start()
            }.show()
    }

    /**
     * The request code passed to the picker and checked in onActivityResult.
     */
    companion object { private const val SCEGLI = 75 }
}
