/*
 * Builds a narrow chat panel: the person's name, a scrolling list of the last 100 messages and a
 * reply row. vista() creates the views and starts the giro runnable on the main handler. giro
 * rebuilds the list every 3 seconds and, on every fifth tick, fetches mail on a background thread.
 * Sending runs on its own thread and reloads the list when it ends and again after 300 ms. ferma
 * drops every pending callback on the handler, so the owner must call it when the panel goes away.
 */
package eu.taldevo.froway

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import eu.taldevo.accesso.Forziere
import eu.taldevo.chat.PersonaChat

/**
 * La chat stretta accanto a una pagina (in orizzontale): gli ultimi messaggi e
 * una casella per rispondere. Si rilegge ogni 3 secondi finché non si [ferma].
 * [gruppo] dice se accanto ai messaggi va il nome di chi scrive.
 */
class ChatAccanto(private val a: Activity, private val persona: Rubrica.Persona, private val gruppo: Boolean) {

    /**
     * A group becomes a Persona through Gruppi.comePersona, and gruppo is forced to true so
     * messages from others carry the author's name.
     */
    constructor(a: Activity, g: Gruppi.Gruppo) : this(a, Gruppi.comePersona(a, g), true)

    private val elenco = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
    private val scorre = ScrollView(a)
    private val orologio = Handler(Looper.getMainLooper())
    /**
     * The list drawn last; it starts null so the first ricarica always draws, and an equal list
     * skips the rebuild.
     */
    private var mostrati: List<PersonaChat.Messaggio>? = null
    /**
     * Checked as giri++ % 5 == 0 starting from 0, so mail is fetched on ticks 0, 5, 10 and so on,
     * the first one right away.
     */
    private var giri = 0

    private fun dp(n: Int) = Stile.dp(a, n)

    fun vista(): View {
        val radice = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Sfondo.FONDO)
        }
        radice.addView(TextView(a).also { Lingua.no(it) }.apply {
            text = persona.nome; textSize = 15f; maxLines = 1; setTextColor(Sfondo.TESTO)
            setBackgroundColor(ContextCompat.getColor(a, R.color.froway_sfondo))
            setPadding(dp(10), dp(8), dp(10), dp(8))
        }, LinearLayout.LayoutParams(-1, -2))
        scorre.addView(elenco, LinearLayout.LayoutParams(-1, -2))
        // Zero height with weight 1 gives the scroll area all the space between the header and the
        // reply row.
        radice.addView(scorre, LinearLayout.LayoutParams(-1, 0, 1f))
        val riga = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(dp(4), dp(4), dp(4), dp(4))
        }
        val campo = EditText(a).apply {
            hint = Lingua.t("Messaggio"); textSize = 14f; maxLines = 3
            setTextColor(Sfondo.TESTO); setHintTextColor(Sfondo.TENUE)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            background = GradientDrawable().apply { cornerRadius = dp(18).toFloat(); setColor(Sfondo.BOLLA_SUA) }
            setPadding(dp(10), dp(6), dp(10), dp(6))
        }
        riga.addView(campo, LinearLayout.LayoutParams(0, -2, 1f))
        riga.addView(Aspetto.icona(a, R.drawable.ic_invia, R.color.froway_oro) {
            val testo = campo.text.toString().trim()
            // Blank input is ignored; the trimmed text is sent and the field is emptied before the
            // network call starts.
            if (testo.isEmpty()) return@icona
            campo.setText("")
            val app = a.applicationContext
            Thread {
                // A non-null result from spedisci becomes a long toast; if spedisci throws, the
                // exception's message, or an empty string, is shown instead.
                val esito = runCatching { Posta.spedisci(app, persona, "testo", testo) }.getOrElse { it.message ?: "" }
                a.runOnUiThread {
                    esito?.let { Lingua.toast(a, it, Toast.LENGTH_LONG).show() }
                    ricarica()
                }
            }.start()
            // This second reload is posted on the main handler and does not wait for the send
            // thread.
            orologio.postDelayed({ ricarica() }, 300L)
        }, LinearLayout.LayoutParams(dp(40), dp(40)))
        radice.addView(riga, LinearLayout.LayoutParams(-1, -2))
        // Posted rather than run, so the first tick comes after vista has returned its root view.
        orologio.post(giro)
        return radice
    }

    fun ferma() {
        // Removes giro and any pending 300 ms reload; a send thread already running still reloads
        // through runOnUiThread when it finishes.
        orologio.removeCallbacksAndMessages(null)
    }

    /** Ogni 3 secondi si rilegge il filo; ogni cinque giri si ritira la posta. */
    private val giro: Runnable = object : Runnable {
        override fun run() {
            // A finishing activity ends the loop, because the runnable is not posted again.
            if (a.isFinishing) return
            ricarica()
            if (giri++ % 5 == 0) {
                val app = a.applicationContext
                Thread { runCatching { Posta.ritira(app, Forziere(app)) } }.start()
            }
            orologio.postDelayed(this, 3000L)
        }
    }

    private fun ricarica() {
        val messaggi = PersonaChat.messaggi(a, persona.id).takeLast(100)
        if (messaggi == mostrati) return
        mostrati = messaggi
        elenco.removeAllViews()
        for (m in messaggi) elenco.addView(TextView(a).apply {
            // The author prefix appears only in groups, only on others' messages, and only when
            // the author is not blank.
            val chi = if (gruppo && !m.daMe && m.autore.isNotBlank()) Gruppi.nomeDi(a, m.autore) + ": " else ""
            text = chi + Posta.anteprima(m); textSize = 13f
            setTextColor(if (m.tipo == "sistema") Sfondo.TENUE else Sfondo.TESTO)
            gravity = if (m.tipo == "sistema") Gravity.CENTER else Gravity.START
            background = GradientDrawable().apply {
                cornerRadius = dp(10).toFloat(); setColor(if (m.daMe) Sfondo.BOLLA_MIA else Sfondo.BOLLA_SUA)
            }
            setPadding(dp(8), dp(4), dp(8), dp(4))
        }, LinearLayout.LayoutParams(-2, -2).apply {
            gravity = if (m.daMe) Gravity.END else Gravity.START; setMargins(dp(6), dp(3), dp(6), dp(3))
        })
        // Posted so the scroll runs after layout, when elenco.bottom already includes the new
        // rows.
        scorre.post { scorre.scrollTo(0, elenco.bottom) }
    }
}
