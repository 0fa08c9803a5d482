/*
 * Runs the editor for one bell's sign. It reads id, name and address from the launching intent,
 * loads a Cartello for that id, and shows it in a CartelloVista inside a padded frame, with a
 * scrolling toolbar underneath. Whenever the view reports a selection, mostraAttrezzi rebuilds the
 * toolbar: a selected text piece gets text tools, and an empty selection gets tools for the whole
 * sheet. Changes that might cover the QR or leave the sheet pass through provaOTorna or posa,
 * which measure against the view's current size and then undo or refuse the change. The sign is
 * saved on pause and again before printing or sharing. Image import and PNG export run on worker
 * threads that report back on the UI thread.
 */
package eu.taldevo.froway

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.print.PrintHelper
import java.io.File

/**
 * Il tavolo da lavoro del cartello: intorno al QR, testo e immagini.
 * Niente può stare sopra il QR.
 */
class CartelloActivity : Activity() {

    /**
     * The sign being edited. It is replaced as a whole by Ricomincia, so any code holding the old
     * reference (such as the current vista) must be rebuilt afterwards.
     */
    private lateinit var cartello: Cartello
    /**
     * Bell id taken from the intent, defaulting to 0. It is the key for loading, for every save,
     * and for the preference entry that Ricomincia deletes.
     */
    private var idCampanello = 0
    /**
     * Recreated by montaVista whenever the format changes or the sign is reset. Toolbar actions
     * always go through this field, so they reach the current instance.
     */
    private lateinit var vista: CartelloVista
    private lateinit var cornice: FrameLayout
    /**
     * Toolbar row. mostraAttrezzi empties it and refills it on every selection change.
     */
    private lateinit var attrezzi: LinearLayout

    override fun onCreate(stato: Bundle?) {
        super.onCreate(stato)
        idCampanello = intent.getIntExtra(ID, 0)
        val nome = intent.getStringExtra(NOME) ?: ""
        val indirizzo = intent.getStringExtra(INDIRIZZO) ?: ""
        // The name and address are passed to carica along with the id. A missing extra becomes an
        // empty string instead of null.
        cartello = Cartello.carica(this, idCampanello, nome, indirizzo)
        costruisci()
    }

    override fun onPause() {
        super.onPause()
        // Saving in onPause keeps edits when the user leaves, rotates or is interrupted, because
        // no other step saves them before the activity ends.
        Cartello.salva(this, idCampanello, cartello)
    }

    private fun colore(id: Int) = ContextCompat.getColor(this, id)

    private fun costruisci() {
        val pagina = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(colore(R.color.froway_sfondo))
            fitsSystemWindows = true
        }
        // The bar's close action finishes the activity, which still passes through onPause, so the
        // sign is saved.
        pagina.addView(
            Aspetto.barra(this, "Cartello") { finish() }.apply {
                addView(tasto("Condividi") { condividi() })
                addView(tasto("Stampa", pieno = true) { stampa() })
            },
            LinearLayout.LayoutParams(-1, -2)
        )

        cornice = FrameLayout(this).apply {
            setPadding(
                Stile.dp(context, 16), Stile.dp(context, 16),
                Stile.dp(context, 16), Stile.dp(context, 8)
            )
        }
        // Height 0 with weight 1 makes the frame take all vertical space left after the bar, the
        // note and the toolbar. The -1 and -2 values are MATCH_PARENT and WRAP_CONTENT.
        pagina.addView(cornice, LinearLayout.LayoutParams(-1, 0, 1f))
        montaVista()

        val nota = Stile.nota(
            this,
            "Tocca un pezzo per sceglierlo, trascinalo per spostarlo, tira il pallino per ingrandirlo. Niente può stare sopra il QR."
        ).apply {
            textSize = 12f
            gravity = Gravity.CENTER
            setPadding(Stile.dp(context, 16), 0, Stile.dp(context, 16), Stile.dp(context, 6))
        }
        pagina.addView(nota)

