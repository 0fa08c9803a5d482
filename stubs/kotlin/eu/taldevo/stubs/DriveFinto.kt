// STAND-IN: Google Drive v3 at https://www.googleapis.com, only its `appDataFolder` (list, resumable
// upload, download with alt=media, delete), with the files kept on disk per Google account. It
// accepts the access tokens that Google's authorization stand-in (the stubs' `Identity`) hands out
// with [DriveFinto.token] for the drive.appdata scope.
package eu.taldevo.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object DriveFinto {
    const val HOST = "www.googleapis.com"
    const val AMBITO = "https://www.googleapis.com/auth/drive.appdata"

    private class Voce(val id: String, val account: String, val nome: String, val file: File, var quando: Instant)

    private val cartella: File by lazy { Files.createTempDirectory("drive").toFile().apply { deleteOnExit() } }
    private val token = ConcurrentHashMap<String, Pair<String, List<String>>>()
    private val caricamenti = ConcurrentHashMap<String, Pair<String, String>>() // upload_id -> account, name
    private val voci = ConcurrentHashMap<String, Voce>()

    fun avvia() = Server.sito(HOST) { rispondi(it) }

    /** A new access token for [account] with the granted scopes. */
    fun token(account: String, ambiti: List<String>): String {
        avvia()
        // These tokens never expire, unlike Google access tokens.
        return ("ya29." + UUID.randomUUID()).also { token[it] = account to ambiti }
    }

    /** Names of the files of an account's appDataFolder. */
    fun file(account: String): List<String> = voci.values.filter { it.account == account }.map { it.nome }

    private fun errore(codice: Int, motivo: String) =
        Risposta.json(JSONObject().put("error", JSONObject().put("code", codice).put("message", motivo)), codice)

    private fun rispondi(r: Richiesta): Risposta {
        val chi = token[r.intestazione("Authorization")?.removePrefix("Bearer ") ?: ""]
            ?: return errore(401, "Invalid Credentials")
        if (AMBITO !in chi.second) return errore(403, "Insufficient Permission")
        val account = chi.first
        val p = r.percorso
        return when {
            r.metodo == "GET" && p == "/drive/v3/files" -> {
                if (r.query["spaces"] != "appDataFolder") return errore(403, "Insufficient Permission")
                // This ignores q, pageSize, orderBy and fields, always sorts newest first and
                // never pages; Drive honours those parameters and by default lists only kind, id,
                // name and mimeType.
                val elenco = voci.values.filter { it.account == account }.sortedByDescending { it.quando }
                Risposta.json(JSONObject().put("files", JSONArray(elenco.map {
                    JSONObject().put("id", it.id).put("name", it.nome).put("size", it.file.length().toString())
                        .put("modifiedTime", it.quando.toString())
                })))
            }
            r.metodo == "POST" && p == "/upload/drive/v3/files" && r.query["uploadType"] == "resumable" -> {
                val meta = r.json()
                if (meta.optJSONArray("parents")?.optString(0) != "appDataFolder") return errore(403, "Insufficient Permission")
                val id = UUID.randomUUID().toString()
                caricamenti[id] = account to meta.getString("name")
                Risposta(200, ByteArray(0), "application/json",
                    mapOf("Location" to "https://$HOST/upload/drive/v3/files?uploadType=resumable&upload_id=$id"))
            }
            r.metodo == "PUT" && p == "/upload/drive/v3/files" -> {
                // The whole file must come in one PUT: Content-Range is ignored and no 308 partial
                // reply is given, unlike Drive.
                val (di, nome) = caricamenti.remove(r.query["upload_id"] ?: "") ?: return errore(404, "Upload not found")
                if (di != account) return errore(403, "Forbidden")
                val id = UUID.randomUUID().toString().replace("-", "")
                val f = File(cartella, id).apply { writeBytes(r.corpo) }
                voci[id] = Voce(id, account, nome, f, Instant.now())
                Risposta.json(JSONObject().put("id", id).put("name", nome))
            }
            p.startsWith("/drive/v3/files/") -> {
                val v = voci[p.removePrefix("/drive/v3/files/")]?.takeIf { it.account == account }
                    ?: return errore(404, "File not found")
                when {
                    r.metodo == "DELETE" -> { voci.remove(v.id); v.file.delete(); Risposta(204, ByteArray(0)) }
                    // Without alt=media this gives 400, whereas Drive returns the file's metadata.
                    r.metodo == "GET" && r.query["alt"] == "media" -> Risposta(200, v.file.readBytes(), "application/octet-stream")
                    else -> errore(400, "Bad Request")
                }
            }
            else -> errore(404, "Not Found")
        }
    }
}
