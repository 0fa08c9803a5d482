package eu.taldevo.accesso

import android.util.Log
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * Accesso dell'app: registrazione e ingresso con email e password
 * su SoWay, WordPress e Somnio. Token e codici restituiti dai servizi
 * si salvano nel Forziere.
 */
class Accesso(private val forziere: Forziere) {

    private val TAG = "SomnioAccesso"

    /**
     * Prova l'accesso con email e password tramite SoWay.
     *
     * Se SoWay chiede una conferma (WhatsApp o email) restituisce un Esito con
     * l'attesa da portare avanti; altrimenti completa l'accesso sui servizi.
     */
    fun accediConPassword(email: String, password: String): Esito {
        val corpo = JSONObject().put("params", JSONObject()
            .put("action", "accedi")
            .put("chiave_app", Config.chiaveSoway)
            .put("email", email)
            .put("password", password)
            .put("conferma", true))
        val r = Rete.postJson("https://registrazione.example/odoo-gpt/v1/registrazione-esterna", corpo)
        if (!r.ok) return Esito(false, r.motivo())
        // SoWay may wrap its payload under "result" or send it bare. Both shapes are read the same
        // way, and this unwrap is repeated for every SoWay call.
        val dentro = r.json().optJSONObject("result") ?: r.json()
        if (dentro.has("errore")) return Esito(false, dentro.optString("messaggio", "Accesso non riuscito."))

        // Anche l'accesso può richiedere la conferma di un codice.
        val aperti = Attesa(richiesta = dentro.optString("richiesta"),
            telefono = dentro.optString("telefono"),
            numeroBot = dentro.optString("numero_bot"),
            serveTitolare = dentro.optBoolean("serve_titolare"),
            emailTitolare = dentro.optString("email_titolare"),
            email = email, nome = "", password = password, daGoogle = false,
            passo = dentro.optString("passo").ifBlank { "whatsapp" },
            emailCoperta = dentro.optString("email"),
            accedi = true)
        // A pending confirmation comes back with riuscito false and an empty message. Callers must
        // check attesa before treating this as a failure. The Attesa is built before this check
        // because completaAccesso also needs it for the email and password.
        if (dentro.optBoolean("in_attesa")) return Esito(false, "", attesa = aperti)
        return completaAccesso(dentro, aperti)
    }

    /**
     * Conferma l'email con il codice ricevuto nella posta: se confermato chiude
     * la registrazione o l'accesso, altrimenti resta in attesa.
     */
    fun confermaEmail(attesa: Attesa, codice: String): Esito {
        val dentro = chiediConferma("email_conferma", attesa, codice)
            ?: return Esito(false, "Non riesco a raggiungere SoWay: riprova.", attesa = attesa)
        return if (dentro.optBoolean("confermato")) {
            if (attesa.accedi) completaAccesso(dentro, attesa) else completa(dentro, attesa.email, attesa.nome,
                attesa.password, attesa.telefono, attesa.daGoogle, attesa.idToken)
        } else Esito(false, dentro.optString("messaggio"), attesa = ancora(dentro, attesa))
    }

    /** Chiede di rimandare il codice all'email; stringa vuota se riuscito. */
    fun rimandaEmail(attesa: Attesa): String {
        val dentro = chiediConferma("email_rimanda", attesa)
            ?: return "Non riesco a raggiungere SoWay: riprova."
        return if (dentro.has("errore")) dentro.optString("messaggio", "Non riuscito.") else ""
    }

    /**
     * Indica il numero, digitato dall'utente, a cui mandare il codice d'accesso.
     * Restituisce il passo successivo dell'attesa.
     */
    fun numeroPerAccesso(attesa: Attesa, telefono: String): Esito {
        val corpo = JSONObject().put("params", JSONObject()
            .put("action", "accedi_numero")
            .put("chiave_app", Config.chiaveSoway)
            .put("richiesta", attesa.richiesta)
            .put("telefono", telefono))
        val r = Rete.postJson("https://registrazione.example/odoo-gpt/v1/registrazione-esterna", corpo)
        if (!r.ok) return Esito(false, "Non riesco a raggiungere SoWay: riprova.", attesa = attesa)
        val dentro = r.json().optJSONObject("result") ?: r.json()
        return Esito(false, dentro.optString("messaggio"), attesa = ancora(dentro, attesa))
    }

