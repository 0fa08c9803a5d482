// STAND-IN: SoWay's registration service (https://registrazione.example/odoo-gpt/v1/registrazione-esterna),
// the JSON-RPC endpoint that `eu.taldevo.accesso.Accesso` posts `{"params": {"action": …}}` to. It keeps
// the accounts (email, password, name, number, user code, token, space) and the open requests with their
// 6-digit codes. Codes leave through [SowayFinto.uscita], the mail and WhatsApp the real server would
// send: a test reads one with [SowayFinto.codice] and may answer the bot with [SowayFinto.rispondeSuWhatsApp].
// Google ID tokens are checked with [GoogleFinto.chi]; each new account opens its space in [SpazioFinto].
package eu.taldevo.stubs

import eu.taldevo.accesso.Config
import org.json.JSONObject
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object SowayFinto {
    const val HOST = "registrazione.example"
    const val PERCORSO = "/odoo-gpt/v1/registrazione-esterna"

    class Conto(val email: String, val password: String, val nome: String, var telefono: String,
                val userCode: String, val token: String, val sito: String)

    /** A sign-up or sign-in waiting for its codes; [passo] is "email", "numero" or "whatsapp". */
    private class Pratica(val id: String, val email: String, val nome: String, val password: String,
                          var telefono: String, val accedi: Boolean, var passo: String) {
        var codice = ""
        var titolare: Conto? = null   // the number belongs to this other account: its email gets the code
        var confermata = false
        var conto: Conto? = null
    }

    /** A message the service sent: [via] "email" or "whatsapp", [a] the address or number. */
    class Messaggio(val via: String, val a: String, val testo: String, val codice: String)

    val conti = ConcurrentHashMap<String, Conto>()
    private val pratiche = ConcurrentHashMap<String, Pratica>()
    val uscita = CopyOnWriteArrayList<Messaggio>()
    private val caso = SecureRandom()

    fun avvia() = Server.sito(HOST) { r -> synchronized(this) { rispondi(r) } }

    /** The last code sent to an email address or a number. */
    fun codice(a: String): String? = uscita.lastOrNull { it.a.equals(a, ignoreCase = true) }?.codice

    /** The user answers the bot on WhatsApp: the request waiting for that code is confirmed. */
    fun rispondeSuWhatsApp(numero: String, testo: String) = synchronized(this) {
        pratiche.values.filter { it.passo == "whatsapp" && it.titolare == null && it.telefono == numero &&
            it.codice == testo.filter(Char::isDigit) }.forEach { it.confermata = true }
    }

    private fun rispondi(r: Richiesta): Risposta {
        if (r.metodo != "POST" || r.percorso != PERCORSO) return Risposta.json(JSONObject().put("error", "not found"), 404)
        val p = r.json().optJSONObject("params") ?: JSONObject()
        val esito = if (p.optString("chiave_app") != Config.chiaveSoway) errore("App non riconosciuta.")
        else when (p.optString("action")) {
            "registra" -> registra(p)
            "accedi" -> accedi(p)
            "accedi_google" -> accediGoogle(p)
            else -> pratiche[p.optString("richiesta")]?.let { conferma(it, p) }
                ?: errore("Richiesta scaduta: ricomincia.")
        }
        return Risposta.json(JSONObject().put("jsonrpc", "2.0").put("id", JSONObject.NULL).put("result", esito))
    }

    private fun errore(messaggio: String) = JSONObject().put("errore", true).put("messaggio", messaggio)

    private fun registra(p: JSONObject): JSONObject {
        val email = p.optString("email").trim().lowercase()
        val idToken = p.optString("id_token")
        if (conti.containsKey(email)) return errore("C'è già un account con questa email: entra.")
        if (idToken.isNotEmpty() && GoogleFinto.chi(idToken)?.first?.equals(email, true) != true)
            return errore("L'accesso con Google non è valido.")
        if (idToken.isEmpty() && p.optString("password").length < 8) return errore("La password ha almeno 8 caratteri.")
        val pr = Pratica(nuovoId(), email, p.optString("referente"), p.optString("password"),
            p.optString("telefono"), accedi = false, passo = "email")
        // Google has already checked the email; the number is checked only when asked.
        if (idToken.isNotEmpty()) {
            if (!p.optBoolean("conferma_whatsapp")) return completa(pr)
            pr.passo = "whatsapp"
        }
        return manda(pr)
    }

    private fun accedi(p: JSONObject): JSONObject {
        val c = conti[p.optString("email").trim().lowercase()]
        if (c == null || c.password.isEmpty() || c.password != p.optString("password"))
            return errore("Email o password non corretti.")
        if (!p.optBoolean("conferma")) return credenziali(c)
        return manda(Pratica(nuovoId(), c.email, c.nome, c.password, c.telefono, accedi = true, passo = "email"))
    }

    private fun accediGoogle(p: JSONObject): JSONObject {
        val chi = GoogleFinto.chi(p.optString("id_token")) ?: return errore("L'accesso con Google non è valido.")
        val c = conti[chi.first.lowercase()] ?: return JSONObject().put("esiste", false)
        return credenziali(c).put("esiste", true)
    }

    /** The actions on an open request: codes, number, status, resends. */
    private fun conferma(pr: Pratica, p: JSONObject): JSONObject = when (p.optString("action")) {
        "email_conferma" -> when {
            pr.passo != "email" -> errore("L'email è già confermata.")
            pr.codice != p.optString("codice") -> JSONObject().put("confermato", false).put("messaggio", "Il codice non è giusto.")
            else -> {
                pr.passo = if (pr.telefono.isEmpty()) "numero" else "whatsapp"
                if (pr.passo == "whatsapp") manda(pr) else attesa(pr)
            }
        }
        "email_rimanda" -> if (pr.passo == "email") { manda(pr); JSONObject().put("inviato", true) }
            else errore("L'email è già confermata.")
        "accedi_numero" -> {
            val tel = p.optString("telefono")
            if (pr.passo != "numero") errore("Il numero c'è già.")
            else if (!tel.matches(Regex("^\\+[0-9]{8,15}$"))) JSONObject().put("messaggio", "Scrivi il numero col prefisso.")
            else { pr.telefono = tel; pr.passo = "whatsapp"; manda(pr) }
        }
        "conferma" -> when {
            pr.passo != "whatsapp" -> errore("Prima conferma l'email.")
            pr.confermata || pr.codice == p.optString("codice") -> { pr.confermata = true; completa(pr) }
            else -> JSONObject().put("confermato", false).put("messaggio", "Il codice non è giusto.")
        }
        "stato" -> if (pr.confermata) completa(pr) else JSONObject().put("confermato", false)
        "rimanda" -> if (pr.passo == "whatsapp" && !pr.confermata) { manda(pr); JSONObject().put("inviato", true) }
            else errore("Non c'è un codice da rimandare.")
        else -> errore("Azione sconosciuta.")
    }

    /** Sends a new code for the request's step and answers with the step to wait on. */
    private fun manda(pr: Pratica): JSONObject {
        pr.codice = "%06d".format(caso.nextInt(1_000_000))
        pratiche[pr.id] = pr
        if (pr.passo == "email") {
            uscita += Messaggio("email", pr.email, "Il tuo codice SoWay è ${pr.codice}", pr.codice)
        } else {
            pr.titolare = conti.values.firstOrNull { it.telefono == pr.telefono && it.email != pr.email }
            val t = pr.titolare
            if (t != null) uscita += Messaggio("email", t.email,
                "${pr.email} vuole usare il tuo numero ${pr.telefono}: il codice è ${pr.codice}", pr.codice)
            else uscita += Messaggio("whatsapp", pr.telefono, "Il tuo codice SoWay è ${pr.codice}", pr.codice)
        }
        return attesa(pr)
    }

    private fun attesa(pr: Pratica) = JSONObject().put("in_attesa", true).put("confermato", false)
        .put("richiesta", pr.id).put("passo", pr.passo).put("email", coperta(pr.email))
        .put("telefono", pr.telefono).put("numero_bot", SpazioFinto.NUMERO_BOT)
        .put("serve_titolare", pr.titolare != null).put("email_titolare", pr.titolare?.let { coperta(it.email) } ?: "")

    /** Confirmed: the account is made (sign-up) or opened (sign-in), once. */
    private fun completa(pr: Pratica): JSONObject {
        if (pr.conto == null && !pr.accedi && conti.containsKey(pr.email))
            return errore("C'è già un account con questa email: entra.")
        val c = pr.conto ?: (if (pr.accedi) conti.getValue(pr.email).also { if (it.telefono.isEmpty()) it.telefono = pr.telefono }
            else {
                val codice = "U%06d".format(caso.nextInt(1_000_000))
                val token = (1..32).joinToString("") { "%x".format(caso.nextInt(16)) }
                Conto(pr.email, pr.password, pr.nome, pr.telefono, codice, token, SpazioFinto.apri(codice, token))
                    .also { conti[it.email] = it }
            }).also { pr.conto = it }
        return credenziali(c).put("confermato", true)
    }

    private fun credenziali(c: Conto) = JSONObject().put("user_code", c.userCode)
        .put("api_bearer_token", c.token).put("sito", c.sito)

    private fun coperta(email: String) = email.take(2) + "***@" + email.substringAfter('@')

    private fun nuovoId() = (1..16).joinToString("") { "%x".format(caso.nextInt(16)) }
}