        attrezzi = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(
                Stile.dp(context, 8), Stile.dp(context, 6),
                Stile.dp(context, 8), Stile.dp(context, 10)
            )
        }
        val scorri = HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            setBackgroundColor(colore(R.color.froway_card))
            addView(attrezzi)
        }
        pagina.addView(scorri, LinearLayout.LayoutParams(-1, -2))
        setContentView(pagina)
        // Runs only after attrezzi is assigned, because it fills that layout. Passing null shows
        // the tools for the whole sheet.
        mostraAttrezzi(null)
    }

    private fun montaVista() {
        // Clears the previous view first, so that after a format change or reset the frame holds
        // only one CartelloVista.
        cornice.removeAllViews()
        // The first callback receives the selected piece, or null, and redraws the toolbar. The
        // second shows the warning when the view refuses a placement over the QR.
        vista = CartelloVista(
            this, cartello,
            { mostraAttrezzi(it) },
            {
                Lingua.toast(
                    this,
                    "Non sopra il QR: non si leggerebbe più.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        )
        vista.elevation = Stile.dp(this, 6).toFloat()
        cornice.addView(
            vista,
            FrameLayout.LayoutParams(-1, -1).apply { gravity = Gravity.CENTER }
        )
    }

    private fun tasto(
        testo: String, pieno: Boolean = false, vai: () -> Unit
    ) = TextView(this).apply {
        text = testo
        textSize = 14f
        setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
        setTextColor(colore(if (pieno) R.color.froway_su_oro else R.color.froway_testo))
        background = GradientDrawable().apply {
            cornerRadius = Stile.dp(context, 18).toFloat()
            if (pieno) setColor(colore(R.color.froway_oro))
            else {
                setColor(colore(R.color.froway_card))
                setStroke(Stile.dp(context, 1), colore(R.color.froway_bordo))
            }
        }
        setPadding(
            Stile.dp(context, 14), Stile.dp(context, 8),
            Stile.dp(context, 14), Stile.dp(context, 8)
        )
        layoutParams = LinearLayout.LayoutParams(-2, -2).apply {
            rightMargin = Stile.dp(context, 8)
        }
        setOnClickListener { vai() }
    }

    private fun mostraAttrezzi(p: Cartello.Pezzo?) {
        attrezzi.removeAllViews()
        if (p != null && p.tipo == "testo") {
            attrezzi.addView(tasto("Scrivi") { scrivi(p) })
            attrezzi.addView(tasto("A−") {
                val prima = p.copia()
                // Shrinks by 12% with a floor of .018. For example .04 becomes .0352, and .019
                // becomes .018 instead of .01672.
                p.grandezza = (p.grandezza * .88f).coerceAtLeast(.018f)
                provaOTorna(p, prima)
            })
            attrezzi.addView(tasto("A+") {
                val prima = p.copia()
                // Grows by 14% with a cap of .30. For example .28 would become .3192, which is
                // clamped to .30. provaOTorna may still revert the change if the piece no longer
                // fits.
                p.grandezza = (p.grandezza * 1.14f).coerceAtMost(.30f)
                provaOTorna(p, prima)
            })
            attrezzi.addView(tasto(if (p.grassetto) "Normale" else "Grassetto") {
                val prima = p.copia()
                p.grassetto = !p.grassetto
                provaOTorna(p, prima)
                // Rebuilds the toolbar so the button label switches between Grassetto and Normale
                // to match the new state.
                mostraAttrezzi(p)
            })
            attrezzi.addView(tasto("Colore") {
                val colori = Cartello.COLORI
                scegli("Colore del testo", colori.map { it.first }) {
                    // Only the colour changes, and size and position stay the same, so this is
                    // applied and redrawn without the overlap check.
                    p.colore = colori[it].second
                    vista.invalidate()
                }
            })
        }
        // Every piece except the QR can be deleted. Deselecting afterwards brings back the tools
        // for the whole sheet through the selection callback.
        if (p != null && p.tipo != "qr") {
            attrezzi.addView(tasto("Elimina") {
                cartello.pezzi.remove(p)
                vista.seleziona(null)
            })
        }
        if (p != null) {
            attrezzi.addView(tasto("Fatto") { vista.seleziona(null) })
        } else {
            attrezzi.addView(tasto("+ Testo") { nuovoTesto() })
            attrezzi.addView(tasto("+ Immagine") { scegliImmagine() })
            attrezzi.addView(tasto("Formato: ${cartello.formato}") {
                val formati = Cartello.FORMATI.keys.toList()
                scegli("Formato del foglio", formati) {
                    // Rebuilds the view after the format changes, then shows the tools for the
                    // whole sheet so the Formato label shows the new value.
                    cartello.formato = Cartello.FORMATI.keys.toList()[it]
                    montaVista()
                    mostraAttrezzi(null)
                }
            })
            attrezzi.addView(tasto("Sfondo") {
                val sfondi = Cartello.SFONDI
                scegli("Colore del cartello", sfondi.map { it.first }) {
                    cartello.sfondo = sfondi[it].second
                    vista.invalidate()
                }
            })
            attrezzi.addView(tasto("Ricomincia") {
                // On confirm, deletes this bell's stored entry in froway_cartelli, then loads the
                // sign again from the intent's name and address and rebuilds both the view and the
                // toolbar.
                Dialogo(this)
                    .setMessage("Rimettere il cartello com'era all'inizio?")
                    .setNegativeButton("Annulla", null)
                    .setPositiveButton("Ricomincia") { _, _ ->
                        getSharedPreferences("froway_cartelli", MODE_PRIVATE)
                            .edit().remove("c$idCampanello").apply()
                        val nome = intent.getStringExtra(NOME) ?: ""
                        val indirizzo = intent.getStringExtra(INDIRIZZO) ?: ""
                        cartello = Cartello.carica(this, idCampanello, nome, indirizzo)
                        montaVista()
                        mostraAttrezzi(null)
                    }
                    .show()
            })
        }
    }

    /**
     * Il controllo si fa DOPO la modifica. Se ora sta sopra il QR, o esce
     * dal foglio, si torna com'era (o si rimpicciolisce) e lo si dice.
     */
    private fun provaOTorna(p: Cartello.Pezzo, prima: Cartello.Pezzo? = null) {
        // Sizes come from the laid-out view. Before layout the width is 0, and the check in the
        // following lines is skipped entirely.
        val l = vista.width.toFloat()
        val h = vista.height.toFloat()
        // Only the bottom and right edges are checked against the sheet size. The result also
        // picks which message the toast shows.
        val esce = cartello.riquadro(p, l, h).let { it.bottom > h || it.right > l }
        if (l > 0f && (cartello.sulQr(l, h) || esce)) {
            if (prima != null) {
                p.testo = prima.testo
                p.grandezza = prima.grandezza
                p.grassetto = prima.grassetto
            } else p.grandezza *= .88f
            Lingua.toast(
                this,
                if (esce) "Così esce dal foglio." else "Così finirebbe sopra il QR.",
                Toast.LENGTH_SHORT
            ).show()
        }
        vista.invalidate()
    }

    /**
     * Passes the tapped index to fatto. Callers index their own lists with it, so those lists must
     * be in the same order as voci.
     */
    private fun scegli(titolo: String, voci: List<String>, fatto: (Int) -> Unit) {
        Dialogo(this).setTitle(titolo)
            .setItems(voci.toTypedArray()) { _, i -> fatto(i) }
            .show()
    }

    private fun scrivi(p: Cartello.Pezzo) {
        val campo = EditText(this).apply {
            setText(p.testo)
            setSelection(p.testo.length)
            minLines = 2
        }
        Dialogo(this).setTitle("Testo").setView(campo)
            .setNegativeButton("Annulla", null)
            .setPositiveButton("Fatto") { _, _ ->
                val nuovo = campo.text.toString().trim()
                // An empty or blank entry is ignored, and the previous text stays.
                if (nuovo.isEmpty()) return@setPositiveButton
                val prima = p.copia()
                p.testo = nuovo
                provaOTorna(p, prima)
            }
            .show()
    }

    /**
     * Scorre il foglio verso il basso e si siede dove c'è posto: né sopra
     * il QR, né fuori dal foglio.
     */
    private fun posa(p: Cartello.Pezzo): Boolean {
        val l = vista.width.toFloat()
        val h = vista.height.toFloat()
        cartello.pezzi.add(p)
        // Tries y from .02 upward in steps of .02 while y is below .98, which is about 48
        // positions. The first one that keeps the bottom inside the sheet and clears the QR is
        // kept.
        var y = .02f
        while (y < .98f) {
            p.y = y
            if (cartello.riquadro(p, l, h).bottom <= h && !cartello.sulQr(l, h)) {
                return true
            }
            y += .02f
        }
        cartello.pezzi.remove(p)
        Lingua.toast(
            this,
            "Non c'è posto: rimpicciolisci il QR o togli qualcosa.",
            Toast.LENGTH_LONG
        ).show()
        return false
    }

    private fun nuovoTesto() {
        // Bianco sui fondi scuri, nero sui chiari.
        val chiaro = Color.luminance(cartello.sfondo) < .5f
        // Starts at x .1 with width .8 and size .04. The y of 0 is replaced by posa.
        val p = Cartello.Pezzo(
            "testo", .1f, 0f, .8f,
            "Il tuo testo",
            if (chiaro) Color.WHITE else Color.BLACK,
            .04f
        )
        // Opens the text dialog only after a successful placement. On failure posa has already
        // shown why.
        if (posa(p)) {
            vista.seleziona(p)
            scrivi(p)
        }
    }

    private fun scegliImmagine() {
        try {
            startActivityForResult(
                Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE),
                SCEGLI
            )
        } catch (e: ActivityNotFoundException) {
            Lingua.toast(
                this,
                "Su questo telefono non c'è un'app per scegliere le immagini.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    @Deprecated("Activity semplice: niente libreria dei risultati")
    override fun onActivityResult(codice: Int, esito: Int, dati: Intent?) {
        super.onActivityResult(codice, esito, dati)
        // A null intent or a null URI ends the handler before the code is checked.
        val immagine = dati?.data ?: return
        if (codice != SCEGLI || esito != RESULT_OK) return
        val appContext = applicationContext
        Thread {
            // Reading and writing the image happen off the main thread. The saved file gets a name
            // based on the current time, so earlier images are not overwritten.
            val byte = Media.foto(appContext, immagine)
            val cartella = File(appContext.filesDir, "cartelli").apply { mkdirs() }
            val f = File(cartella, "img_${System.currentTimeMillis()}.jpg")
            // Counts as success only if Media.foto returned bytes and the write threw nothing.
            val ok = byte != null && runCatching { f.writeBytes(byte) }.isSuccess
            runOnUiThread {
                // The activity may have finished while the thread ran. In that case nothing is
                // shown or added.
                if (isFinishing) return@runOnUiThread
                if (!ok) {
                    Lingua.toast(this, "Non riesco a leggere questa immagine.", Toast.LENGTH_LONG).show()
                    return@runOnUiThread
                }
                // New images start at x .35 with width .3 and point to the copied file, not to the
                // picked URI.
                val p = Cartello.Pezzo(
                    "immagine", .35f, 0f, .3f,
                    percorso = f.absolutePath
                )
                if (posa(p)) vista.seleziona(p)
            }
        }.start()
    }

    private fun stampa() {
        // Clears the selection before saving and rendering the output.
        vista.seleziona(null)
        Cartello.salva(this, idCampanello, cartello)
        if (!PrintHelper.systemSupportsPrint()) {
            Lingua.toast(this, "Questo telefono non stampa: usa «Condividi».", Toast.LENGTH_LONG).show()
            return
        }
        // SCALE_MODE_FIT scales the bitmap from perLaStampa to fit the page. The job title
        // includes the bell name.
        PrintHelper(this).apply { scaleMode = PrintHelper.SCALE_MODE_FIT }
            .printBitmap("Campanello ${intent.getStringExtra(NOME) ?: ""}", cartello.perLaStampa())
    }

    private fun condividi() {
        vista.seleziona(null)
        Cartello.salva(this, idCampanello, cartello)
        // Il PNG si scrive su un thread di sfondo.
        val appContext = applicationContext
        Thread {
            val cartella = File(appContext.cacheDir, "scatti").apply { mkdirs() }
            // The file name is fixed, so each share overwrites the previous PNG in the cache.
            val f = File(cartella, "cartello.png")
            val ok = runCatching {
                f.outputStream().use {
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    cartello.perLaStampa().compress(Bitmap.CompressFormat.PNG, 100, it)
                }
            }.isSuccess
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                if (!ok) {
                    Lingua.toast(this, "Non sono riuscito a preparare l'immagine.", Toast.LENGTH_LONG).show()
                    return@runOnUiThread
                }
                startActivity(
                    Intent.createChooser(
                        Intent(Intent.ACTION_SEND).setType("image/png")
                            .putExtra(Intent.EXTRA_STREAM, Media.perUnAltraApp(this, f))
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                        "Condividi il cartello"
                    )
                )
            }
        }.start()
    }

    companion object {
        const val ID = "id"
        const val NOME = "nome"
        const val INDIRIZZO = "indirizzo"
        /**
         * Request code for the image picker, checked in onActivityResult.
         */
        private const val SCEGLI = 71
    }
}
