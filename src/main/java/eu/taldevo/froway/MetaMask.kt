package eu.taldevo.froway

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

// ════════════════════════════════════════════════════════════════════
// PORTAFOGLIO METAMASK
//
// MetaMask vive sullo smartphone; FroWay vive in chat. Il ponte è il
// "deep link" di MetaMask. Tre gesti bastano a tutto:
//   1. apri  → il sito apre MetaMask e torna con l'indirizzo;
//   2. leggi → FroWay interroga le reti pubbliche (senza chiavi, senza
//      backend) per saldi POL/ETH + USDC;
//   3. chiedi → FroWay prepara un link che apre MetaMask già compilato
//      (importo, rete, destinatario).
// Mai chiavi segrete: l'indirizzo è pubblico, niente si firma.
// ════════════════════════════════════════════════════════════════════

object MetaMask {

    const val PACCHETTO = "io.metamask"
    private const val PREF = "froway_metamask"
    private const val SITO = "casa-web.example"

    class Rete(
        val nome: String, val chainId: Int,
        val rpc: String, val moneta: String, val usdc: String)

    // Reti supportate, con il contratto USDC di ciascuna; Polygon per prima.
    val RETI = listOf(
        Rete("Polygon", 137, "https://polygon-bor-rpc.publicnode.com", "POL",
            "0x3c499c542cEF5E3811e1192ce70d8cC03d5c3359"),
        Rete("Base", 8453, "https://base-rpc.publicnode.com", "ETH",
            "0x833589fCD6eDb6E08f4c7C32D4f71b54bdA02913"),
        Rete("Ethereum", 1, "https://ethereum-rpc.publicnode.com", "ETH",
            "0xA0b86991c6218b36c1d19D4a2e9Eb0cE3606eB48"))

    class Saldo(val rete: Rete, val moneta: BigDecimal?, val usdc: BigDecimal?)

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    // ---- installazione ------------------------------------------------

    fun installata(ctx: Context): Boolean = runCatching {
        ctx.packageManager.getPackageInfo(PACCHETTO, 0)
    }.isSuccess

    // Apre lo store; se manca l'app dello store, la pagina web di Google Play.
    fun installa(a: Activity, pacchetto: String = PACCHETTO) {
        runCatching {
            // Without a store app the market: link throws, and the web page is opened instead.
            a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pacchetto")))
        }.onFailure {
            a.startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$pacchetto")))
        }
    }

    // ---- indirizzo (pubblico) -----------------------------------------

    fun indirizzo(ctx: Context): String = prefs(ctx).getString("indirizzo", "") ?: ""

    /**
     * Trimmed before matching, as salva trims before storing.
     */
    fun valido(a: String): Boolean =
        a.trim().matches(Regex("^0x[0-9a-fA-F]{40}$"))

    fun salva(ctx: Context, indirizzo: String) {
        // Removing "n" makes the same return link fail a second time, because the stored nonce
        // becomes empty.
        prefs(ctx).edit().putString("indirizzo", indirizzo.trim()).remove("n").apply()
    }

    fun scollega(ctx: Context) {
        // Clearing drops the address and any pending nonce together.
        prefs(ctx).edit().clear().apply()
    }

    /**
     * A 42-character address keeps "0x" plus four characters and the last four; 12 or fewer stay
     * whole.
     */
    fun corto(a: String): String =
        if (a.length > 12) "${a.take(6)}…${a.takeLast(4)}" else a

    // ---- collegamento: apri MetaMask ----------------------------------

    // Apre MetaMask sulla pagina wallet del sito, con un nonce casuale
    // da ritrovare al ritorno.
    fun collega(a: Activity) {
        val b = ByteArray(12).also { SecureRandom().nextBytes(it) }
        // Each byte, negative ones included, becomes two hex digits, so the nonce is always 24
        // characters.
        val n = b.joinToString("") { "%02x".format(it) }
        prefs(a).edit().putString("n", n)
            .putLong("n_il", System.currentTimeMillis()).apply()
        // With setPackage and MetaMask not installed, startActivity throws
        // ActivityNotFoundException.
        a.startActivity(Intent(Intent.ACTION_VIEW,
            Uri.parse("https://metamask.app.link/dapp/$SITO/wallet/metamask?n=$n"))
            .setPackage(PACCHETTO))
    }