    /**
     * Chiude un accesso confermato da SoWay: salva i dati di SoWay e poi prova
     * ad accedere anche a WordPress e Somnio con email e password.
     */
    private fun completaAccesso(dentro: JSONObject, attesa: Attesa): Esito {
        forziere.email = attesa.email
        if (forziere.nome.isNullOrBlank()) forziere.nome = attesa.email.substringBefore("@")
        forziere.sowayUserCode = dentro.optString("user_code", "")
        forziere.sowayToken = dentro.optString("api_bearer_token", "")
        forziere.sowaySito = dentro.optString("sito", "")

        // Ricolleghiamo wordpress/somnio con le stesse credenziali
        val risultato = runCatching {
            this.accedi(attesa.email, attesa.password)
        }.getOrNull()

        // fallback se mai fallisse il collegamento all'account
        if (risultato === null || !risultato.riuscito) {
            return Esito(true,
                "Bentornato. Da collegare: Portale Agenzia, Somnio.",
                mancanti = listOf("Portale Agenzia", "Somnio"))
        } else {
            return risultato
        }
    }

    private fun attesaDa(dentro: JSONObject, email: String, nome: String,
                         password: String, daGoogle: Boolean,
                         accedi: Boolean = false, idToken: String = "") = Attesa(
        richiesta = dentro.optString("richiesta"),
        telefono = dentro.optString("telefono"),
        numeroBot = dentro.optString("numero_bot"),
        serveTitolare = dentro.optBoolean("serve_titolare"),
        emailTitolare = dentro.optString("email_titolare"),
        email = email, nome = nome, password = password, daGoogle = daGoogle,
        passo = dentro.optString("passo").ifBlank { "whatsapp" },
        emailCoperta = dentro.optString("email"),
        accedi = accedi, idToken = idToken)

    /**
     * The current Attesa is kept unless the server reports in_attesa again. In that case
     * richiesta, passo and the other server fields are refreshed, while email, password, accedi
     * and idToken are carried over.
     */
    private fun ancora(dentro: JSONObject, attesa: Attesa): Attesa =
        if (dentro.optBoolean("in_attesa"))
            attesaDa(dentro, attesa.email, attesa.nome, attesa.password, attesa.daGoogle,
                attesa.accedi, attesa.idToken)
        else attesa

    /**
     * This returns null only when the request itself fails. A server-side error still comes back
     * as a JSONObject. codice defaults to "" for actions that send no code.
     */
    private fun chiediConferma(azione: String, attesa: Attesa, codice: String = ""): JSONObject? {
        val corpo = JSONObject().put("params", JSONObject()
            .put("action", azione)
            .put("chiave_app", Config.chiaveSoway)
            .put("richiesta", attesa.richiesta)
            .put("codice", codice))
        val r = Rete.postJson("https://registrazione.example/odoo-gpt/v1/registrazione-esterna", corpo)
        if (!r.ok) return null
        return r.json().optJSONObject("result") ?: r.json()
    }

    /** Invia il codice: se confermato, chiude la registrazione o l'accesso. */
    fun confermaNumero(attesa: Attesa, codice: String): Esito {
        val dentro = chiediConferma("conferma", attesa, codice)
            ?: return Esito(false, "Non riesco a raggiungere SoWay: riprova.", attesa = attesa)
        return if (dentro.optBoolean("confermato")) {
            if (attesa.accedi) completaAccesso(dentro, attesa) else completa(dentro, attesa.email, attesa.nome,
                attesa.password, attesa.telefono, attesa.daGoogle, attesa.idToken)
        } else {
            Esito(false, dentro.optString("messaggio", "Il codice non è giusto."),
                attesa = ancora(dentro, attesa))
        }
    }

