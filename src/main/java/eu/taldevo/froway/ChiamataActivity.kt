/*
 * Shows and drives the screen for the single call held by Chiamate. onCreate can start an outgoing
 * call from the PERSONA and VIDEO extras, costruisci builds the views once, and aggiorna redraws
 * the status text and buttons from Chiamate's state each time it runs. onResume registers aggiorna
 * as Chiamate.ascolta and starts batti, a one-second timer tick on the orologio handler. onPause
 * clears every post on that handler, including the delayed close after a call ends, which onResume
 * posts again while chiusura is set. Answering first asks for microphone permission, and camera
 * permission for video, then resumes from onRequestPermissionsResult.
 */
package eu.taldevo.froway

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

/**
 * Lo schermo della chiamata, che segue la chiamata attuale di [Chiamate].
 * Si aggancia in onResume e si stacca in onDestroy: accende lo schermo e si
 * mostra anche sopra il blocco, come il telefono.
 */
class ChiamataActivity : Activity() {

    /**
     * Created, like piccolo, only for video calls; null otherwise.
     */
    private var grande: SurfaceViewRenderer? = null
    private var piccolo: SurfaceViewRenderer? = null
    /**
     * Set once both renderers are initialised; it blocks a second init and tells onDestroy whether
     * there is anything to detach and release.
     */
    private var schermiPronti = false

    private lateinit var centro: LinearLayout
    private lateinit var nome: TextView
    private lateinit var sotto: TextView
    private lateinit var tasti: LinearLayout

    /**
     * One main-thread handler carries both the timer tick and the delayed finish, so the single
     * clear in onPause stops both.
     */
    private val orologio = Handler(Looper.getMainLooper())
    /**
     * True once the end of the call has been shown; aggiorna then skips that step, and onResume
     * uses it to post the finish again.
     */
    private var chiusura = false

    override fun onCreate(stato: Bundle?) {
        super.onCreate(stato)
        // From API 27 these activity methods replace the deprecated window flags for showing over
        // the lock screen and waking the display.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }
        // Applies on every version: the screen stays on while this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Chiamata in uscita: la facciamo partire da qui.
        intent.getStringExtra(PERSONA)?.let { ext ->
            if (Chiamate.stato == Chiamate.Stato.FERMA) {
                // An outgoing call starts only when no call is in progress; otherwise the extras
                // are ignored and the existing call is shown. An unknown id closes the screen, and
                // because finish returns Unit this also leaves onCreate.
                val persona = Rubrica.personaVera(this, ext) ?: return finish()
                // A non-null result from chiama is an error message: it is shown as a long toast
                // and the screen closes.
                Chiamate.chiama(this, persona, intent.getBooleanExtra(VIDEO, false))?.let {
                    Lingua.toast(this, it, android.widget.Toast.LENGTH_LONG).show()
                    return finish()
                }
            }
        }
        // With no current call, whether a start failed or the call already ended, there is nothing
        // to show.
        if (Chiamate.attuale == null) return finish()

        costruisci()
        // With RISPONDI set, the call is answered as soon as the layout exists.
        if (intent.getBooleanExtra(RISPONDI, false)) rispondi()
    }

    override fun onNewIntent(intento: Intent?) {
        super.onNewIntent(intento)
        if (intento != null) {
            // Only RISPONDI is read from a new intent; PERSONA and VIDEO are ignored, so the shown
            // call is never replaced.
            if (intento.getBooleanExtra(RISPONDI, false)) rispondi()
        }
    }

    override fun onResume() {
        super.onResume()
        // Stays registered until onDestroy clears it, so aggiorna guards against running while
        // finishing.
        Chiamate.ascolta = { aggiorna() }
        // onPause dropped the delayed finish of an ended call: post it again.
        if (chiusura) orologio.postDelayed({ finish() }, 1400)
        aggiorna()
        // batti posts itself again every second, so it must restart here after onPause cleared the
        // handler.
        batti()
    }

