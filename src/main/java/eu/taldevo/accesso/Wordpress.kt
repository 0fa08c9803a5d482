package eu.taldevo.accesso

import org.json.JSONObject

/** Il Portale Agenzia (WordPress, plugin wp-gpt). */
object Wordpress {

    /** Accede con l'ID token di Google e salva token e codice; true se WordPress ha dato un token. */
    fun accediConGoogle(f: Forziere, idToken: String): Boolean {
        val r = Rete.postJson(
            "https://agenzia.example/webagency/wp-json/wp-gpt/v1/manage-external-registration",
            JSONObject().put("action", "accedi_google").put("chiave_app", Config.chiaveWp).put("id_token", idToken))
        return r.ok && salva(f, r.json())
    }

    /** Tiene token, codice e utente che WordPress ha dato; true se c'e' il token. */
    internal fun salva(f: Forziere, dentro: JSONObject): Boolean {
        f.wpToken = dentro.optString("token", "")
        f.wpCodice = dentro.optString("codice", "")
        f.wpUserId = dentro.optInt("user_id", 0)
        // il codice WP vale un giorno
        f.wpCodiceScadeA = System.currentTimeMillis() + 86_400_000L
        return !f.wpToken.isNullOrEmpty()
    }
}
