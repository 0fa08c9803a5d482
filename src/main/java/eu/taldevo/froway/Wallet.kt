package eu.taldevo.froway

import eu.taldevo.accesso.Forziere
import org.json.JSONObject

/**
 * Il portafoglio di Froway: far pagare un cliente con carta direttamente dall'app.
 *
 * Ogni azione (collega l'azienda a Stripe, crea un link di pagamento, mostra
 * l'elenco, annulla) è una chiamata chat_wallet_<azione> inoltrata tramite Spazio:
 * la logica vive sul server, l'app legge solo le risposte.
 */
object Wallet {

    /** Stato del conto: pronto = può già ricevere pagamenti. */
    class Conto(
        val pronto: Boolean,
        val puoCollegare: Boolean,
        val perche: String,
        val azienda: String,
        val percentuale: Double,
        val prova: Boolean,
        val minimo: Double = 2.0,
        val stripeUe: String = "circa 1,5% + 0,25 € con una carta europea"
    )

    /** Una richiesta di pagamento. */
    class Link(
        val id: Int,
        val url: String,
        val importo: Double,
        val causale: String,
        val stato: String,
        val commissione: Double,
        val netto: Double,
        val creatoIl: String,
        val scadeIl: String,
        val stripe: Double = 0.0,            // quota di Stripe
        val stripeDefinitivo: Boolean = false // se la quota di Stripe è definitiva
    )

    private fun chiama(forziere: Forziere, azione: String, argomenti: JSONObject = JSONObject()): JSONObject {
        val o = JSONObject(Spazio.chiama(forziere, "chat_wallet_$azione", argomenti))
        /**
         * A reply without "ok" counts as a failure. Any failure throws, with the server's "errore"
         * text or a generic message when that is blank.
         */
        if (!o.optBoolean("ok", false)) {
            throw RuntimeException(o.optString("errore").ifBlank { "Non riuscito." })
        }
        return o
    }

    fun conto(forziere: Forziere): Conto {
        val o = chiama(forziere, "stato")
        // When the server leaves them out, the commission is 1.0 percent and the minimum 2.0. A
        // blank Stripe fee text gets the same wording as the class default.
        return Conto(
            o.optBoolean("pronto"), o.optBoolean("puo_collegare"), o.optString("perche"),
            o.optString("azienda"), o.optDouble("commissione_percento", 1.0),
            o.optBoolean("prova"), o.optDouble("minimo", 2.0),
            o.optString("stripe_ue").ifBlank { "circa 1,5% + 0,25 € con una carta europea" }
        )
    }

    /** Il collegamento all'iscrizione a Stripe, da aprire nel browser. */
    fun collega(forziere: Forziere): String = chiama(forziere, "collega").getString("url")

    /**
     * Missing fields fall back to org.json defaults: "" for text, 0 for id, NaN for amounts and
     * false for flags.
     */
    private fun link(j: JSONObject) = Link(
        j.optInt("id"), j.optString("url"), j.optDouble("importo"), j.optString("causale"),
        j.optString("stato"), j.optDouble("commissione"), j.optDouble("netto"),
        j.optString("creato_il"), j.optString("scade_il"),
        j.optDouble("stripe"), j.optBoolean("stripe_definitivo"))

    /** Crea una richiesta di pagamento e restituisce il link da mandare al cliente. */
    fun crea(forziere: Forziere, importo: String, causale: String, giorni: Int?): Link {
        // The amount is sent as the text given, not parsed here.
        val a = JSONObject().put("importo", importo).put("causale", causale)
        // With no day count, the "giorni" key is left out entirely instead of being sent as null.
        giorni?.let { a.put("giorni", it) }
        // Throws if an "ok" reply lacks the "link" object.
        return link(chiama(forziere, "crea", a).getJSONObject("link"))
    }

    /** Tutti i link dell'azienda. */
    fun elenco(forziere: Forziere): List<Link> {
        // A reply without the "link" array yields an empty list, not an error.
        val a = chiama(forziere, "elenco").optJSONArray("link") ?: return emptyList()
        return (0 until a.length()).map { link(a.getJSONObject(it)) }
    }

    fun annulla(forziere: Forziere, id: Int): Link {
        return link(chiama(forziere, "annulla", JSONObject().put("id", id)).getJSONObject("link"))
    }

    /** Importo in euro formattato all'italiana. */
    fun euro(v: Double): String = String.format("%.2f €", v).replace('.', ',')

    /** Lo stato in italiano, per il badge. */
    fun nomeStato(stato: String): String = when (stato) {
        "pagato" -> "Pagato"
        "annullato" -> "Annullato"
        "scaduto" -> "Scaduto"
        else -> "Da pagare"
    }

    /** Messaggio pronto da mandare al cliente: importo + causale + link. */
    fun messaggio(l: Link): String =
        "💳 Richiesta di pagamento: " + euro(l.importo) +
        "\n" + l.causale +
        "\nPaga qui con carta: " + l.url
}
