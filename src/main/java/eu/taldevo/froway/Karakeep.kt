/*
 * Keeps the connection to a Karakeep server in a private SharedPreferences file and talks to its
 * REST API. collega, scollega and the flag setters write the settings; attivo requires both an
 * address and a key. Every network call goes through chiama, which joins the saved address with an
 * API path, sends the key as a Bearer token and turns error statuses into exceptions. salva posts
 * bookmarks, cerca maps search results to MyWay.Post, prova reads the current user, and dalCloud
 * fetches credentials through Spazio.chiama and saves them with collega. These calls block the
 * calling thread.
 */
package eu.taldevo.froway

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import eu.taldevo.accesso.Forziere
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Karakeep: i segnalibri personali.
 *
 * Da qui entrano due cose:
 *
 *  - i **preferiti**: i link salvati finiscono anche in Karakeep;
 *  - la **ricerca**: i segnalibri diventano risultati del Cerca.
 *
 * L'accesso passa dalla chiave API, mandata come Bearer a ogni chiamata.
 */
object Karakeep {

    private const val PREF = "froway_karakeep"
    // L'istanza predefinita, usata quando il servizio non indica un indirizzo.
    const val CLOUD = "https://karakeep.cloud.example"

    private fun preferences(ctx: Context) =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun indirizzo(ctx: Context): String =
        preferences(ctx).getString("url", "") ?: ""

    private fun chiave(ctx: Context): String =
        preferences(ctx).getString("chiave", "") ?: ""

    fun email(ctx: Context): String = preferences(ctx).getString("email", "") ?: ""
    fun password(ctx: Context): String = preferences(ctx).getString("password", "") ?: ""

    /**
     * Email and password are not needed for the connection to count as active.
     */
    fun attivo(ctx: Context): Boolean =
        indirizzo(ctx).isNotBlank() && chiave(ctx).isNotBlank()

    /** L'utente ha rifiutato il collegamento. */
    fun rifiutato(ctx: Context): Boolean = preferences(ctx).getBoolean("no", false)
    /**
     * collega resets this flag to false.
     */
    fun rifiuta(ctx: Context, si: Boolean) =
        preferences(ctx).edit().putBoolean("no", si).apply()

    /** Nel Cerca sì o no: di serie sì. */
    fun nelCerca(ctx: Context): Boolean = preferences(ctx).getBoolean("cerca", true)
    fun scegliNelCerca(ctx: Context, si: Boolean) =
        preferences(ctx).edit().putBoolean("cerca", si).apply()

    fun collega(ctx: Context, url: String, chiave: String, email: String = "", password: String = "") {
        preferences(ctx).edit()
            .putString("url", url.trim().trimEnd('/'))
            .putString("chiave", chiave.trim())
            .putString("email", email).putString("password", password)
            .putBoolean("no", false)
            .apply()
    }

    /** Dimentica indirizzo, chiave e credenziali. */
    fun scollega(ctx: Context) {
        // The "no" and "cerca" flags are kept, so those choices survive a disconnect.
        preferences(ctx).edit().remove("url").remove("chiave")
            .remove("email").remove("password").apply()
    }

