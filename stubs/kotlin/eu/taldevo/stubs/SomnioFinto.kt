// STAND-IN: Somnio's app sign-in (https://sogni.example/api/auth/register-app and /login-app).
// It keeps the users (id, name, email, password, phone) and their sessions; a session comes back as
// the cookie `somnio_sessione` in Set-Cookie, with `{"user": {"id", "name", "email"}}` in the body.
package eu.taldevo.stubs

import eu.taldevo.accesso.Config
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object SomnioFinto {
    const val HOST = "sogni.example"

    class Utente(val id: String, val nome: String, val email: String, val password: String, val telefono: String)

    val utenti = ConcurrentHashMap<String, Utente>()
    /** Session cookie value → user. */
    val sessioni = ConcurrentHashMap<String, Utente>()

    fun avvia() = Server.sito(HOST) { r -> synchronized(this) { rispondi(r) } }

    private fun rispondi(r: Richiesta): Risposta {
        if (r.metodo != "POST") return errore(405, "Method not allowed")
        val j = r.json()
        if (j.optString("chiave_app") != Config.chiaveSomnio) return errore(403, "Unknown app")
        val email = j.optString("email").trim().lowercase()
        return when (r.percorso) {
            "/api/auth/register-app" -> when {
                email.isEmpty() -> errore(400, "Email required")
                utenti.containsKey(email) -> errore(409, "Email already registered")
                else -> sessione(Utente(UUID.randomUUID().toString(), j.optString("name"), email,
                    j.optString("password"), j.optString("phone")).also { utenti[email] = it }, 201)
            }
            "/api/auth/login-app" -> utenti[email]?.takeIf { it.password.isNotEmpty() && it.password == j.optString("password") }
                ?.let { sessione(it, 200) } ?: errore(401, "Invalid email or password")
            else -> errore(404, "Not found")
        }
    }

    private fun sessione(u: Utente, stato: Int): Risposta {
        val cookie = UUID.randomUUID().toString().replace("-", "")
        sessioni[cookie] = u
        return Risposta.json(JSONObject().put("user", JSONObject().put("id", u.id).put("name", u.nome).put("email", u.email)),
            stato, mapOf("Set-Cookie" to "somnio_sessione=$cookie; Path=/; HttpOnly; Secure"))
    }

    private fun errore(stato: Int, messaggio: String) = Risposta.json(JSONObject().put("error", messaggio), stato)
}
