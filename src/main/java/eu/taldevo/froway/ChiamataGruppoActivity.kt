/*
 * Runs a full-screen group call on top of the shared ChiamateGruppo state. onCreate may start a
 * call from the intent extras, then builds a fixed layout: title, status line, tile grid and a row
 * of buttons. It registers disegna as ChiamateGruppo's listener so the call can request redraws.
 * disegna rebuilds the buttons on every pass but rebuilds the grid only when the set of
 * participants changes, and hands new video renderers to ChiamateGruppo.mostra. A one-second
 * handler loop refreshes the status text, and onDestroy stops the loop, detaches the renderers and
 * listener, and releases the surfaces.
 */
package eu.taldevo.froway

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

/** Chiamata di gruppo a tutto schermo: in arrivo → in corso → griglia video dei partecipanti. */
class ChiamataGruppoActivity : Activity() {
    private lateinit var titolo: TextView
    private lateinit var stato: TextView
    private lateinit var griglia: GridLayout
    /**
     * Local preview renderer, kept apart from schermi because "io" is not a remote id; it is null
     * outside video mode and after a release.
     */
    private var mio: SurfaceViewRenderer? = null
    /**
     * Filled only in video mode, so it can be empty while the grid still shows letter
     * placeholders.
     */
    private val schermi = HashMap<String, SurfaceViewRenderer>() // id partecipante -> schermo
    /**
     * Its key set also records which ids the grid was built for, and disegna compares it to decide
     * whether tiles can be reused.
     */
    private val etichette = HashMap<String, TextView>()          // nome/stato sopra ogni riquadro
    private lateinit var comandi: LinearLayout
    /**
     * Bound to the main looper so the periodic runnable can update views directly.
     */
    private val orologio = Handler(Looper.getMainLooper())

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        // These calls exist from API 27 on, and let an incoming call show over the lock screen and
        // wake the display.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true); setTurnScreenOn(true)
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Avviata con un gruppo e nessuna chiamata in corso: avvia la chiamata.
        if (intent.getStringExtra(GRUPPO) != null &&
            ChiamateGruppo.stato == ChiamateGruppo.Stato.FERMA) {
            val g = Gruppi.gruppo(this, intent.getStringExtra(GRUPPO)!!)
            if (g == null) { finish(); return }
            // avvia returns an error message, or null on success; a message is shown and the
            // activity closes without building any UI.
            ChiamateGruppo.avvia(this, g, intent.getBooleanExtra(VIDEO, false))?.let {
                Lingua.toast(this, it, 1).show(); finish(); return
            }
        }
        // Any launch that leaves no call active ends here, including a group launch whose start
        // failed to change the state.
        if (ChiamateGruppo.stato == ChiamateGruppo.Stato.FERMA) { finish(); return }

