// STAND-IN: the update service at https://updates.example. `/app/versione/froway` gives the newest
// version published with [AggiornamentiFinti.pubblica] ({disponibile, codice, nome, url, sha256,
// dimensione, note}, the SHA-256 computed from the file it serves); `/app/froway-<codice>.apk` serves
// that file; `/app` is the download page.
package eu.taldevo.stubs

import org.json.JSONObject
import java.security.MessageDigest

object AggiornamentiFinti {
    const val HOST = "updates.example"

    private class Versione(val codice: Int, val nome: String, val apk: ByteArray, val note: String)

    @Volatile private var ultima: Versione? = null

    fun avvia() = Server.sito(HOST) { rispondi(it) }

    fun pubblica(codice: Int, nome: String, apk: ByteArray, note: String = "") {
        ultima = Versione(codice, nome, apk, note)
        avvia()
    }

    /** Withdraws the published version: nothing newer is on offer. */
    fun ritira() { ultima = null }

    private fun rispondi(r: Richiesta): Risposta {
        val v = ultima
        return when {
            r.percorso == "/app/versione/froway" -> Risposta.json(
                if (v == null) JSONObject().put("disponibile", false)
                else JSONObject().put("disponibile", true).put("codice", v.codice).put("nome", v.nome)
                    .put("url", "https://$HOST/app/froway-${v.codice}.apk")
                    .put("sha256", MessageDigest.getInstance("SHA-256").digest(v.apk).joinToString("") { "%02x".format(it) })
                    .put("dimensione", v.apk.size).put("note", v.note))
            v != null && r.percorso == "/app/froway-${v.codice}.apk" ->
                Risposta(200, v.apk, "application/vnd.android.package-archive")
            r.percorso == "/app" -> Risposta(200, "<h1>FroWay</h1>${v?.let { "<a href=\"/app/froway-${it.codice}.apk\">${it.nome}</a>" } ?: ""}".toByteArray(), "text/html")
            else -> Risposta.testo("non trovato", 404)
        }
    }
}
