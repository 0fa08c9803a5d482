// STAND-IN: the "Portale Agenzia", WordPress with the wp-gpt plugin
// (https://agenzia.example/webagency/wp-json/wp-gpt/v1/manage-external-registration). It keeps the users
// (id, email, password, name, number), their tokens and their daily codes, and answers the actions
// `registra`, `accedi`, `accedi_google` (ID token checked with [GoogleFinto.chi]) and `rinnova`
// (token in Authorization) the way `Accesso` and `Wordpress` read them; errors in WordPress's
// `{"code", "message", "data": {"status"}}` shape.
package eu.taldevo.stubs

import eu.taldevo.accesso.Config
import org.json.JSONObject
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

object AgenziaFinta {
    const val HOST = "agenzia.example"
    const val PERCORSO = "/webagency/wp-json/wp-gpt/v1/manage-external-registration"

    class Utente(val id: Int, val email: String, val password: String, val nome: String, val telefono: String) {
        var codice = ""
    }

    val utenti = ConcurrentHashMap<String, Utente>()
    private val token = ConcurrentHashMap<String, Utente>()
    private val caso = SecureRandom()

    fun avvia() = Server.sito(HOST) { r -> synchronized(this) { rispondi(r) } }

    private fun rispondi(r: Richiesta): Risposta {
        if (r.metodo != "POST" || r.percorso != PERCORSO) return no(404, "rest_no_route", "Nessuna rotta.")
        val j = r.json()
        val azione = j.optString("action")
        if (azione == "rinnova") {
            val u = token[r.intestazione("Authorization") ?: ""] ?: return no(401, "token_non_valido", "Token non valido.")
            u.codice = nuovo(8)
            return Risposta.json(JSONObject().put("codice", u.codice))
        }
        if (j.optString("chiave_app") != Config.chiaveWp) return no(403, "chiave_app", "App non riconosciuta.")
        val email = j.optString("email").trim().lowercase()
        return when (azione) {
            "registra" -> when {
                email.isEmpty() -> no(400, "email", "Manca l'email.")
                utenti.containsKey(email) -> no(409, "esiste", "Esiste già un utente con questa email.")
                // Without a password, only an email that Google already checked.
                j.optString("password").isEmpty() && j.optString("email_verificata") != "1" -> no(400, "password", "Manca la password.")
                else -> entra(Utente(utenti.size + 1, email, j.optString("password"), j.optString("nome"),
                    j.optString("telefono")).also { utenti[email] = it })
            }
            "accedi" -> utenti[email]?.takeIf { it.password.isNotEmpty() && it.password == j.optString("password") }
                ?.let { entra(it) } ?: no(401, "credenziali", "Email o password non corretti.")
            "accedi_google" -> {
                val chi = GoogleFinto.chi(j.optString("id_token")) ?: return no(401, "google", "ID token non valido.")
                utenti[chi.first.lowercase()]?.let { entra(it) } ?: no(404, "utente", "Nessun utente con questa email.")
            }
            else -> no(400, "azione", "Azione sconosciuta.")
        }
    }

    /** A new session: token and daily code. */
    private fun entra(u: Utente): Risposta {
        val t = nuovo(32)
        token[t] = u
        u.codice = nuovo(8)
        return Risposta.json(JSONObject().put("token", t).put("codice", u.codice).put("user_id", u.id))
    }

    private fun no(stato: Int, codice: String, messaggio: String) = Risposta.json(JSONObject().put("code", codice)
        .put("message", messaggio).put("data", JSONObject().put("status", stato)), stato)

    private fun nuovo(cifre: Int) = (1..cifre).joinToString("") { "%x".format(caso.nextInt(16)) }
}