    /**
     * Interroga il server: il numero è stato confermato?
     * Se sì, completa la registrazione o l'accesso; altrimenti null.
     */
    fun numeroConfermato(attesa: Attesa): Esito? {
        // null covers both an unreachable server and a number that is not yet confirmed. Callers
        // polling this cannot tell the two apart.
        val dentro = chiediConferma("stato", attesa) ?: return null
        if (!dentro.optBoolean("confermato")) return null
        return if (attesa.accedi) completaAccesso(dentro, attesa) else completa(dentro, attesa.email, attesa.nome,
            attesa.password, attesa.telefono, attesa.daGoogle, attesa.idToken)
    }

    /** Chiede di rimandare il codice WhatsApp; stringa vuota se riuscito. */
    fun rimandaCodice(attesa: Attesa): String {
        val dentro = chiediConferma("rimanda", attesa)
            ?: return "Non riesco a raggiungere SoWay: riprova."
        return if (dentro.has("errore")) dentro.optString("messaggio", "Non riuscito.") else ""
    }

    /**
     * SoWay data is written first and always. WordPress and Somnio failures only add to mancanti,
     * so the returned Esito always has riuscito true.
     */
    private fun completa(dentro: JSONObject, email: String, nome: String, password: String,
                         telefono: String, daGoogle: Boolean,
                         idToken: String? = null): Esito {
        // 1. SoWay: si salvano i dati della risposta
        forziere.email = email
        forziere.nome = nome
        forziere.sowayUserCode = dentro.optString("user_code", "")
        forziere.sowayToken = dentro.optString("api_bearer_token", "")
        forziere.sowaySito = dentro.optString("sito", "")

        val mancanti = mutableListOf<String>()

        // 2. WordPress: se la registrazione non riesce, con il token Google si tenta l'accesso diretto.
        if (!registraWordpress(email, nome, password, telefono, daGoogle)) {
            // Short-circuit: the Google login is attempted only when a non-empty idToken was
            // passed.
            val riuscita = !idToken.isNullOrEmpty() && Wordpress.accediConGoogle(forziere, idToken)
            if (!riuscita) mancanti += "Portale Agenzia"
        }

        // 3. Somnio
        if (!registraSomnio(email, nome, password, telefono)) mancanti += "Somnio"

        return Esito(true, if (mancanti.isEmpty()) "Registrazione completata su tutti i servizi."
            else "Account creato. Non ha risposto: ${mancanti.joinToString(", ")}.",
            mancanti = mancanti)
    }

    /**
     * riuscito false with a non-null attesa means a confirmation is pending, not an error.
     */
    data class Esito(
        val riuscito: Boolean,
        val messaggio: String,
        val mancanti: List<String> = emptyList(),
        /** Presente quando si attende una conferma (WhatsApp o email). */
        val attesa: Attesa? = null
    )

    /**
     * Dati di una conferma in corso, da riportare alle chiamate successive.
     */
    class Attesa(
        val richiesta: String,
        val telefono: String,
        val numeroBot: String,
        val serveTitolare: Boolean,
        val emailTitolare: String,
        internal val email: String,
        internal val nome: String,
        internal val password: String,
        internal val daGoogle: Boolean,
        val passo: String = "whatsapp",
        val emailCoperta: String = "",
        internal val accedi: Boolean = false,
        internal val idToken: String = ""
    )

    /**
     * Registra l'utente: prima su SoWay, poi, se non serve attendere una
     * conferma, su WordPress e Somnio.
     */
    fun registra(email: String, nome: String, password: String, telefono: String,
                 idTokenGoogle: String? = null, confermaWhatsapp: Boolean = false): Esito {
        /**
         * A non-empty Google token marks the account as coming from Google. WordPress then
         * receives email_verificata "1".
         */
        val daGoogle = !idTokenGoogle.isNullOrEmpty()

        // Prima SoWay, poi gli altri servizi.
        val s = registraSoway(email, nome, telefono, password, confermaWhatsapp, idTokenGoogle)
        if (!s.ok) return Esito(false, s.motivo())
        val dentro = s.json().optJSONObject("result") ?: s.json()
        if (dentro.has("errore")) return Esito(false, dentro.optString("messaggio", "Registrazione non riuscita."))
        /**
         * While waiting for confirmation, nothing is written to the Forziere and WordPress and
         * Somnio are not contacted.
         */
        if (dentro.optBoolean("in_attesa")) {
            // conferma in attesa: nessun altro servizio ancora
            return Esito(false, "",
                attesa = attesaDa(dentro, email, nome, password, daGoogle, false, idTokenGoogle ?: ""))
        }
        return completa(dentro, email, nome, password, telefono, daGoogle, idTokenGoogle)
    }

