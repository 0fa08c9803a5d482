// STAND-IN: the SoWay-space tools of the feed and site screens, added to [SpazioFinto]:
// `chat_karakeep` (the Karakeep cloud plan: {compra} opens a checkout that no payment ever
// completes, so the plan stays unpaid and the state "nessuno") and `chat_mio_accesso` (a one-time
// link into a /mio page of the space; the page itself takes the link once).
package eu.taldevo.stubs

import org.json.JSONObject
import java.util.UUID

object SpazioFeedFinto {
    private val cassa = HashMap<String, String>()    // checkout aperto -> codice dello spazio
    private val accessi = HashMap<String, String>()  // gettone d'accesso -> percorso

    fun avvia() {
        SpazioFinto.strumento("chat_karakeep") { s, a ->
            if (!a.optBoolean("compra")) JSONObject().put("stato", "nessuno")
            else synchronized(this) {
                val c = UUID.randomUUID().toString()
                cassa[c] = s.codice
                SpazioFinto.percorso("/karakeep/cassa/$c") { Risposta.testo("Pagamento non completato.", 402) }
                JSONObject().put("compra_url", "${SpazioFinto.SITO}/karakeep/cassa/$c")
            }
        }
        SpazioFinto.strumento("chat_mio_accesso") { _, a ->
            val percorso = a.optString("percorso")
            if (!percorso.matches(Regex("^/mio(/[A-Za-z0-9_-]{1,40}){0,3}$")))
                JSONObject().put("ok", false).put("errore", "Pagina dello spazio sconosciuta.")
            else synchronized(this) {
                val g = UUID.randomUUID().toString().replace("-", "")
                accessi[g] = percorso
                SpazioFinto.percorso(percorso) { r ->
                    // The link works once: the space sets its session and forgets it.
                    val usato = synchronized(this) { accessi.remove(r.query["accesso"].orEmpty()) }
                    if (usato == r.percorso) Risposta.testo("Il tuo spazio: $percorso")
                    else Risposta.testo("accesso scaduto", 403)
                }
                JSONObject().put("ok", true).put("url", "${SpazioFinto.SITO}$percorso?accesso=$g")
            }
        }
    }

    /** How many checkouts were opened for a space (none is ever paid). */
    @Synchronized fun casseAperte(codice: String) = cassa.values.count { it == codice }
}
