// STAND-IN: the user's Euro Office / ONLYOFFICE Document Server, at the address the run types in
// DocumentiActivity: https://localhost/eurooffice. It serves a plain api.js whose DocsAPI.DocEditor
// shows the document as text and saves it; like the real server, it fetches the document and calls
// the editor's callbackUrl itself ({status: 2, url}), with the saved bytes kept at that url.
package eu.taldevo.stubs

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object EuroOfficeFinto {
    const val HOST = "localhost"
    const val INDIRIZZO = "https://$HOST/eurooffice"
    private val salvati = ArrayList<ByteArray>()

    private val API = """
        window.DocsAPI = { DocEditor: function (id, c) {
          var e = document.getElementById(id), t = document.createElement('textarea'), b = document.createElement('button');
          var chiama = function (p, j) { return fetch('$INDIRIZZO/' + p, { method: 'POST', body: JSON.stringify(j) }); };
          t.style.cssText = 'width:100%;height:85%'; b.textContent = 'Salva';
          chiama('apri', { url: c.document.url }).then(function (r) { return r.text(); }).then(function (x) { t.value = x; });
          b.onclick = function () { chiama('salva', { callbackUrl: c.editorConfig.callbackUrl, key: c.document.key, testo: t.value }); };
          e.appendChild(t); e.appendChild(b);
        } };
    """.trimIndent()

    fun avvia() = Server.sito(HOST) { gestisci(it) }

    /** What the editor does on "Salva": keeps the bytes and calls the callback; returns its reply. */
    fun salva(callbackUrl: String, key: String, byte: ByteArray): JSONObject {
        val n = synchronized(salvati) { salvati += byte; salvati.size - 1 }
        val c = URL(callbackUrl).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write(JSONObject().put("status", 2).put("key", key).put("url", "$INDIRIZZO/salvati/$n").toString().toByteArray()) }
        return JSONObject(c.inputStream.use { String(it.readBytes()) })
    }

    private fun gestisci(r: Richiesta): Risposta {
        val p = r.percorso.removePrefix("/eurooffice/")
        return when {
            p == "web-apps/apps/api/documents/api.js" -> Risposta(200, API.toByteArray(), "application/javascript")
            p == "apri" -> Risposta(200, URL(r.json().getString("url")).readBytes(), "text/plain")
            p == "salva" -> r.json().let { Risposta.json(salva(it.getString("callbackUrl"), it.optString("key"), it.optString("testo").toByteArray())) }
            p.startsWith("salvati/") -> synchronized(salvati) { salvati.getOrNull(p.removePrefix("salvati/").toInt()) }
                ?.let { Risposta(200, it, "application/octet-stream") } ?: Risposta.testo("non c'e'", 404)
            else -> Risposta.testo("Euro Office (finto)", if (p.isEmpty() || p == "/eurooffice") 200 else 404)
        }
    }
}
