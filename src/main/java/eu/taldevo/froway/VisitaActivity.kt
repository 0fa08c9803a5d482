/*
 * Shows a doorbell chat as a screen built entirely in code, for the chat id passed in the intent.
 * While the activity is resumed, giro reads new messages on a background thread every 3 seconds
 * and appends them as bubbles on the UI thread. invia sends a reply off the main thread and reads
 * again once it is sent. ultimo records the last message shown, aperta gates polling between
 * onResume and onPause, and generazione lets only the newest polling chain reschedule itself.
 */
package eu.taldevo.froway

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import eu.taldevo.accesso.Forziere

/**
 * Una conversazione col campanello: dall'altro lato c'è chi ha suonato,
 * che scrive dal browser.
 *
 * Questa chat NON è cifrata da capo a fondo come quelle fra persone.
 */
class VisitaActivity : Activity() {

    /**
     * Intent extra keys: CHAT carries the chat id as an Int, NOME the name shown in the title bar.
     */
    companion object {
        const val CHAT = "chat"
        const val NOME = "nome"
    }

    private lateinit var forziere: Forziere
    private lateinit var elenco: LinearLayout
    private lateinit var scorri: ScrollView
    private lateinit var campo: EditText
    private lateinit var sotto: TextView
    /**
     * Zero means the extra was missing, and onCreate finishes at once.
     */
    private var chatId = 0
    /**
     * Id of the last bubble added; leggi passes it to Campanelli.messaggi and skips anything not
     * above it.
     */
    private var ultimo = 0
    /**
     * Makes the data the visitor left go onto the note only once, however many reads return it.
     */
    private var raccoltiMostrati = false
    /**
     * True only between onResume and onPause; giro and its rescheduling both check it.
     */
    private var aperta = false
    /**
     * Runs the 3-second reschedule on the main thread; onPause clears every callback posted to it.
     */
    private val orologio = Handler(Looper.getMainLooper())
    // Solo il giro più recente si ripete: uno vecchio ancora in lettura si ferma.
    private var generazione = 0

    private fun colore(id: Int) = ContextCompat.getColor(this, id)

    override fun onCreate(stato: Bundle?) {
        super.onCreate(stato)
        forziere = Forziere(this)
        chatId = intent.getIntExtra(CHAT, 0)
        if (chatId == 0) {
            finish()
            return
        }
        // ADJUST_RESIZE shrinks the layout when the keyboard opens, so the input row stays visible
        // above it.
        @Suppress("DEPRECATION")
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        costruisci()
    }

    override fun onResume() {
        super.onResume()
        aperta = true
        Campanelli.inVista = chatId
        // Aprirla toglie l'avviso di questa chat.
        Campanelli.togliAvviso(this, chatId)
        // Each resume starts a new polling chain; the increment inside giro cuts off any chain
        // still running.
        giro()
    }

    override fun onPause() {
        super.onPause()
        aperta = false
        // Resets only if the value is still this chat, so a value set by another screen in the
        // meantime is kept.
        if (Campanelli.inVista == chatId) Campanelli.inVista = 0
        // Stops a pending giro; a read already in flight still finishes, but its callback sees
        // aperta false and does not reschedule.
        orologio.removeCallbacksAndMessages(null)
    }