    override fun onPause() {
        super.onPause()
        orologio.removeCallbacksAndMessages(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        Chiamate.ascolta = null
        // Renderers are detached from Chiamate with nulls before being released; if they were
        // never initialised, neither step runs.
        if (schermiPronti) {
            Chiamate.mostra(null, null)
            // runCatching keeps a failure in one release from skipping the other.
            runCatching { grande?.release() }
            runCatching { piccolo?.release() }
        }
    }

    @Deprecated("Activity semplice")
    override fun onBackPressed() {
        // Mentre squilla, indietro non fa nulla.
        if (Chiamate.stato == Chiamate.Stato.SQUILLA) return
        // In any other state back closes only this screen; nothing here ends the call.
        super.onBackPressed()
    }

    // ---------------------------------------------------------------------------
    // Costruzione
    // ---------------------------------------------------------------------------

    private fun colore(id: Int) = ContextCompat.getColor(this, id)

    private fun costruisci() {
        // The order of children matters: aggiorna treats centro's first child as the avatar. In
        // the layout params, -1 is MATCH_PARENT and -2 is WRAP_CONTENT.
        val attuale = Chiamate.attuale ?: return
        val radice = FrameLayout(this)
        radice.setBackgroundColor(colore(R.color.froway_sfondo))

        // Il video, sotto tutto.
        if (attuale.video) {
            // Added first, so every later view draws on top of the remote picture.
            grande = SurfaceViewRenderer(this).also { radice.addView(it, FrameLayout.LayoutParams(-1, -1)) }
            // setZOrderMediaOverlay lifts this SurfaceView above the full-screen one. It is 110 by
            // 160 dp at the top right, inset 48 dp from the top and 16 dp from the side.
            piccolo = SurfaceViewRenderer(this).apply { setZOrderMediaOverlay(true) }.also {
                radice.addView(it, FrameLayout.LayoutParams(Stile.dp(this, 110), Stile.dp(this, 160)).apply {
                    gravity = Gravity.END or Gravity.TOP
                    topMargin = Stile.dp(this@ChiamataActivity, 48); rightMargin = Stile.dp(this@ChiamataActivity, 16)
                })
            }
        }

        // Il centro: volto, nome, stato.
        centro = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(
                Stile.dp(this@ChiamataActivity, 24), Stile.dp(this@ChiamataActivity, 72),
                Stile.dp(this@ChiamataActivity, 24), 0,
            )
        }
        // Must stay the first child of centro, because aggiorna hides getChildAt(0) in full-screen
        // video.
        centro.addView(Aspetto.tondo(this, attuale.persona, 110))
        nome = TextView(this).apply {
            text = attuale.persona.nome
            textSize = 26f; gravity = Gravity.CENTER
            setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
            setTextColor(colore(R.color.froway_testo))
            setShadowLayer(8f, 0f, 2f, 0xCC000000.toInt())
            setPadding(0, Stile.dp(this@ChiamataActivity, 16), 0, Stile.dp(this@ChiamataActivity, 4))
        }
        centro.addView(nome)
        sotto = TextView(this).apply {
            textSize = 16f; gravity = Gravity.CENTER
            setTextColor(colore(R.color.froway_testo))
            setShadowLayer(8f, 0f, 2f, 0xCC000000.toInt())
        }
        centro.addView(sotto)
        val dietro = Stile.nota(this, "🔒 Cifrata da capo a fondo").apply {
            gravity = Gravity.CENTER; textSize = 12f
            setPadding(0, Stile.dp(this@ChiamataActivity, 6), 0, 0)
        }
        centro.addView(dietro)
        radice.addView(centro, FrameLayout.LayoutParams(-1, -2))

        // Il basso: i comandi su un velo che scurisce.
        tasti = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            // Dark at the bottom, fading to transparent upward, so the buttons stay readable over
            // video.
            background = GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                intArrayOf(0xCC000000.toInt(), 0x00000000),
            )
            setPadding(
                Stile.dp(this@ChiamataActivity, 8), Stile.dp(this@ChiamataActivity, 40),
                Stile.dp(this@ChiamataActivity, 8), Stile.dp(this@ChiamataActivity, 44),
            )
        }
        // Stays empty until aggiorna fills it.
        radice.addView(tasti, FrameLayout.LayoutParams(-1, -2).apply {
            gravity = Gravity.BOTTOM
        })

        setContentView(radice)
    }

    private fun accendiSchermi() {
        if (schermiPronti) return
        // Returns quietly while the video context or a renderer is missing; each later aggiorna
        // tries again until this succeeds.
        val egl = Chiamate.contestoVideo ?: return
        val grande = grande ?: return
        val piccolo = piccolo ?: return
        grande.init(egl, null)
        grande.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        piccolo.init(egl, null)
        piccolo.setMirror(true)
        piccolo.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        schermiPronti = true
        // Handed over only after init, small renderer first and large second.
        Chiamate.mostra(piccolo, grande)
    }

    /**
     * The colours follow a fixed priority. An explicit fondo gives a white icon on that colour;
     * otherwise acceso gives the gold pair; otherwise the card colour with a 1 dp border.
     */
    private fun tasto(
        icona: Int, etichetta: String, acceso: Boolean,
        fondo: Int? = null, lato: Int = 58, vai: () -> Unit,
    ): View {
        val riga = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        val bottone = ImageView(this).apply {
            setImageResource(icona)
            setColorFilter(when {
                fondo != null -> 0xFFFFFFFF.toInt()
                acceso -> colore(R.color.froway_su_oro)
                else -> colore(R.color.froway_testo)
            })
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(
                    when {
                        fondo != null -> fondo
                        acceso -> colore(R.color.froway_oro)
                        else -> colore(R.color.froway_card)
                    },
                )
                if (fondo == null && !acceso) setStroke(Stile.dp(this@ChiamataActivity, 1), colore(R.color.froway_bordo))
            }
            // Padding is 28% of the side, in integer steps: 58 gives 1624 / 100 = 16 dp and leaves
            // a 26 dp icon; 76 gives 21 dp and leaves 34.
            val da = Stile.dp(this@ChiamataActivity, lato * 28 / 100)
            setPadding(da, da, da, da)
            setOnClickListener { vai() }
        }
        riga.addView(bottone, LinearLayout.LayoutParams(Stile.dp(this, lato), Stile.dp(this, lato)))
        riga.addView(Stile.nota(this, etichetta).apply {
            gravity = Gravity.CENTER; textSize = 12f
            setShadowLayer(6f, 0f, 1f, 0xCC000000.toInt())
            setPadding(0, Stile.dp(this@ChiamataActivity, 6), 0, 0)
        })
        return riga
    }

    /**
     * Each view gets width 0 and weight 1, so they share the row equally; the four video controls
     * get a quarter each.
     */
    private fun riga(vararg comandi: View): LinearLayout =
        LinearLayout(this).apply {
            gravity = Gravity.CENTER
            comandi.forEach { addView(it, LinearLayout.LayoutParams(0, -2, 1f)) }
        }

    // ---------------------------------------------------------------------------
    // Lo stato della chiamata
    // ---------------------------------------------------------------------------

    private fun aggiorna() {
        // Does nothing once finishing, or before costruisci has built the layout.
        if (isFinishing || !::tasti.isInitialized) return
        val attuale = Chiamate.attuale
        if (attuale == null) {
            // Finita: mostriamo l'esito e poi usciamo.
            if (!chiusura) {
                chiusura = true
                // A blank ultimaFine falls back to the default message.
                sotto.text = Chiamate.ultimaFine.ifBlank { "Chiamata terminata." }
                // Removing the buttons means the ended call can't be acted on during the 1400 ms
                // before the screen closes.
                tasti.removeAllViews()
                // onPause clears every pending post on this handler, this delayed finish too;
                // onResume posts it again.
                orologio.postDelayed({ finish() }, 1400)
            }
            return
        }

        val stato = Chiamate.stato
        sotto.text = when (stato) {
            Chiamate.Stato.CHIAMO -> "Sta squillando…"
            Chiamate.Stato.SQUILLA -> if (attuale.video) "Videochiamata in arrivo" else "Chiamata in arrivo"
            Chiamate.Stato.COLLEGO -> "Collegamento…"
            // Only IN_CORSO shows elapsed time, and batti refreshes it every second.
            Chiamate.Stato.IN_CORSO -> durata()
            else -> ""
        }

        // Renderers are not started while ringing; once a video call is past ringing, every redraw
        // tries again, and the retry is a no-op after the first success.
        if (attuale.video && stato != Chiamate.Stato.SQUILLA) accendiSchermi()
        // The full-screen look applies only to a video call in progress with conVideoSuo set: the
        // avatar is hidden and the top padding drops from 72 to 40 dp.
        val schermoPieno = attuale.video && Chiamate.conVideoSuo && stato == Chiamate.Stato.IN_CORSO
        centro.getChildAt(0).visibility = if (schermoPieno) View.GONE else View.VISIBLE
        centro.setPadding(Stile.dp(this, 24), Stile.dp(this, if (schermoPieno) 40 else 72), Stile.dp(this, 24), 0)

        // All buttons are rebuilt on every redraw, so each toggle shows its new label and colour
        // only after the next aggiorna.
        tasti.removeAllViews()
        val larghezzaTutta = LinearLayout.LayoutParams(-1, -2)

        // While ringing, only reject and answer appear, 76 dp and coloured; the return skips the
        // in-call controls.
        if (stato == Chiamate.Stato.SQUILLA) {
            // Chi è qui è dall'altra parte del telefono: accetta, o rifiuta.
            tasti.addView(
                riga(
                    tasto(R.drawable.ic_riaggancia, "Rifiuta", false, 0xFFE53935.toInt(), lato = 76) {
                        Chiamate.chiudi()
                    },
                    tasto(
                        if (attuale.video) R.drawable.ic_video else R.drawable.ic_telefono,
                        "Rispondi", false, 0xFF2E9E5B.toInt(), lato = 76,
                    ) { rispondi() },
                ),
                larghezzaTutta,
            )
            return
        }

        // In chiamata: i tasti di sempre.
        val comandi = arrayListOf(
            tasto(
                R.drawable.ic_mic,
                if (Chiamate.microfonoAcceso) "Microfono" else "Muto",
                acceso = !Chiamate.microfonoAcceso,
            ) { Chiamate.microfono(!Chiamate.microfonoAcceso) },
            tasto(
                R.drawable.ic_altoparlante,
                "Vivavoce",
                acceso = Chiamate.vivavoce,
            ) { Chiamate.altoparlante(!Chiamate.vivavoce) },
        )
        // The buttons above light up when muted or on speaker, and each tap passes the opposite of
        // the current value. Video calls add the camera button, lit when the camera is off, and
        // the camera-flip button.
        if (attuale.video) {
            comandi.add(tasto(
                R.drawable.ic_video,
                if (Chiamate.cameraAccesa) "Video" else "Video spento",
                acceso = !Chiamate.cameraAccesa,
            ) { Chiamate.camera(!Chiamate.cameraAccesa) })
            comandi.add(tasto(R.drawable.ic_gira, "Gira", acceso = false) { Chiamate.giraCamera() })
        }
        tasti.addView(riga(*comandi.toTypedArray()), larghezzaTutta)
        // The hang-up button sits alone under the row, 22 dp lower.
        tasti.addView(
            tasto(R.drawable.ic_riaggancia, "Chiudi", false, 0xFFE53935.toInt(), lato = 76) {
                Chiamate.chiudi()
            },
            LinearLayout.LayoutParams(-2, -2).apply { topMargin = Stile.dp(this@ChiamataActivity, 22) },
        )
    }

    private fun durata(): String {
        // Whole seconds since parlandoDal, shown as minutes:seconds: 125 s gives "2:05". Minutes
        // never roll into hours, so 3725 s gives "62:05".
        val s = (System.currentTimeMillis() - Chiamate.parlandoDal) / 1000
        return String.format("%d:%02d", s / 60, s % 60)
    }

    private fun batti() {
        if (Chiamate.stato == Chiamate.Stato.IN_CORSO && ::sotto.isInitialized) sotto.text = durata()
        // Posts itself again in every state, not only IN_CORSO, until onPause clears the handler.
        orologio.postDelayed({ batti() }, 1000)
    }

    // ---------------------------------------------------------------------------
    // Rispondere
    // ---------------------------------------------------------------------------

    private fun rispondi() {
        val attuale = Chiamate.attuale ?: return
        // Without permission it only sends the request; onRequestPermissionsResult calls rispondi
        // again.
        if (!Chiamate.haIPermessi(this, attuale.video)) {
            requestPermissions(
                if (attuale.video) arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
                else arrayOf(Manifest.permission.RECORD_AUDIO),
                CHIEDI,
            )
            return
        }
        // A non-null result is an error message and is shown as a long toast.
        Chiamate.rispondi()?.let { Lingua.toast(this, it, android.widget.Toast.LENGTH_LONG).show() }
    }

    override fun onRequestPermissionsResult(codice: Int, permessi: Array<out String>, esiti: IntArray) {
        super.onRequestPermissionsResult(codice, permessi, esiti)
        if (codice != CHIEDI) return
        val attuale = Chiamate.attuale ?: return
        // The outcome is decided by checking the permissions again, not by reading esiti.
        if (Chiamate.haIPermessi(this, attuale.video)) rispondi()
        else Lingua.toast(
            this,
            "Senza il microfono${if (attuale.video) " e la fotocamera" else ""} " +
                "non si può rispondere.",
            android.widget.Toast.LENGTH_LONG,
        ).show()
    }

    companion object {
        /**
         * Intent extra keys: PERSONA is the id looked up by Rubrica.personaVera, VIDEO asks for a
         * video call, and RISPONDI answers on open or on a new intent.
         */
        const val PERSONA = "persona"
        const val VIDEO = "video"
        const val RISPONDI = "rispondi"
        /**
         * Request code checked in onRequestPermissionsResult.
         */
        private const val CHIEDI = 71
    }
}