    // Controllo anticopia: il ritorno deve portare il nonce che noi
    // abbiamo generato, recente (meno di un'ora).
    fun ritorno(ctx: Context, dati: Uri?): Boolean {
        if (dati == null) return false
        val n = dati.getQueryParameter("n") ?: ""
        val ricordato = prefs(ctx).getString("n", "") ?: ""
        // n_il defaults to 0 when no link was ever started, so the gap is huge and the return is
        // refused; 3_600_000 ms is one hour.
        val recente = System.currentTimeMillis() - prefs(ctx).getLong("n_il", 0) < 3_600_000L
        val addr = dati.getQueryParameter("indirizzo") ?: ""
        // An empty stored nonce would equal an empty parameter, so the emptiness check on n is
        // what refuses a return nobody started.
        if (n.isEmpty() || n != ricordato || !recente || !valido(addr)) return false
        salva(ctx, addr)
        return true
    }

    // ---- lettura saldi: JSON-RPC pubblico, zero dipendenze -----------

    private fun rpc(rete: Rete, metodo: String, parametri: JSONArray): String {
        val conn = URL(rete.rpc).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use {
                it.write(JSONObject().put("jsonrpc", "2.0").put("id", 1)
                    .put("method", metodo).put("params", parametri)
                    .toString().toByteArray(Charsets.UTF_8))
            }
            val corpo = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val risposta = JSONObject(corpo)
            val esito = risposta.optString("result")
            // optString gives "" when result is missing or null, so a blank result counts as an error,
            // using the server's message or else "rpc".
            if (esito.isBlank()) throw RuntimeException(risposta.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() } ?: "rpc")
            return esito
        } finally {
            conn.disconnect()
        }
    }

    /**
     * A bare "0x" reads as zero; "0xde0b6b3a7640000" reads as 10^18.
     */
    private fun parseHex(h: String) = BigInteger(h.removePrefix("0x").ifBlank { "0" }, 16)

    fun saldi(indirizzo: String): List<Saldo> = RETI.map { rete ->
        val moneta = try {
            val h = rpc(rete, "eth_getBalance", JSONArray().put(indirizzo).put("latest"))
            // Wei to coin: 10^18 wei is 1 POL or ETH.
            BigDecimal(parseHex(h)).movePointLeft(18)
        } catch (e: Throwable) { null }
        val usdc = try {
            // Selettore ERC-20 balanceOf + indirizzo a 32 byte.
            val dati = "0x70a08231" + indirizzo.removePrefix("0x").lowercase().padStart(64, '0')
            val h = rpc(rete, "eth_call",
                JSONArray().put(JSONObject().put("to", rete.usdc).put("data", dati)).put("latest"))
            // USDC has 6 decimals: 2500000 units is 2.5.
            BigDecimal(parseHex(h)).movePointLeft(6)
        } catch (e: Throwable) { null }
        Saldo(rete, moneta, usdc)
    }

    /**
     * Truncates, never rounds up: 1.23456 with 2 digits gives "1.23", 2.50 gives "2.5", null gives
     * "—".
     */
    fun mostra(v: BigDecimal?, cifre: Int): String =
        v?.setScale(cifre, RoundingMode.DOWN)?.stripTrailingZeros()?.toPlainString() ?: "—"

    // ---- richiesta di pagamento: link che apre l'app col pagamento ---

    // Convenzione EIP-681 nella versione MetaMask: chain nell'indirizzo
    // del contratto, importo in unità USDC (6 decimali), il portafoglio
    // di chi riceve come destinatario del transfer().
    fun linkRichiesta(rete: Rete, a: String, importo: BigDecimal): String {
        // Extra decimals are dropped: 12.3456789 becomes 12345678 units, and 0.0000005 becomes 0.
        val unita = importo.movePointRight(6).setScale(0, RoundingMode.DOWN).toBigInteger()
        return "https://metamask.app.link/send/${rete.usdc}@${rete.chainId}/transfer" +
                "?address=$a&uint256=$unita"
    }

    // Il messaggio da incollare in chat, con il link in chiaro.
    fun messaggio(rete: Rete, importo: BigDecimal, causale: String, link: String): String =
        "🦊 Richiesta di pagamento: ${importo.toPlainString()} USDC su ${rete.nome}" +
                (if (causale.isBlank()) "" else "\n$causale") +
                "\nPaga con MetaMask: $link"
}