    private fun costruisci() {
        val qui = this
        val radice = LinearLayout(qui).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF0B141A.toInt())
            fitsSystemWindows = true
        }

        radice.addView(
            Aspetto.barra(qui, "🔔 ${intent.getStringExtra(NOME).orEmpty()}") { finish() },
            LinearLayout.LayoutParams(-1, -2)
        )

        // Kept as a field because leggi later puts the visitor's data in front of this note text.
        sotto = Stile.nota(
            qui,
            "Chi ha suonato scrive dal browser: questa chat non è cifrata da capo a fondo " +
                "come quelle fra persone."
        ).apply {
            textSize = 12f
            setBackgroundColor(colore(R.color.froway_card))
            setPadding(Stile.dp(qui, 16), 0, Stile.dp(qui, 16), Stile.dp(qui, 10))
        }
        radice.addView(sotto, LinearLayout.LayoutParams(-1, -2))

        elenco = LinearLayout(qui).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Stile.dp(qui, 12), Stile.dp(qui, 12), Stile.dp(qui, 12), Stile.dp(qui, 12))
        }
        scorri = ScrollView(qui).apply {
            isFillViewport = true
            addView(elenco, LinearLayout.LayoutParams(-1, -2))
        }
        // Zero height with weight 1 makes the message list fill the space between the note and the
        // input row.
        radice.addView(scorri, LinearLayout.LayoutParams(-1, 0, 1f))

        val piede = LinearLayout(qui).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.BOTTOM
            setPadding(Stile.dp(qui, 8), Stile.dp(qui, 6), Stile.dp(qui, 8), Stile.dp(qui, 8))
        }
        campo = EditText(qui).apply {
            hint = "Rispondi a chi ha suonato"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE
            maxLines = 5
            textSize = 17f
            setTextColor(0xFFE9EDEF.toInt())
            setHintTextColor(0xFF8696A0.toInt())
            background = GradientDrawable().apply {
                cornerRadius = Stile.dp(qui, 24).toFloat()
                setColor(colore(R.color.froway_card))
                setStroke(Stile.dp(qui, 1), colore(R.color.froway_bordo))
            }
            setPadding(
                Stile.dp(qui, 16), Stile.dp(qui, 12), Stile.dp(qui, 16), Stile.dp(qui, 12)
            )
        }
        piede.addView(
            campo, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = Stile.dp(qui, 6) }
        )
        val manda = Aspetto.icona(qui, R.drawable.ic_invia, R.color.froway_su_oro) { invia() }
        manda.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(colore(R.color.froway_oro))
        }
        manda.setPadding(
            Stile.dp(qui, 12), Stile.dp(qui, 12), Stile.dp(qui, 12), Stile.dp(qui, 12)
        )
        piede.addView(manda, LinearLayout.LayoutParams(Stile.dp(qui, 48), Stile.dp(qui, 48)))
        radice.addView(piede, LinearLayout.LayoutParams(-1, -2))

        setContentView(radice)
    }

    private fun bolla(m: Campanelli.Messaggio): View {
        val qui = this
        // The sender string decides the look: "titolare" gets green with a gold border, "ai" gets
        // a label, and "ospite" is aligned left.
        val miei = m.da == "titolare"
        val bolla = LinearLayout(qui).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                cornerRadius = Stile.dp(qui, 14).toFloat()
                setColor(if (miei) 0xFF005C4B.toInt() else 0xFF202C33.toInt())
                setStroke(Stile.dp(qui, 1), if (miei) 0x66F6A823 else 0x33FFFFFF)
            }
            setPadding(
                Stile.dp(qui, 11), Stile.dp(qui, 8), Stile.dp(qui, 11), Stile.dp(qui, 6)
            )
        }
        // I messaggi del campanello portano un'etichetta.
        if (m.da == "ai") {
            bolla.addView(TextView(qui).apply {
                text = "Il campanello"
                textSize = 12f
                setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
                setTextColor(colore(R.color.froway_oro))
            })
        }
        bolla.addView(TextView(qui).apply {
            text = m.testo
            textSize = 16f
            setTextColor(0xFFE9EDEF.toInt())
        })
        bolla.addView(TextView(qui).apply {
            text = Campanelli.ora(m.quando)
            textSize = 11f
            gravity = Gravity.END
            setTextColor(0xFF8696A0.toInt())
        })
        // L'ospite a sinistra, tutti gli altri a destra.
        val ospite = m.da == "ospite"
        return LinearLayout(qui).apply {
            // The 48dp padding on the side opposite the alignment stops a bubble from spanning the
            // full width.
            gravity = if (ospite) Gravity.START else Gravity.END
            val margineAltro = Stile.dp(qui, 48)
            setPadding(
                if (!ospite) margineAltro else 0, 0, if (!ospite) 0 else margineAltro,
                Stile.dp(qui, 4)
            )
            addView(bolla, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, -2))
        }
    }

    private fun invia() {
        val testo = campo.text.toString().trim()
        if (testo.isEmpty()) return
        // The field is cleared before the network call; if sending fails, the trimmed text is put
        // back.
        campo.setText("")
        Thread {
            // Any exception counts as not sent.
            val mandato = runCatching { Campanelli.rispondi(forziere, chatId, testo) }.getOrElse { false }
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                if (!mandato) {
                    campo.setText(testo)
                    Lingua.toast(this, "Non inviato: riprova.", 1).show()
                } else {
                    // Reading right away shows the reply without waiting for the next poll.
                    leggi()
                }
            }
        }.start()
    }

    /**
     * If the read fails, it acts as an empty result with no visit data, so nothing is shown, but
     * poi still runs.
     */
    private fun leggi(poi: (() -> Unit)? = null) {
        Thread {
            val (visita, nuovi) = runCatching { Campanelli.messaggi(forziere, chatId, ultimo, true) }
                .getOrElse { null to emptyList() }
            runOnUiThread {
                if (!isFinishing) {
                    // Drops ids at or below ultimo. For example, with ultimo 7 and ids 6, 8, 9
                    // returned, only 8 and 9 are added, and ultimo ends at 9.
                    for (m in nuovi.filter { it.id > ultimo }) {
                        elenco.addView(bolla(m))
                        ultimo = m.id
                    }
                    // Posting defers the scroll until the new bubbles have been laid out.
                    if (nuovi.isNotEmpty()) scorri.post { scorri.fullScroll(View.FOCUS_DOWN) }

                    if (visita != null && !visita.aperta) {
                        campo.hint = "La conversazione è chiusa"
                    }
                    // Quello che il visitatore ci ha lasciato, in chiaro, sopra la nota.
                    if (visita != null && visita.raccolti.isNotEmpty() && !raccoltiMostrati) {
                        raccoltiMostrati = true
                        sotto.text = "${visita.raccoltiInChiaro()}\n${sotto.text}"
                    }
                }
                // Runs even when finishing or when the read failed, so giro always gets to decide
                // whether to continue.
                poi?.invoke()
            }
        }.start()
    }

    private fun giro() {
        if (!aperta) return
        // Suppose the screen pauses and resumes quickly. An old read still holds mio 1 while
        // generazione is now 2, so its callback stops and only one chain keeps polling.
        val mio = ++generazione
        leggi {
            if (aperta && !isFinishing && mio == generazione) orologio.postDelayed({ giro() }, 3000)
        }
    }
}