        val radice = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#0B141A"))
        }
        titolo = TextView(this).apply {
            textSize = 22f; setTextColor(Color.WHITE)
            setTypeface(Typeface.SANS_SERIF, Typeface.BOLD); gravity = Gravity.CENTER
            setPadding(0, Stile.dp(this@ChiamataGruppoActivity, 36), 0,
                Stile.dp(this@ChiamataGruppoActivity, 4))
        }
        stato = TextView(this).apply {
            textSize = 15f; setTextColor(Color.parseColor("#8696A0"))
            gravity = Gravity.CENTER
        }
        radice.addView(titolo); radice.addView(stato)
        griglia = GridLayout(this).apply {
            columnCount = 2
            setPadding(Stile.dp(this@ChiamataGruppoActivity, 6),
                Stile.dp(this@ChiamataGruppoActivity, 12),
                Stile.dp(this@ChiamataGruppoActivity, 6), 0)
        }
        // Height 0 with weight 1 makes the grid take all the vertical space left between the
        // header and the button row.
        radice.addView(griglia, LinearLayout.LayoutParams(-1, 0, 1f))
        comandi = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            setPadding(0, Stile.dp(this@ChiamataGruppoActivity, 12), 0,
                Stile.dp(this@ChiamataGruppoActivity, 32))
        }
        radice.addView(comandi)
        setContentView(radice)

        // Cleared again in onDestroy so a finished activity is not redrawn.
        ChiamateGruppo.ascolta = { disegna() }

        if (intent.getBooleanExtra(RISPONDI, false)) rispondi()
        disegna()
        // The runnable reposts itself every 1000 ms until onDestroy removes all callbacks.
        orologio.post(object : Runnable {
            override fun run() { aggiornaTempo(); orologio.postDelayed(this, 1000) }
        })
    }

    private fun rispondi() {
        ChiamateGruppo.rispondi(this)?.let { Lingua.toast(this, it, 1).show() }
        disegna()
    }

    private fun aggiornaTempo() {
        // Only inside the call; while ringing, the status line holds the caller text set by
        // disegna.
        if (ChiamateGruppo.stato != ChiamateGruppo.Stato.DENTRO) return
        // A start time of 0 or less yields -1 and the waiting text. For example, 125 s with two
        // connected others gives "3 in chiamata · 2:05", because n counts the connected others
        // plus the local user.
        val s = if (ChiamateGruppo.dal > 0) (System.currentTimeMillis() - ChiamateGruppo.dal) / 1000
        else -1L
        stato.text = if (s < 0) "Aspetto gli altri…" else {
            val n = ChiamateGruppo.altri.values.count { it.collegato } + 1
            val mm = s / 60; val ss = s % 60
            "$n in chiamata · $mm:${"%02d".format(ss)}"
        }
    }

    /**
     * Sizing and margins are applied by metti inside disegna, not here.
     */
    private fun tasto(t: String, colore: Int, c: () -> Unit) = TextView(this).apply {
        text = t; textSize = 22f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
        background = android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.OVAL; setColor(colore)
        }
        setOnClickListener { c() }
    }

    private fun disegna() {
        if (ChiamateGruppo.stato == ChiamateGruppo.Stato.FERMA) {
            Lingua.toast(this, ChiamateGruppo.ultimaFine.ifBlank { Lingua.t("Chiamata terminata.") }, 0).show()
            finish(); return
        }
        titolo.text = ChiamateGruppo.nomeGruppo
        comandi.removeAllViews()
        val qui = this
        // Must match the number of metti calls below: 2 while ringing (reject, answer), 5 with
        // video (mic, camera, flip, speaker, hang-up), otherwise 3.
        val bottoni = when {
            ChiamateGruppo.stato == ChiamateGruppo.Stato.SQUILLA -> 2
            ChiamateGruppo.video -> 5
            else -> 3
        }
        val margine = Stile.dp(qui, 8)
        // For example, at 1080 px wide and 3 px per dp: (1080 − 72) / 5 = 201, minus 48 of margins
        // gives 153, which is below the 192 cap. Since 153 is also under 180, metti picks 18f
        // text.
        val lato = (minOf(Stile.dp(qui, 64),
            (resources.displayMetrics.widthPixels - Stile.dp(qui, 24)) / bottoni
                - margine * 2))
        fun metti(t: TextView) {
            t.textSize = if (lato < Stile.dp(qui, 60)) 18f else 22f
            comandi.addView(t, LinearLayout.LayoutParams(lato, lato).apply {
                setMargins(margine, 0, margine, 0) })
        }
        if (ChiamateGruppo.stato == ChiamateGruppo.Stato.SQUILLA) {
            stato.text = Gruppi.nomeDi(qui, ChiamateGruppo.daChi) +
                (if (ChiamateGruppo.video) " ti chiama in video" else " ti chiama")
            metti(tasto("✕", Color.parseColor("#EF4444")) {
                ChiamateGruppo.chiudi("Hai rifiutato.") })
            metti(tasto("📞", Color.parseColor("#00A884")) { rispondi() })
            // Emptying the grid also makes the next in-call pass rebuild it, because childCount no
            // longer matches the participant count.
            griglia.removeAllViews(); return
        }
        aggiornaTempo()
        metti(tasto(if (ChiamateGruppo.microfono) "🎙" else "🔇", Color.parseColor("#2A3942")) {
            ChiamateGruppo.microfono(!ChiamateGruppo.microfono) })
        if (ChiamateGruppo.video) {
            metti(tasto(if (ChiamateGruppo.camera) "📷" else "🚫", Color.parseColor("#2A3942")) {
                ChiamateGruppo.camera(!ChiamateGruppo.camera) })
            metti(tasto("🔄", Color.parseColor("#2A3942")) { ChiamateGruppo.giraCamera() })
        }
        metti(tasto(if (ChiamateGruppo.vivavoce) "🔊" else "🔈", Color.parseColor("#2A3942")) {
            ChiamateGruppo.altoparlante(!ChiamateGruppo.vivavoce) })
        metti(tasto("✕", Color.parseColor("#EF4444")) { ChiamateGruppo.chiudi() })

        // I partecipanti: io + gli altri.
        val video = ChiamateGruppo.contestoVideo
        // Sorting the remote ids keeps tile order stable between redraws, whatever the map's
        // iteration order.
        val tutti = listOf("io") + ChiamateGruppo.altri.keys.sorted()
        // Tiles are reused only when the grid already has one child per participant and the
        // label map holds exactly the current ids; any other difference rebuilds the whole
        // grid.
        val daPrima = griglia.childCount == tutti.size &&
            etichette.keys == tutti.toSet()
        if (!daPrima) {
            griglia.removeAllViews(); etichette.clear()
            // Up to two tiles are stacked in one column, more share two columns. The count changes
            // only on an empty grid: GridLayout refuses one that its tiles' columns exceed.
            griglia.columnCount = if (tutti.size <= 2) 1 else 2
            // Old renderers are released and dropped before new tiles are built, so none outlives
            // the views being removed.
            schermi.values.forEach { runCatching { it.release() } }; schermi.clear()
            runCatching { mio?.release() }; mio = null
            // Ceiling division: 3 participants in 2 columns give 2 rows. Each tile gets 62% of the
            // screen height split across rows, so 2400 px gives 744 px per tile.
            val righe = (tutti.size + griglia.columnCount - 1) / griglia.columnCount
            val altezzaRiquadro =
                ((resources.displayMetrics.heightPixels * 0.62) / righe).toInt()
            for (id in tutti) {
                val riquadro = FrameLayout(qui).apply {
                    background = android.graphics.drawable.GradientDrawable().apply {
                        cornerRadius = Stile.dp(qui, 14).toFloat()
                        setColor(Color.parseColor("#1F2C34"))
                    }
                }
                // An id missing from altri gets an empty name, so its placeholder letter is empty.
                val nome = if (id == "io") "Tu"
                else ChiamateGruppo.altri[id]?.nome ?: ""
                // Renderers are created only when the call is video and a video context exists;
                // otherwise the tile shows the name's first letter.
                if (ChiamateGruppo.video && video != null) {
                    val schermo = SurfaceViewRenderer(qui).apply {
                        init(video, null)
                        setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                        // Only the local preview is mirrored.
                        setMirror(id == "io")
                    }
                    riquadro.addView(schermo, FrameLayout.LayoutParams(-1, -1))
                    if (id == "io") mio = schermo else schermi[id] = schermo
                } else {
                    riquadro.addView(TextView(qui).apply {
                        text = (nome.take(1)).uppercase(); textSize = 40f
                        setTextColor(Color.WHITE); gravity = Gravity.CENTER
                    }, FrameLayout.LayoutParams(-1, -1))
                }
                val lab = TextView(qui).apply {
                    textSize = 13f; setTextColor(Color.WHITE)
                    setShadowLayer(4f, 0f, 1f, Color.BLACK)
                    setPadding(Stile.dp(qui, 10), 0, 0, Stile.dp(qui, 8))
                }
                etichette[id] = lab
                riquadro.addView(lab, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.START))
                griglia.addView(riquadro, GridLayout.LayoutParams().apply {
                    // Zero width plus column weight 1 makes the columns split the grid width
                    // equally.
                    width = 0; height = altezzaRiquadro
                    columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                    setMargins(Stile.dp(qui, 4), Stile.dp(qui, 4),
                        Stile.dp(qui, 4), Stile.dp(qui, 4))
                })
            }
            // Runs only after a rebuild; reused tiles keep the renderers handed over earlier.
            ChiamateGruppo.mostra(mio, schermi)
        }
        // Etichette: nome + stato del collegamento.
        for ((id, lab) in etichette) {
            // Refreshed on every pass, even when tiles are reused, so connection changes appear
            // without a rebuild.
            lab.text = if (id == "io") "Tu" else
                ChiamateGruppo.altri[id]?.let {
                    it.nome + (if (!it.collegato) " · collego…" else "")
                } ?: ""
        }
    }

    override fun onDestroy() {
        orologio.removeCallbacksAndMessages(null)
        // Renderers are detached from the call before being released below.
        ChiamateGruppo.mostra(null, emptyMap())
        if (ChiamateGruppo.ascolta != null) ChiamateGruppo.ascolta = null
        schermi.values.forEach { runCatching { it.release() } }
        runCatching { mio?.release() }
        super.onDestroy()
    }

    companion object {
        /**
         * Keys for intent extras: the group id resolved by Gruppi.gruppo, the flag to answer at
         * once, and whether a started call uses video.
         */
        const val GRUPPO = "gruppo"
        const val RISPONDI = "rispondi"
        const val VIDEO = "video"
    }
}
