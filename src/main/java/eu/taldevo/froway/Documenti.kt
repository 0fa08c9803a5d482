package eu.taldevo.froway

import android.content.Context

import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

/**
 * Il server Euro Office dell'utente: indirizzo e segreto (JWT) si scelgono in
 * DocumentiActivity; qui il tipo di documento e la firma della configurazione.
 */
object Documenti {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("froway_documenti", Context.MODE_PRIVATE)

    /** L'indirizzo del server, senza la barra finale. */
    fun server(ctx: Context): String = prefs(ctx).getString("server", "").orEmpty().trim().trimEnd('/')

    /** Il segreto JWT del server; vuoto se il server non firma. */
    fun token(ctx: Context): String = prefs(ctx).getString("token", "").orEmpty()

    fun imposta(ctx: Context, server: String, token: String) {
        prefs(ctx).edit().putString("server", server.trim()).putString("token", token.trim()).apply()
    }

    /** Il documentType dell'editor per un'estensione. */
    fun tipo(estensione: String): String = when (estensione) {
        "pdf" -> "pdf"
        "xls", "xlsx", "xlsm", "ods", "csv" -> "cell"
        "ppt", "pptx", "odp" -> "slide"
        else -> "word"
    }

    /** La configurazione firmata come JWT (HS256). */
    fun firma(config: JSONObject, segreto: String): String {
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val testa = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val corpo = b64.encodeToString(config.toString().toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(segreto.toByteArray(), "HmacSHA256")) }
        return "$testa.$corpo." + b64.encodeToString(mac.doFinal("$testa.$corpo".toByteArray()))
    }
}
