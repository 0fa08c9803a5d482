package eu.taldevo.froway

import android.content.Context
import java.math.BigDecimal
import java.math.RoundingMode

// ════════════════════════════════════════════════════════════════════
// PAYPAL.ME — fra amici e familiari: il proprio nome paypal.me e, per
// ogni richiesta, un link con l'importo. Niente passa da FroWay.
// ════════════════════════════════════════════════════════════════════

object PayPal {

    private const val PACCHETTO = "com.paypal.android.p2pmobile"
    private const val PREF = "froway_paypal"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun installata(ctx: Context): Boolean = runCatching {
        ctx.packageManager.getPackageInfo(PACCHETTO, 0)
    }.isSuccess

    /** Il nome paypal.me salvato, vuoto se non c'è. */
    fun nome(ctx: Context): String = prefs(ctx).getString("nome", "") ?: ""

    fun salva(ctx: Context, nome: String) {
        prefs(ctx).edit().putString("nome", nome).apply()
    }

    fun scollega(ctx: Context) {
        prefs(ctx).edit().clear().apply()
    }

    /** Il nome da "mario", "@mario" o un link paypal.me/mario/…; null se non lo è. */
    fun pulisci(testo: String): String? {
        val nome = testo.trim().removePrefix("@")
            .replace(Regex("^(https?://)?(www\\.)?paypal\\.me/", RegexOption.IGNORE_CASE), "")
            .substringBefore('/').substringBefore('?')
        return nome.takeIf { it.matches(Regex("^[A-Za-z0-9]{1,20}$")) }
    }

    /** Il link con l'importo in euro: paypal.me/mario/12.5EUR. */
    fun link(nome: String, importo: BigDecimal): String =
        "https://paypal.me/$nome/" +
            importo.setScale(2, RoundingMode.DOWN).stripTrailingZeros().toPlainString() + "EUR"

    // Il messaggio da incollare in chat, con il link in chiaro.
    fun messaggio(importo: BigDecimal, causale: String, link: String): String =
        "💶 Richiesta di pagamento: ${Wallet.euro(importo.toDouble())}" +
                (if (causale.isBlank()) "" else "\n$causale") +
                "\nPaga con PayPal: $link"
}
