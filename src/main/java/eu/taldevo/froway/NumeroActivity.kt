/*
 * Proves the user owns a phone number through a code sent over WhatsApp, across three screens:
 * number entry (disegnaNumero), code entry (disegnaCodice) and confirmation (fatto). Each server
 * call runs through chiama on a background thread, then hops back to the UI thread, where
 * isFinishing and the flags decide whether the reply is still wanted. While inAttesa is set and
 * the activity is in the foreground, guarda polls the status every 3 seconds, so a code answered
 * directly in WhatsApp also completes the flow. alLavoro keeps a second tap from starting an
 * overlapping request.
 */
package eu.taldevo.froway

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import eu.taldevo.accesso.Forziere
import eu.taldevo.froway.Stile.bottoneContorno
import eu.taldevo.froway.Stile.bottoneOro
import eu.taldevo.froway.Stile.campo
import eu.taldevo.froway.Stile.dp
import eu.taldevo.froway.Stile.margineSotto
import eu.taldevo.froway.Stile.nota
import eu.taldevo.froway.Stile.sottotitolo

import org.json.JSONObject

/** NumeroActivity — Il numero telefonico di FroWay.
 *
 *  Chi ti ha in rubrica ti trova col numero, quindi va provato che è tuo:
 *  lo si verifica con un codice su WhatsApp dal numero di SoWay. */
class NumeroActivity : Activity() {

    /**
     * Created in onCreate and passed to every Spazio call and to the address-book refresh, so
     * chiama must not run before onCreate.
     */
    private lateinit var forziere: Forziere
    /**
     * Main-thread handler holding the single pending status check; onPause and fatto clear it.
     */
    private val orologio = Handler(Looper.getMainLooper())
    private var aperta = false                 // la schermata è in primo piano
    /**
     * True while a verify or confirm request is in flight; the button handlers return early while
     * it holds, and the reply resets it on the UI thread.
     */
    private var alLavoro = false
    private var inAttesa = false               // il codice è partito, si aspetta

    override fun onCreate(stato: Bundle?) {
        super.onCreate(stato)
        forziere = Forziere(this)
        // La maschera si dipinge SUBITO col numero del telefono, prima ancora di
        // sapere se è già verificato.
        disegnaNumero(Rubrica.mioNumero(this), "")
        Thread {
            // If the status call fails, the phone's own number stays on screen.
            val st = chiama("chat_numero_stato", JSONObject()) ?: return@Thread
            runOnUiThread {
                // Once a code has been requested, a late status reply must not replace the code
                // screen.
                if (isFinishing || inAttesa) return@runOnUiThread
                if (st.optBoolean("verificato")) fatto(st.optString("numero"))
                else disegnaNumero(st.optString("numero"), "")
            }
        }.start()
    }

    override fun onResume() {
        super.onResume(); aperta = true
        // Restarts the polling that onPause stopped, for example on return from WhatsApp.
        if (inAttesa) guarda()
    }
    override fun onPause() { super.onPause(); aperta = false; orologio.removeCallbacksAndMessages(null) }

    /**
     * Any failure, of the call or of parsing its reply as JSON, becomes null, which callers treat
     * as the space being unreachable.
     */
    private fun chiama(strumento: String, argomenti: JSONObject) =
        runCatching { JSONObject(Spazio.chiama(forziere, strumento, argomenti)) }.getOrNull()

    private fun avvisa(t: String) { Lingua.toast(this, t, Toast.LENGTH_LONG).show() }

