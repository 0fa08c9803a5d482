// STAND-IN: the user's own Karakeep, at the address the run types in DiscoverImpostazioniActivity
// (https://127.0.0.1 unless [avvia] is given another host). The parts of its REST API that the app
// calls: GET /api/v1/users/me, POST /api/v1/bookmarks (a link), GET /api/v1/bookmarks/search.
// Accounts are made by the run ([utente], which returns the API key); each keeps its bookmarks.
package eu.taldevo.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object KarakeepFinto {
    private class Segnalibro(val id: String, val url: String, val titolo: String)
    private class Utente(val nome: String, val email: String) { val segnalibri = ArrayList<Segnalibro>() }

    private val chiavi = HashMap<String, Utente>()

    fun avvia(host: String = "127.0.0.1") = Server.sito(host) { r -> synchronized(this) { rispondi(r) } }

    /** A new account; returns its API key. */
    @Synchronized fun utente(nome: String, email: String): String =
        UUID.randomUUID().toString().also { chiavi[it] = Utente(nome, email) }

    @Synchronized fun segnalibri(chiave: String): List<String> = chiavi[chiave]?.segnalibri?.map { it.url }.orEmpty()

    private fun json(s: Segnalibro) = JSONObject().put("id", s.id).put("title", s.titolo)
        .put("content", JSONObject().put("type", "link").put("url", s.url).put("title", s.titolo)
            .put("description", "").put("imageUrl", ""))

    private fun rispondi(r: Richiesta): Risposta {
        val u = chiavi[r.intestazione("Authorization")?.removePrefix("Bearer ").orEmpty()]
            ?: return Risposta.json(JSONObject().put("code", "UNAUTHORIZED"), 401)
        return when {
            r.metodo == "GET" && r.percorso == "/api/v1/users/me" ->
                Risposta.json(JSONObject().put("name", u.nome).put("email", u.email))
            r.metodo == "POST" && r.percorso == "/api/v1/bookmarks" -> {
                val j = r.json()
                val url = j.optString("url")
                if (j.optString("type") != "link" || !url.startsWith("http")) return Risposta.json(JSONObject().put("code", "BAD_REQUEST"), 400)
                u.segnalibri.firstOrNull { it.url == url }?.let { return Risposta.json(json(it).put("alreadyExists", true)) }
                val s = Segnalibro(UUID.randomUUID().toString(), url, j.optString("title"))
                u.segnalibri += s
                Risposta.json(json(s), 201)
            }
            r.metodo == "GET" && r.percorso == "/api/v1/bookmarks/search" -> {
                val q = r.query["q"].orEmpty()
                val quanti = r.query["limit"]?.toIntOrNull() ?: 20
                Risposta.json(JSONObject().put("bookmarks", JSONArray(u.segnalibri
                    .filter { q.isNotBlank() && (it.titolo.contains(q, true) || it.url.contains(q, true)) }
                    .take(quanti).map { json(it) })))
            }
            else -> Risposta.json(JSONObject().put("code", "NOT_FOUND"), 404)
        }
    }
}
