// STAND-IN: an OpenAI-compatible AI provider, at the address the run types in AiActivity:
// https://127.0.0.1/ai/v1 (a path of the local host, so other stand-ins keep the bare host). It serves
// GET /models and POST /chat/completions, streamed (SSE) or plain, for the API keys it issued
// ([chiave]). Replies are computed from the request: "eco-1" answers the last user message back,
// "maiuscole-1" in capitals; "eco-piano" never streams (the app then asks again plainly). When the
// request offers tools and the last user message names one (arguments: a {...} in the message), or
// tool_choice is "required", it calls that tool; after a tool result it reports what it got.
package eu.taldevo.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object AiFinta {
    const val HOST = "127.0.0.1"
    const val INDIRIZZO = "https://$HOST/ai/v1"
    private val MODELLI = listOf("eco-1", "maiuscole-1", "eco-piano")

    private val chiavi = HashSet<String>()
    /** Every chat request received, in order: the tests read what the app sent. */
    val richieste = ArrayList<JSONObject>()

    fun avvia() = Server.sito("$HOST/ai") { r -> synchronized(this) { rispondi(r) } }

    /** A new API key, as a provider gives one to an account. */
    @Synchronized fun chiave(): String = ("sk-finta-" + UUID.randomUUID()).also { chiavi += it }

    private fun errore(codice: Int, testo: String) =
        Risposta.json(JSONObject().put("error", JSONObject().put("message", testo)), codice)

    private fun rispondi(r: Richiesta): Risposta {
        if (r.intestazione("Authorization").orEmpty().removePrefix("Bearer ") !in chiavi) return errore(401, "invalid api key")
        val p = r.percorso.removePrefix("/ai/v1")
        if (r.metodo == "GET" && p == "/models") return Risposta.json(JSONObject().put("data", JSONArray(MODELLI.map {
            JSONObject().put("id", it).put("context_length", 8000)
                .put("pricing", JSONObject().put("prompt", "0").put("completion", "0"))
        })))
        if (r.metodo != "POST" || p != "/chat/completions") return errore(404, "not found")
        val q = r.json()
        richieste += q
        val modello = q.optString("model")
        if (modello !in MODELLI) return errore(404, "model $modello not found")
        val messaggi = q.optJSONArray("messages") ?: JSONArray()
        val ultimo = messaggi.optJSONObject(messaggi.length() - 1) ?: JSONObject()
        val domanda = (0 until messaggi.length()).map { messaggi.getJSONObject(it) }
            .lastOrNull { it.optString("role") == "user" }?.let { testo(it) }.orEmpty()
        val attrezzi = q.optJSONArray("tools")?.let { a -> (0 until a.length()).map { a.getJSONObject(it).getJSONObject("function").getString("name") } }.orEmpty()
        val chiamata = if (ultimo.optString("role") == "tool") null
            else attrezzi.firstOrNull { domanda.contains(it) }
                ?: attrezzi.firstOrNull()?.takeIf { q.optString("tool_choice") == "required" }
        val parole = when {
            chiamata != null -> ""
            ultimo.optString("role") == "tool" -> "Risultato di ${ultimo.optString("name")}: ${testo(ultimo).take(300)}"
            modello == "maiuscole-1" -> domanda.uppercase()
            else -> "Hai scritto: $domanda"
        }
        val args = Regex("\\{.*\\}", RegexOption.DOT_MATCHES_ALL).find(domanda)?.value
            ?.takeIf { runCatching { JSONObject(it) }.isSuccess } ?: "{}"
        val id = "call_" + richieste.size
        val pensiero = "La domanda ha ${domanda.split(Regex("\\s+")).count { it.isNotEmpty() }} parole."
        if (!q.optBoolean("stream") || modello == "eco-piano") {
            val m = JSONObject().put("role", "assistant").put("content", if (chiamata != null) JSONObject.NULL else parole)
            if (chiamata != null) m.put("tool_calls", JSONArray().put(JSONObject().put("id", id).put("type", "function")
                .put("function", JSONObject().put("name", chiamata).put("arguments", args))))
            return Risposta.json(JSONObject().put("id", "chatcmpl-${richieste.size}").put("object", "chat.completion")
                .put("model", modello).put("choices", JSONArray().put(JSONObject().put("index", 0).put("message", m)
                    .put("finish_reason", if (chiamata != null) "tool_calls" else "stop"))))
        }
        val pezzi = ArrayList<JSONObject>()
        pezzi += JSONObject().put("role", "assistant").put("reasoning_content", pensiero)
        if (chiamata != null) {
            val meta = args.length / 2
            pezzi += JSONObject().put("tool_calls", JSONArray().put(JSONObject().put("index", 0).put("id", id).put("type", "function")
                .put("function", JSONObject().put("name", chiamata).put("arguments", args.substring(0, meta)))))
            pezzi += JSONObject().put("tool_calls", JSONArray().put(JSONObject().put("index", 0)
                .put("function", JSONObject().put("arguments", args.substring(meta)))))
        } else Regex("\\S+\\s*").findAll(parole).forEach { pezzi += JSONObject().put("content", it.value) }
        val sse = StringBuilder()
        pezzi.forEach { d -> sse.append("data: ").append(JSONObject().put("choices", JSONArray().put(JSONObject().put("index", 0).put("delta", d)))).append("\n\n") }
        sse.append("data: ").append(JSONObject().put("choices", JSONArray().put(JSONObject().put("index", 0).put("delta", JSONObject())
            .put("finish_reason", if (chiamata != null) "tool_calls" else "stop")))).append("\n\ndata: [DONE]\n\n")
        return Risposta(200, sse.toString().toByteArray(), "text/event-stream")
    }

    // The text of a message: a string, or the text parts of a list.
    private fun testo(m: JSONObject): String = when (val c = m.opt("content")) {
        is String -> c
        is JSONArray -> (0 until c.length()).mapNotNull { c.optJSONObject(it)?.optString("text") }.joinToString(" ")
        else -> ""
    }
}