    /**
     * Every screen is built into a fresh padded vertical container added to the page from pagina,
     * so each redraw starts from scratch.
     */
    private fun scatola(): LinearLayout {
        val padre = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(this@NumeroActivity, 16), dp(this@NumeroActivity, 16),
                dp(this@NumeroActivity, 16), dp(this@NumeroActivity, 24))
        }
        pagina("Il tuo numero").addView(padre)
        return padre
    }

    private fun errore(dentro: LinearLayout, testo: String) {
        // Blank messages add nothing, which is how screens drawn without an error skip the red
        // line.
        if (testo.isBlank()) return
        dentro.addView(nota(this, testo).apply {
            setTextColor(ContextCompat.getColor(context, R.color.froway_errore))
        }, margineSotto(this, 12))
    }

    // ── 1. Il numero, e la sua conferma ──────────────────────────────────────

    private fun disegnaNumero(numero: String, guasto: String) {
        // Leaving the code screen makes any pending poll stop at its next check.
        inAttesa = false
        val c = this; val dentro = scatola()
        dentro.addView(nota(c,
            "In FroWay ci si trova dal numero di telefono, quindi va provato che è " +
            "tuo. Ti mandiamo un codice su WhatsApp dal numero di SoWay: lo può leggere solo chi ha " +
            "quel telefono in mano."), margineSotto(c, 14))

        val campo = campo(c, "Il tuo numero (es. +393331234567)",
            android.text.InputType.TYPE_CLASS_PHONE).apply { setText(numero) }
        dentro.addView(campo, margineSotto(c, 12))
        errore(dentro, guasto)
        dentro.addView(bottoneOro(c, "Mandami il codice su WhatsApp") {
            // Spaces, dashes, parentheses and dots are stripped, so "+39 333 123-4567" becomes
            // "+393331234567" before validation.
            val fatto = campo.text.toString().trim().replace(Regex("[\\s\\-().]"), "")
            // Requires a leading plus and 8 to 15 digits; "3331234567" with no prefix is rejected
            // here, and no request is sent.
            if (!fatto.matches(Regex("^\\+[0-9]{8,15}$"))) {
                avvisa("Scrivi il numero col prefisso, es. +393331234567."); return@bottoneOro
            }
            if (alLavoro) return@bottoneOro; alLavoro = true
            Thread {
                val r = chiama("chat_numero_verifica_avvia", JSONObject().put("telefono", fatto))
                runOnUiThread {
                    alLavoro = false; if (isFinishing) return@runOnUiThread
                    when {
                        // Every failure redraws the entry screen, keeping the cleaned number and
                        // showing the reason in red.
                        r == null -> disegnaNumero(fatto, "Non riesco a raggiungere il tuo spazio.")
                        !r.optBoolean("ok") -> disegnaNumero(fatto,
                            r.optString("errore").ifBlank { "Non riuscito." })
                        else -> disegnaCodice(r.optString("numero"),
                            r.optString("numero_bot"), "")
                    }
                }
            }.start()
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    // ── 2. Il codice ─────────────────────────────────────────────────────────

    private fun disegnaCodice(numero: String, bot: String, guasto: String) {
        // Set before guarda runs at the end, since the poll stops as soon as inAttesa is false.
        inAttesa = true
        val c = this; val dentro = scatola()
        dentro.addView(sottotitolo(c, "Controlla WhatsApp"), margineSotto(c, 6))
        // The bot number is shown with exactly one plus, whether or not the server includes it.
        dentro.addView(nota(c,
            "Ti abbiamo mandato un codice su WhatsApp al $numero" +
            (if (bot.isBlank()) "" else ", dal numero di SoWay (+${bot.trimStart('+')})") +
            ". Rispondi a quel messaggio con il codice, oppure scrivilo qui. " +
            "Finché non lo confermi, l'assistente di quel numero non ti risponde " +
            "ad altro: aspetta il codice."), margineSotto(c, 14))

        val codice = campo(c, "Il codice a sei cifre", android.text.InputType.TYPE_CLASS_NUMBER)
        dentro.addView(codice, margineSotto(c, 12))
        errore(dentro, guasto)
        dentro.addView(bottoneOro(c, "Conferma") {
            // Non-digits are dropped first, so "123 456" counts as six digits.
            val cifre = codice.text.toString().filter { it.isDigit() }
            if (cifre.length != 6) { avvisa("Il codice ha sei cifre."); return@bottoneOro }
            if (alLavoro) return@bottoneOro; alLavoro = true
            Thread {
                val r = chiama("chat_numero_verifica_conferma", JSONObject().put("codice", cifre))
                runOnUiThread {
                    alLavoro = false; if (isFinishing) return@runOnUiThread
                    when {
                        r == null -> disegnaCodice(numero, bot,
                            "Non riesco a raggiungere il tuo spazio.")
                        // Falls back to the number already shown if the reply carries none.
                        r.optBoolean("confermato") -> fatto(r.optString("numero").ifBlank { numero })
                        else -> disegnaCodice(numero, bot,
                            r.optString("errore").ifBlank { "Non riuscito." })
                    }
                }
            }.start()
        }.apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(c, 10) }
        })
        dentro.addView(bottoneContorno(c, "Cambia numero o chiedi un altro codice") {
            // Going back also ends polling, because disegnaNumero clears inAttesa.
            disegnaNumero(numero, "")
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT))
        guarda()
    }

    /** Ogni 3 secondi controlla se nel frattempo il numero è stato verificato
     *  (il codice può arrivare anche rispondendo su WhatsApp). Va avanti finché aspetta. */
    private fun guarda() {
        // Only one check is ever pending: any earlier one is cancelled before a new one is
        // scheduled.
        orologio.removeCallbacksAndMessages(null)
        orologio.postDelayed({
            // Checked when the delay fires, because the screen may have paused, moved on or closed
            // during the 3-second wait.
            if (!aperta || !inAttesa || isFinishing) return@postDelayed
            Thread {
                val st = chiama("chat_numero_stato", JSONObject())
                runOnUiThread {
                    // A failed status call (null) just schedules another try instead of showing an
                    // error.
                    if (isFinishing || !inAttesa) return@runOnUiThread
                    if (st != null && st.optBoolean("verificato")) fatto(st.optString("numero"))
                    else guarda()
                }
            }.start()
        }, 3000)
    }

    private fun fatto(numero: String) {
        // Clearing inAttesa and the handler stops polling on the success screen.
        inAttesa = false; orologio.removeCallbacksAndMessages(null)
        val c = this; val dentro = scatola()
        dentro.addView(sottotitolo(c, "Numero confermato"), margineSotto(c, 6))
        dentro.addView(TextView(c).apply {
            text = numero; textSize = 20f
            setTextColor(ContextCompat.getColor(c, R.color.froway_oro))
        }, margineSotto(c, 10))
        dentro.addView(nota(c,
            "È tuo, ed è con questo che ti trova chi ti ha in rubrica."),
            margineSotto(c, 16))
        dentro.addView(bottoneOro(c, "Va bene") { finish() },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))
        // Ora che il numero è verificato si aggiorna la rubrica, in sottofondo.
        val app = applicationContext
        // The refresh runs off the UI thread, and runCatching discards any exception it throws.
        Thread { runCatching { Rubrica.aggiorna(app, forziere) } }.start()
    }
}
