// STAND-IN: the user's SoWay space (Odoo), the site that sign-in hands out as `sito`
// (https://spazio.example). It answers the JSON-RPC `tools/list` and `tools/call` that the app's
// `Spazio` posts to the site's address, for the spaces opened with [SpazioFinto.apri] (Bearer token
// plus X-User-Code). Tools kept here: the phone-number check by WhatsApp code
// (`chat_numero_*`: the SoWay bot's WhatsApp with the code goes to [SowayFinto.uscita]),
// `chat_rubrica_visibile`, and the Stripe wallet `chat_wallet_*` (the onboarding page it links to links
// the account when opened; links kept and cancelled; no payment is ever made, so a link stays unpaid).
// Other areas add their tools with [SpazioFinto.strumento].
package eu.taldevo.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap

object SpazioFinto {
    const val HOST = "spazio.example"
    const val SITO = "https://$HOST"
    const val NUMERO_BOT = "+390200000000"

    /** One space: what its tools keep. */
    class Spazio(val codice: String, val token: String) {
        var numero = ""
        var verificato = false
        var codiceAtteso: String? = null
        var visibile = true
        var stripeCollegato = false
        val link = ArrayList<JSONObject>()
    }

    private val spazi = ConcurrentHashMap<String, Spazio>()
    private val strumenti = ConcurrentHashMap<String, (Spazio, JSONObject) -> JSONObject>()
    private val caso = SecureRandom()

    fun avvia() = Server.sito(HOST) { rispondi(it) }

    /** Opens (or finds) the space of a user; returns its site address. */
    fun apri(codice: String, token: String): String {
        spazi.getOrPut(codice) { Spazio(codice, token) }
        avvia()
        return SITO
    }

    fun strumento(nome: String, fai: (Spazio, JSONObject) -> JSONObject) { strumenti[nome] = fai }

    /** Another stand-in answers a path of the site (no sign-in), e.g. the chat channel. */
    fun percorso(p: String, fai: (Richiesta) -> Risposta) { percorsi[p] = fai }
    private val percorsi = ConcurrentHashMap<String, (Richiesta) -> Risposta>()

    /** The user answers the bot's message on WhatsApp with the code. */
    fun rispondeSuWhatsApp(numero: String, testo: String) {
        spazi.values.filter { it.numero == numero }.forEach { synchronized(it) { confermaNumero(it, testo.filter(Char::isDigit)) } }
    }

    private fun confermaNumero(s: Spazio, codice: String): Boolean {
        if (s.codiceAtteso == null || s.codiceAtteso != codice) return false
        s.verificato = true; s.codiceAtteso = null
        return true
    }

    private fun rispondi(r: Richiesta): Risposta {
        percorsi[r.percorso]?.let { return it(r) }
        // Stripe's onboarding page, opened in the browser from `chat_wallet_collega`'s link.
        if (r.metodo == "GET" && r.percorso.startsWith(ISCRIZIONE)) {
            val s = spazi[r.percorso.removePrefix(ISCRIZIONE)] ?: return Risposta.testo("?", 404)
            s.stripeCollegato = true
            return Risposta.testo("Conto Stripe collegato.")
        }
        val token = r.intestazione("Authorization")?.removePrefix("Bearer ")
        val s = spazi[r.intestazione("X-User-Code") ?: ""]
        if (s == null || s.token != token) return Risposta.json(JSONObject().put("error", "unauthorized"), 401)
        val j = r.json()
        val id = j.opt("id")
        if (j.optString("jsonrpc") != "2.0" || id == null)
            return Risposta.json(errore(null, -32600, "Invalid Request"))
        val esito = when (j.optString("method")) {
            "tools/list" -> JSONObject().put("tools", JSONArray(
                (strumenti.keys + PROPRI).sorted().map { JSONObject().put("name", it).put("inputSchema", JSONObject().put("type", "object")) }))
            "tools/call" -> {
                val p = j.optJSONObject("params") ?: JSONObject()
                val nome = p.optString("name")
                val argomenti = p.optJSONObject("arguments") ?: JSONObject()
                val fai = strumenti[nome]
                val dati = synchronized(s) { if (fai != null) fai(s, argomenti) else proprio(s, nome, argomenti) }
                    ?: return Risposta.json(errore(id, -32602, "Unknown tool: $nome"))
                JSONObject().put("content", JSONArray().put(JSONObject().put("type", "text").put("text", dati.toString())))
            }
            else -> return Risposta.json(errore(id, -32601, "Method not found"))
        }
        return Risposta.json(JSONObject().put("jsonrpc", "2.0").put("id", id).put("result", esito))
    }