    private fun chiama(ctx: Context, metodo: String, percorso: String,
                       corpo: JSONObject? = null): JSONObject {
        // attivo is not checked here; with no saved address the URL is a bare path and URL
        // construction throws.
        val connessione = (URL(indirizzo(ctx) + percorso).openConnection() as HttpURLConnection).apply {
            requestMethod = metodo
            connectTimeout = 10000
            readTimeout = 20000
            setRequestProperty("Authorization", "Bearer ${chiave(ctx)}")
            setRequestProperty("Accept", "application/json")
            if (corpo != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
        }
        try {
            // The JSON body is written as UTF-8 before the response code is read.
            corpo?.let { json -> connessione.outputStream.use { it.write(json.toString().toByteArray()) } }
            val risposta = connessione.responseCode
            // Statuses from 400 up are read from errorStream, which can be null; that gives empty
            // text.
            val testo = (if (risposta < 400) connessione.inputStream else connessione.errorStream)
                ?.use { it.reader().readText() }.orEmpty()
            // 401 and 403 get their own message before the generic check; error throws
            // IllegalStateException.
            if (risposta == 401 || risposta == 403)
                error("la chiave di Karakeep non vale più: ricollegalo dalle impostazioni di Discover")
            if (risposta >= 400) error("Karakeep ha risposto $risposta")
            // An empty body gives an empty object; text that is not JSON throws JSONException.
            return if (testo.isBlank()) JSONObject() else JSONObject(testo)
        } finally {
            connessione.disconnect()
        }
    }

    /** Collegato davvero: chi è, o un errore. */
    fun prova(ctx: Context): String {
        val utente = chiama(ctx, "GET", "/api/v1/users/me")
        // Falls back to the email when the name is blank; the result is empty if both are.
        return utente.optString("name").ifBlank { utente.optString("email") }
    }

    /** Salva un segnalibro: i preferiti fatti in FroWay finiscono anche lì. */
    fun salva(ctx: Context, link: String, titolo: String = "") {
        // Does nothing when not connected or when the link does not start with "http", which also
        // admits "https".
        if (!attivo(ctx) || !link.startsWith("http")) return
        // The title is sent only when not blank and is cut to 250 characters.
        chiama(ctx, "POST", "/api/v1/bookmarks", JSONObject()
            .put("type", "link").put("url", link)
            .apply { if (titolo.isNotBlank()) put("title", titolo.take(250)) })
    }

    /** Cerca tra i segnalibri: diventano risultati del Cerca. */
    fun cerca(ctx: Context, q: String): List<MyWay.Post> {
        if (!attivo(ctx)) return emptyList()
        val risposta = chiama(ctx, "GET",
            "/api/v1/bookmarks/search?q=${URLEncoder.encode(q, "UTF-8")}&limit=20")
        val lista = risposta.optJSONArray("bookmarks") ?: return emptyList()
        return buildList {
            for (i in 0 until lista.length()) {
                val riga = lista.optJSONObject(i) ?: continue
                val contenuto = riga.optJSONObject("content") ?: JSONObject()
                val url = contenuto.optString("url")
                if (url.isBlank()) continue
                val dominio = Uri.parse(url).host.orEmpty().removePrefix("www.")
                // The bookmark title falls back to the content title, the description falls back
                // to the summary, and only https image URLs are kept.
                add(MyWay.Post(
                    "Karakeep · $dominio",
                    "web:karakeep",
                    "preferito",
                    riga.optString("title").ifBlank { contenuto.optString("title") },
                    contenuto.optString("description").ifBlank { riga.optString("summary") },
                    contenuto.optString("imageUrl").let { if (it.startsWith("https://")) it else "" },
                    "",
                    url,
                    0L,
                    ""))
            }
        }
    }

    /** Chiede al servizio dell'account le credenziali di Karakeep e, se attivo, si collega. */
    fun dalCloud(ctx: Context): String? {
        val stato = runCatching {
            // Any failure, from the call or from parsing, returns null.
            JSONObject(Spazio.chiama(Forziere(ctx), "chat_karakeep", JSONObject()))
        }.getOrNull() ?: return null
        val esito = stato.optString("stato")
        // Only an "attivo" status with a non-blank key saves credentials; a blank url falls back
        // to CLOUD.
        if (esito == "attivo" && stato.optString("chiave").isNotBlank()) {
            collega(ctx, stato.optString("url").ifBlank { CLOUD },
                stato.optString("chiave"), stato.optString("email"), stato.optString("password"))
            return "attivo"
        }
        // Any other status string is returned as given, and a blank one becomes null.
        return esito.ifBlank { null }
    }
}