    private fun registraSoway(email: String, nome: String, telefono: String, password: String,
                              confermaWhatsapp: Boolean, idTokenGoogle: String? = null): Rete.Risposta {
        val corpo = JSONObject().put("params", JSONObject()
            .put("action", "registra")
            .put("chiave_app", Config.chiaveSoway)
            .put("email", email)
            .put("username", Config.usernameDa(email))
            .put("attivita", nome)
            .put("referente", nome)
            .put("telefono", telefono)
            .put("password", password)
            .put("conferma_whatsapp", confermaWhatsapp)
            .put("id_token", idTokenGoogle ?: ""))
        return Rete.postJson("https://registrazione.example/odoo-gpt/v1/registrazione-esterna", corpo)
    }

    /**
     * Registra l'utente su WordPress e salva token e codice; true se
     * WordPress ha restituito un token.
     */
    private fun registraWordpress(email: String, nome: String, password: String,
                                  telefono: String, daGoogle: Boolean): Boolean {
        val corpo = JSONObject()
            .put("action", "registra")
            .put("chiave_app", Config.chiaveWp)
            .put("email", email)
            .put("nome", nome)
            .put("password", password)
            .put("telefono", telefono)
            .put("email_verificata", if (daGoogle) "1" else "")
        val r = Rete.postJson(
            "https://agenzia.example/webagency/wp-json/wp-gpt/v1/manage-external-registration", corpo)
        if (!r.ok) {
            Log.w(TAG, "WordPress non ha registrato: ${r.codice} ${r.motivo()}")
            return false
        }
        // Success is judged on the stored token. optString returns "" when "token" is absent, and
        // that counts as failure even on an ok response.
        return Wordpress.salva(forziere, r.json())
    }

    /**
     * Registra l'utente su Somnio e salva cookie e id; true se Somnio ha
     * restituito un cookie.
     */
    private fun registraSomnio(email: String, nome: String, password: String, telefono: String): Boolean {
        val corpo = JSONObject()
            .put("name", nome)
            .put("email", email)
            .put("password", password)
            .put("phone", telefono)
            .put("chiave_app", Config.chiaveSomnio)
        val r = Rete.postJson("https://sogni.example/api/auth/register-app", corpo)
        if (!r.ok) {
            Log.w(TAG, "Somnio non ha registrato: ${r.codice} ${r.motivo()}")
            return false
        }
        forziere.somnioCookie = r.cookie
        // The user id is "" when the response has no "user" object. Success depends only on the
        // cookie.
        forziere.somnioUserId = r.json().optJSONObject("user")?.optString("id", "") ?: ""
        return r.cookie != null
    }

    /**
     * Accede con il token di Google tramite SoWay.
     * null → l'account non esiste su SoWay.
     */
    fun accediConGoogle(idToken: String, email: String, nome: String): Esito? {
        val corpo = JSONObject().put("params", JSONObject()
            .put("action", "accedi_google")
            .put("chiave_app", Config.chiaveSoway)
            .put("id_token", idToken))
        val r = Rete.postJson("https://registrazione.example/odoo-gpt/v1/registrazione-esterna", corpo)
        if (!r.ok) return Esito(false, r.motivo())
        val dentro = r.json().optJSONObject("result") ?: r.json()
        if (dentro.has("errore")) return Esito(false, dentro.optString("messaggio", "Accesso non riuscito."))
        // When esiste is false, the Forziere is left untouched and null tells the caller the
        // account is not on SoWay. An error or unreachable server gives a failed Esito instead.
        if (!dentro.optBoolean("esiste", false)) return null

        forziere.email = email
        forziere.nome = nome
        forziere.sowayUserCode = dentro.optString("user_code", "")
        forziere.sowayToken = dentro.optString("api_bearer_token", "")
        forziere.sowaySito = dentro.optString("sito", "")

        // WordPress: senza token salvato si tenta l'accesso con Google
        val mancanti = mutableListOf<String>()
        // WordPress is tried with Google only when no token is already saved. Somnio is not
        // contacted; a missing saved cookie just lists it.
        if (forziere.wpToken.isNullOrEmpty() && !Wordpress.accediConGoogle(forziere, idToken))
            mancanti += "Portale Agenzia"
        if (forziere.somnioCookie.isNullOrEmpty()) mancanti += "Somnio"
        return Esito(true,
            if (mancanti.isEmpty()) "Bentornato."
            else "Bentornato. Da riconnettere: ${mancanti.joinToString(", ")}.",
            mancanti = mancanti)
    }