    private fun errore(id: Any?, codice: Int, messaggio: String) = JSONObject().put("jsonrpc", "2.0")
        .put("id", id ?: JSONObject.NULL).put("error", JSONObject().put("code", codice).put("message", messaggio))

    private val PROPRI = listOf(
        "chat_numero_stato", "chat_numero_verifica_avvia", "chat_numero_verifica_conferma", "chat_rubrica_visibile",
        "chat_wallet_stato", "chat_wallet_collega", "chat_wallet_crea", "chat_wallet_elenco", "chat_wallet_annulla",
    )

    private fun ok() = JSONObject().put("ok", true)
    private fun no(perche: String) = JSONObject().put("ok", false).put("errore", perche)

    private fun proprio(s: Spazio, nome: String, a: JSONObject): JSONObject? = when (nome) {
        "chat_numero_stato" -> JSONObject().put("verificato", s.verificato).put("numero", s.numero)
        "chat_numero_verifica_avvia" -> {
            val tel = a.optString("telefono")
            if (!tel.matches(Regex("^\\+[0-9]{8,15}$"))) no("Numero non valido.")
            else {
                val codice = "%06d".format(caso.nextInt(1_000_000))
                s.numero = tel; s.verificato = false; s.codiceAtteso = codice
                SowayFinto.uscita += SowayFinto.Messaggio("whatsapp", tel, "Il tuo codice FroWay è $codice", codice)
                ok().put("numero", tel).put("numero_bot", NUMERO_BOT)
            }
        }
        "chat_numero_verifica_conferma" ->
            if (confermaNumero(s, a.optString("codice"))) JSONObject().put("confermato", true).put("numero", s.numero)
            else JSONObject().put("confermato", false).put("errore", "Il codice non è giusto.")
        "chat_rubrica_visibile" -> {
            if (a.has("visibile")) s.visibile = a.getBoolean("visibile")
            ok().put("visibile", s.visibile)
        }
        "chat_wallet_stato" -> ok().put("pronto", s.stripeCollegato).put("puo_collegare", !s.stripeCollegato)
            .put("perche", if (s.stripeCollegato) "" else "Il conto Stripe non è ancora collegato.")
            .put("azienda", "Spazio ${s.codice}").put("commissione_percento", COMMISSIONE)
            .put("prova", true).put("minimo", MINIMO)
        "chat_wallet_collega" -> ok().put("url", SITO + ISCRIZIONE + s.codice)
        "chat_wallet_crea" -> creaLink(s, a)
        "chat_wallet_elenco" -> ok().put("link", JSONArray(s.link))
        "chat_wallet_annulla" -> {
            val l = s.link.firstOrNull { it.getInt("id") == a.optInt("id") }
            when {
                l == null -> no("Link non trovato.")
                l.getString("stato") != "attesa" -> no("Questo link non si può più annullare.")
                else -> ok().put("link", l.put("stato", "annullato"))
            }
        }
        else -> null
    }

    private const val ISCRIZIONE = "/stripe/iscrizione/"
    private const val COMMISSIONE = 1.0
    private const val MINIMO = 2.0

    private fun creaLink(s: Spazio, a: JSONObject): JSONObject {
        if (!s.stripeCollegato) return no("Il conto Stripe non è ancora collegato.")
        val importo = a.optString("importo").trim().replace(',', '.').toDoubleOrNull()
            ?: return no("Importo non valido.")
        if (importo < MINIMO) return no("L'importo minimo è 2,00 €.")
        val id = s.link.size + 1
        val stripe = Math.round((importo * 0.015 + 0.25) * 100) / 100.0
        val commissione = Math.round(importo * COMMISSIONE) / 100.0
        val ora = java.time.LocalDate.now()
        val l = JSONObject().put("id", id).put("url", "https://pay.stripe.example/${s.codice}/$id")
            .put("importo", importo).put("causale", a.optString("causale")).put("stato", "attesa")
            .put("commissione", commissione).put("stripe", stripe).put("stripe_definitivo", false)
            .put("netto", Math.round((importo - commissione - stripe) * 100) / 100.0)
            .put("creato_il", ora.toString()).put("scade_il", ora.plusDays(a.optLong("giorni", 30)).toString())
        s.link += l
        return ok().put("link", l)
    }
}
