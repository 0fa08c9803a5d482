/*
 * Shows a picked photo or video full screen before sending, lets the user edit a photo through
 * EditorVista, and returns the outcome to the calling activity. apri starts it for a result with a
 * content Uri and a type, and onCreate builds the whole layout in code. For a photo it loads the
 * picture on a background thread; for a video it shows only the first frame under a play badge.
 * The tool row and colour row are rebuilt by vestiAttrezzi after each tool or colour tap, so they
 * follow vista's mode and colour. manda puts the caption, the one-time flag and, for photos, a
 * JPEG of the edited picture in the cache into the result Intent.
 */
package eu.taldevo.froway

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream

class EditorActivity : Activity() {

    companion object {
        /**
         * These keys serve both ways: TIPO is read from the launching Intent, and all four are
         * written into the result Intent by manda.
         */
        const val TIPO = "tipo"
        const val FILE = "file"
        const val DIDASCALIA = "didascalia"
        const val UNA_VOLTA = "una_volta"

        /**
         * Drawing palette. A circle is enlarged only when its value equals vista.colore, so a
         * colour outside this list leaves every circle small.
         */
        private val COLORI = listOf(0xFFF6A823.toInt(), Color.WHITE, Color.BLACK, 0xFFE53935.toInt(),
            0xFF43A047.toInt(), 0xFF1E88E5.toInt(), 0xFFFDD835.toInt(), 0xFF8E24AA.toInt())

        fun apri(da: Activity, uri: Uri, tipo: String, codice: Int) {
            // The read grant lets this activity open the caller's content Uri. The result comes
            // back to the caller's onActivityResult under codice.
            da.startActivityForResult(Intent(da, EditorActivity::class.java).setData(uri).putExtra(TIPO, tipo).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), codice)
        }
    }

    private lateinit var vista: EditorVista
    private lateinit var attrezzi: LinearLayout
    private lateinit var colori: LinearLayout
    private lateinit var didascalia: EditText
    private lateinit var tastoUnaVolta: TextView
    /**
     * Set once in onCreate from the TIPO extra; any value other than "video", including a missing
     * one, is treated as a photo.
     */
    private var video = false
    private var unaVolta = false

    override fun onCreate(stato: Bundle?) {
        super.onCreate(stato)
        // Without a Uri there is nothing to show, so the activity closes before building any view.
        val uri = intent.data ?: run { finish(); return }
        video = intent.getStringExtra(TIPO) == "video"
        // With ADJUST_RESIZE the keyboard shrinks root. Only the weighted media area gives up
        // height, so the caption row stays above the keyboard.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        val ctx = this

        val root = LinearLayout(ctx); root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(Color.BLACK); root.setFitsSystemWindows(true)

        // barra in alto: chiudi e attrezzi
        val bar = LinearLayout(ctx); bar.gravity = Gravity.CENTER_VERTICAL
        bar.setPadding(Stile.dp(ctx, 4), Stile.dp(ctx, 6), Stile.dp(ctx, 8), Stile.dp(ctx, 6))
        bar.addView(Aspetto.icona(ctx, R.drawable.ic_chiudi, R.color.froway_testo) { finish() },
            LinearLayout.LayoutParams(Stile.dp(ctx, 44), Stile.dp(ctx, 44)))
        attrezzi = LinearLayout(ctx); attrezzi.gravity = Gravity.CENTER_VERTICAL
        val sc = HorizontalScrollView(ctx); sc.isHorizontalScrollBarEnabled = false; sc.addView(attrezzi)
        bar.addView(sc, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(bar, LinearLayout.LayoutParams(-1, -2))

        // la foto al centro
        val area = FrameLayout(ctx)
        vista = EditorVista(ctx)
        // For a video, vista is created but never added to the layout, and vestiAttrezzi returns
        // before touching it.
        if (video) {
            // per un video l'anteprima è solo il primo fotogramma; il file resta l'originale
            val anteprima = ImageView(ctx); anteprima.scaleType = ImageView.ScaleType.FIT_CENTER
            // Any failure, such as a Uri the retriever cannot open, becomes null through
            // runCatching, so the preview stays blank. The retriever is released in finally either
            // way.
            val fotogramma = runCatching {
                val mmr = MediaMetadataRetriever()
                try {
                    mmr.setDataSource(this, uri)
                    mmr.getFrameAtTime(0)
                } finally { mmr.release() }
            }.getOrNull()
            anteprima.setImageBitmap(fotogramma)
            area.addView(anteprima, FrameLayout.LayoutParams(-1, -1))

            val cerchio = ImageView(ctx); cerchio.setImageResource(R.drawable.ic_play)
            cerchio.setColorFilter(Color.WHITE)
            val fondo = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0x99000000.toInt()) }
            cerchio.background = fondo; val p = Stile.dp(ctx, 14); cerchio.setPadding(p, p, p, p)
            area.addView(cerchio, FrameLayout.LayoutParams(Stile.dp(ctx, 64), Stile.dp(ctx, 64)).apply { gravity = Gravity.CENTER })
        } else {
            area.addView(vista, FrameLayout.LayoutParams(-1, -1))
            // Reading and decoding the image happen off the main thread; only the result is handed
            // to the UI thread.
            Thread {
                val corpo = Media.foto(applicationContext, uri)
                val fotoGrande = corpo?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                runOnUiThread {
                    // The user may have closed the editor while decoding ran; in that case the
                    // bitmap is dropped.
                    if (isFinishing) return@runOnUiThread
                    // fotoGrande is null either when Media.foto gives no bytes or when
                    // BitmapFactory cannot decode them; the editor then reports the error and
                    // closes.
                    if (fotoGrande == null) { Lingua.toast(ctx, "Non riesco a leggere questa immagine.", Toast.LENGTH_LONG).show(); finish() }
                    else { vista.foto = fotoGrande }
                }
            }.start()
        }
        // Zero height with weight 1 makes the media area take whatever height the bar, colour row
        // and caption row leave over.
        root.addView(area, LinearLayout.LayoutParams(-1, 0, 1f))

        // riga dei colori
        colori = LinearLayout(ctx); colori.gravity = Gravity.CENTER
        colori.setPadding(0, Stile.dp(ctx, 8), 0, Stile.dp(ctx, 4))
        root.addView(colori, LinearLayout.LayoutParams(-1, -2))

        // qui si scrive la didascalia e si decide se si vede una volta sola
        val fondo = LinearLayout(ctx); fondo.gravity = Gravity.CENTER_VERTICAL
        fondo.setPadding(Stile.dp(ctx, 8), Stile.dp(ctx, 6), Stile.dp(ctx, 8), Stile.dp(ctx, 10))
        // tasto a due stati per la visione singola
        tastoUnaVolta = TextView(ctx).apply {
            text = "1"
            textSize = 16f; gravity = Gravity.CENTER
            setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
            setOnClickListener {
                unaVolta = !unaVolta; vestiUnaVolta()
                Lingua.toast(ctx, if (unaVolta) "Si potrà vedere una volta sola, poi sparisce." else "Resterà nella conversazione.", Toast.LENGTH_SHORT).show()
            }
        }
        fondo.addView(tastoUnaVolta, LinearLayout.LayoutParams(Stile.dp(ctx, 40), Stile.dp(ctx, 40)).apply { rightMargin = Stile.dp(ctx, 8) })
        didascalia = EditText(ctx).apply {
            hint = "Aggiungi una didascalia"
            setHintTextColor(0xFF8696A0.toInt()); setTextColor(0xFFE9EDEF.toInt()); textSize = 16f
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            // The caption field grows up to four lines before it starts scrolling.
            maxLines = 4
            background = GradientDrawable().apply {
                cornerRadius = Stile.dp(ctx, 22).toFloat()
                setColor(ContextCompat.getColor(ctx, R.color.froway_card))
                setStroke(Stile.dp(ctx, 1), ContextCompat.getColor(ctx, R.color.froway_bordo))
            }
            setPadding(Stile.dp(ctx, 16), Stile.dp(ctx, 10), Stile.dp(ctx, 16), Stile.dp(ctx, 10))
        }
        fondo.addView(didascalia, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = Stile.dp(ctx, 8) })
        val invio = Aspetto.icona(ctx, R.drawable.ic_invia, R.color.froway_su_oro) { manda() }
        invio.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(ContextCompat.getColor(ctx, R.color.froway_oro)) }
        invio.setPadding(Stile.dp(ctx, 12), Stile.dp(ctx, 12), Stile.dp(ctx, 12), Stile.dp(ctx, 12))
        fondo.addView(invio, LinearLayout.LayoutParams(Stile.dp(ctx, 48), Stile.dp(ctx, 48)))
        root.addView(fondo, LinearLayout.LayoutParams(-1, -2))

        setContentView(root)
        // Both styling calls come after setContentView, so the toggle and the tool row start out
        // matching unaVolta = false and vista's initial mode.
        vestiUnaVolta()
        vestiAttrezzi()
    }

    private fun vestiUnaVolta() {
        // On: dark text on a filled gold circle. Off: plain text inside a 2dp outlined circle.
        tastoUnaVolta.setTextColor(ContextCompat.getColor(this, if (unaVolta) R.color.froway_su_oro else R.color.froway_testo))
        val segno = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            if (unaVolta) setColor(ContextCompat.getColor(this@EditorActivity, R.color.froway_oro))
            else setStroke(Stile.dp(this@EditorActivity, 2), ContextCompat.getColor(this@EditorActivity, R.color.froway_testo))
        }
        tastoUnaVolta.background = segno
    }

    /** Gli attrezzi dipendono dal modo: in ritaglio ci sono solo "Taglia qui" e
     *  "Lascia stare", altrimenti gli altri strumenti e la riga dei colori. */
    private fun vestiAttrezzi() {
        // Both rows are cleared first; without this, every rebuild would append a second set of
        // tools and circles.
        attrezzi.removeAllViews(); colori.removeAllViews()
        // Videos get no editing tools and no colour row.
        if (video) return
        if (vista.modo == EditorVista.Modo.RITAGLIA) {
            attrezzo("Taglia qui", foto = true) { vista.ritaglia() }
            attrezzo("Lascia stare") { vista.modo = EditorVista.Modo.SPOSTA }
            return
        }
        attrezzo("Ritaglia") { vista.modo = EditorVista.Modo.RITAGLIA }
        attrezzo("Ruota") { vista.ruota() }
        // The second argument is foto, which is true while drawing. A tap toggles between DISEGNA
        // and SPOSTA.
        attrezzo("Disegna", vista.modo == EditorVista.Modo.DISEGNA) {
            vista.modo = if (vista.modo == EditorVista.Modo.DISEGNA) EditorVista.Modo.SPOSTA else EditorVista.Modo.DISEGNA
        }
        attrezzo("Scritta") { chiediScritta() }
        // Annulla is offered only while vista.vuota is false.
        if (!vista.vuota) attrezzo("Annulla") { vista.annulla() }
        // un cerchio per colore, più grande quello scelto
        for (c in COLORI) {
            // For example, if vista.colore is Color.WHITE, the second circle is drawn at 34dp with
            // a 3dp white ring. The other seven are 28dp with a 1dp translucent ring.
            val scelto = c == vista.colore
            val cerchio = View(this)
            cerchio.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL; setColor(c)
                setStroke(Stile.dp(this@EditorActivity, if (scelto) 3 else 1), if (scelto) Color.WHITE else 0x66FFFFFF)
            }
            // The whole row is rebuilt, which moves the enlargement to the newly chosen circle.
            cerchio.setOnClickListener { vista.colore = c; vestiAttrezzi() }
            colori.addView(cerchio, LinearLayout.LayoutParams(Stile.dp(this, if (scelto) 34 else 28), Stile.dp(this, if (scelto) 34 else 28)).apply {
                leftMargin = Stile.dp(this@EditorActivity, 6); rightMargin = Stile.dp(this@EditorActivity, 6)
            })
        }
    }

    private fun attrezzo(s: String, foto: Boolean = false, a: () -> Unit) {
        // Each tool runs its action and then vestiAttrezzi, so the row reflects any mode change
        // the action made.
        attrezzi.addView(Stile.pastiglia(this, s, foto) { a(); vestiAttrezzi() },
            LinearLayout.LayoutParams(-2, -2).apply { rightMargin = Stile.dp(this@EditorActivity, 6) })
    }

    private fun chiediScritta() {
        val t = EditText(this); t.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE; t.maxLines = 3
        Dialogo(this).setTitle("Scritta sulla foto").setView(t).setMessage("Poi la trascini dove vuoi.")
            .setNegativeButton("Annulla", null).setPositiveButton("Metti") { _, _ ->
                val s = t.text.toString().trim()
                // Blank input is ignored. Longer text is cut to 120 characters before it is placed
                // on the photo.
                if (s.isNotEmpty()) { vista.scrivi(s.take(120)); vestiAttrezzi() }
            }.show()
    }

    private fun manda() {
        // The original Uri is always returned; for a video it is the only file the caller gets.
        val esito = Intent().setData(intent.data).putExtra(TIPO, if (video) "video" else "immagine")
            .putExtra(DIDASCALIA, didascalia.text.toString().trim().take(1000))
            .putExtra(UNA_VOLTA, unaVolta)
        if (!video) {
            // per la foto passo il file già MODIFICATO, non l'originale
            val foto = vista.resa() ?: return
            val cartella = File(cacheDir, "editor").apply { mkdirs() }
            // The millisecond timestamp gives each send its own file name in cache/editor.
            val f = File(cartella, "foto_" + System.currentTimeMillis() + ".jpg")
            // compress reports failure as false, and getOrDefault turns an exception from opening
            // or writing the file into false too. 86 is the JPEG quality.
            val scritto = runCatching { FileOutputStream(f).use { foto.compress(Bitmap.CompressFormat.JPEG, 86, it) } }.getOrDefault(false)
            if (!scritto) { Lingua.toast(this, "Non riesco a preparare la foto.", Toast.LENGTH_LONG).show(); return }
            esito.putExtra(FILE, f.absolutePath)
        }
        // The result is set before finish so the caller receives RESULT_OK with the extras.
        setResult(RESULT_OK, esito); finish()
    }
}