    /**
     * Prova l'accesso con email e password su WordPress e Somnio. Basta che
     * risponda uno dei due; i servizi mancanti sono elencati nell'Esito.
     */
    @Throws(IOException::class, JSONException::class)
    fun accedi(email: String, password: String): Esito {
        // SoWay is not contacted here. It is listed as missing only from the stored token.
        val mancanti = mutableListOf<String>()

        // SoWay: manca se non c'è un token salvato
        if (forziere.sowayToken.isNullOrEmpty()) mancanti += "SoWay"

        // WordPress
        val corpo = JSONObject()
            .put("action", "accedi")
            .put("chiave_app", Config.chiaveWp)
            .put("email", email)
            .put("password", password)
        val r = Rete.postJson(
            "https://agenzia.example/webagency/wp-json/wp-gpt/v1/manage-external-registration", corpo)
        if (r.ok) {
            val dentro = r.json()
            forziere.email = email
            forziere.wpToken = dentro.optString("token", "")
            forziere.wpCodice = dentro.optString("codice", "")
            forziere.wpUserId = dentro.optInt("user_id", 0)
            forziere.wpCodiceScadeA = System.currentTimeMillis() + 86_400_000L
        } else if (r.codice == 401) {
            return Esito(false, "Email o password non corretti.")
        } else mancanti += "Portale Agenzia"

        // Somnio
        val rs = Rete.postJson("https://sogni.example/api/auth/login-app", JSONObject()
            .put("email", email).put("password", password)
            .put("chiave_app", Config.chiaveSomnio))
        // A response without a cookie counts as a Somnio failure even when the status is ok.
        if (rs.ok && rs.cookie != null) {
            forziere.somnioCookie = rs.cookie
            forziere.somnioUserId = rs.json().optJSONObject("user")?.optString("id", "") ?: ""
        } else mancanti += "Somnio"

        // Almeno un servizio deve avere una sessione
        if (("Portale Agenzia" in mancanti || forziere.wpToken.isNullOrEmpty()) &&
            ("Somnio" in mancanti || forziere.somnioCookie.isNullOrEmpty()))
            return Esito(false, "Accesso non riuscito su nessun servizio.")

        // Also set on the path where WordPress failed and Somnio succeeded, since the WordPress
        // branch is the only other place email is saved.
        forziere.email = email
        return Esito(true,
            if (mancanti.isEmpty()) "Bentornato."
            else "Entrato. Non ha risposto: ${mancanti.joinToString(", ")}.",
            mancanti = mancanti)
    }

    /** Ottiene un codice WP fresco con il token salvato. */
    fun rinnovaCodiceWp(): Boolean {
        // A null or empty token returns false without any network call.
        val tok = forziere.wpToken ?: return false
        if (tok.isEmpty()) return false
        val r = Rete.postJson(
            "https://agenzia.example/webagency/wp-json/wp-gpt/v1/manage-external-registration",
            JSONObject().put("action", "rinnova"),
            headers = mapOf("Authorization" to tok))
        if (!r.ok) { Log.w(TAG, "rinnovo codice WP non riuscito: ${r.codice}"); return false }
        val codice = r.json().optString("codice", "")
        // An ok response without a codice returns false and leaves the stored code and its expiry
        // unchanged.
        if (codice.isEmpty()) return false
        forziere.wpCodice = codice
        forziere.wpCodiceScadeA = System.currentTimeMillis() + 86_400_000L
        return true
    }

    /**
     * All saved tokens, cookies and codes are dropped locally; no service is told about the
     * logout.
     */
    fun esci() = forziere.svuota()
}
