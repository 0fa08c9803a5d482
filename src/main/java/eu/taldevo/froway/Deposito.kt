package eu.taldevo.froway

import android.content.Context

import eu.taldevo.accesso.Forziere
import eu.taldevo.chat.ChiaviDispositivo

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONArray
import org.json.JSONObject

/**
 * Il deposito: la cassetta comune dove i telefoni si lasciano lettere chiuse e file,
 * più chiavi, canali, campanelli, siti, stanze, diagnosi, debug e documenti.
 * Tutte le chiamate sono bloccanti: vanno fatte da un thread di fondo.
 */
object Deposito {
    private const val BASE = "https://deposito.example"
    private const val PREF = "froway_deposito"

    // Il gettone di ogni telefono registrato, e il telefono dell'ultimo pronto.
    private val gettoni = ConcurrentHashMap<String, String>()
    private val rifiutati = ConcurrentHashMap.newKeySet<String>()
    @Volatile private var attuale = ""
    private val caso = SecureRandom()

    /** Dove sta un file caricato, con la chiave per aprirlo: viaggia dentro le lettere. */
    class Dove(val id: Int, val chiave: String) {
        fun json(): JSONObject = JSONObject().put("id", id).put("k", chiave)

        companion object {
            fun da(j: JSONObject): Dove = Dove(j.getInt("id"), j.getString("k"))
        }
    }

    fun configurato(): Boolean = BASE.isNotBlank()

    /** Sveglia il server, se dormiva. */
    fun sveglio(ctx: Context) {
        runCatching { leggi(apri("salute", null), "salute") }
    }

    /** Registra il telefono (una volta) e apre la sessione. */
    fun pronto(ctx: Context): Boolean = runCatching {
        val id = ChiaviDispositivo.id(ctx)
        val p = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val g = p.getString("gettone", null)
        if (p.getString("registrato", null) == id && g != null && g !in rifiutati) {
            gettoni[id] = g; attuale = id
            return@runCatching true
        }
        val f = Forziere(ctx)
        val r = chiama("registra", JSONObject().put("dispositivo", id)
            .put("chiave", ChiaviDispositivo.pubblica().orEmpty())
            .put("email", f.email.orEmpty()).put("nome", f.nome.orEmpty()), null)
        val nuovo = r.getString("gettone")
        p.edit().putString("registrato", id).putString("gettone", nuovo).apply()
        gettoni[id] = nuovo; attuale = id
        true
    }.getOrDefault(false)

    /** La versione più vecchia che il deposito accetta ancora; 0 se non si sa. */
    fun versioneMinima(): Int = runCatching { chiama("versione", JSONObject(), null).optInt("minima") }.getOrDefault(0)

    // ---- Lettere ----

    fun lettere(deviceId: String): JSONArray =
        chiama("lettere", JSONObject().put("dispositivo", deviceId), gettone(deviceId)).optJSONArray("lettere") ?: JSONArray()

    fun conferma(deviceId: String, voci: List<Pair<Int, String>>) {
        if (voci.isEmpty()) return
        val a = JSONArray()
        voci.forEach { (id, segreto) -> a.put(JSONObject().put("id", id).put("segreto", segreto)) }
        chiama("conferma", JSONObject().put("dispositivo", deviceId).put("voci", a), gettone(deviceId))
    }

    fun nuovoSegreto(): String = ByteArray(16).also { caso.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    /** Posa una lettera chiusa per il telefono a; torna il suo id (0: non posata). */
    fun posaLettera(
        da: String, a: String, busta: String, segreto: String,
        segnale: Boolean = false, sveglia: Boolean = true, fileId: Int? = null, minuti: Int = 7 * 24 * 60,
    ): Int = chiama("posa", JSONObject().put("da", da).put("a", a).put("busta", busta).put("segreto", segreto)
        .put("segnale", segnale).put("sveglia", sveglia).put("file", fileId ?: 0).put("minuti", minuti), gettone(da)).optInt("id")

    /** Quali di questi telefoni ritirano dal deposito. */
    fun quiRitirano(ctx: Context, dispositivi: List<String>): Collection<String> {
        if (dispositivi.isEmpty()) return emptySet()
        val a = chiama("ritirano", JSONObject().put("dispositivi", JSONArray(dispositivi)),
            gettone(ChiaviDispositivo.id(ctx))).optJSONArray("ritirano") ?: JSONArray()
        return (0 until a.length()).map { a.getString(it) }.toSet()
    }

    /** Per ogni id (come stringa): {consegnata, scaduta}. */
    fun stato(deviceId: String, ids: List<Int>): JSONObject =
        chiama("stato", JSONObject().put("dispositivo", deviceId).put("ids", JSONArray(ids)), gettone(deviceId))
            .optJSONObject("stato") ?: JSONObject()

    /** L'ultima volta che uno di questi telefoni e' passato a ritirare, sul mio orologio. */
    fun tornatoIl(dispositivi: List<String>): Long {
        val r = chiama("tornato", JSONObject().put("dispositivi", JSONArray(dispositivi)))
        val t = r.optLong("tornato")
        return if (t > 0) t + System.currentTimeMillis() - r.optLong("adesso", System.currentTimeMillis()) else 0L
    }

    // ---- File: partono chiusi con una chiave nuova, che sta nel Dove ----

    fun carica(file: File, deviceId: String): Dove {
        val chiave = ByteArray(32).also { caso.nextBytes(it) }
        val iv = ByteArray(12).also { caso.nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(chiave, "AES"), GCMParameterSpec(128, iv))
        val r = JSONObject(String(manda("file?dispositivo=${enc(deviceId)}", iv + c.doFinal(file.readBytes()), gettone(deviceId))))
        return Dove(r.getInt("id"), Base64.getEncoder().encodeToString(chiave))
    }

    fun scarica(dove: Dove, file: File) {
        val b = prendi("file/${dove.id}")
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(Base64.getDecoder().decode(dove.chiave), "AES"),
            GCMParameterSpec(128, b, 0, 12))
        file.writeBytes(c.doFinal(b, 12, b.size - 12))
    }

    // ---- Chiavi, canali, campanelli, siti, stanze ----

    fun sigilli(azione: String, corpo: JSONObject): JSONObject = chiama("sigilli/$azione", corpo)

    fun canale(azione: String, corpo: JSONObject): JSONObject = chiama("canale/$azione", corpo)

    fun campanello(azione: String, argomenti: JSONObject): JSONObject = chiama("campanello/$azione", argomenti)

    fun sito(azione: String, corpo: JSONObject = JSONObject()): JSONObject = chiama("sito/$azione", corpo)

    /** Il filo (WebSocket) del sito sul telefono, con le sue testate. */
    fun filoSito(): Pair<String, Map<String, String>> =
        BASE.replaceFirst("https://", "wss://") + "/sito/filo" to mapOf("Authorization" to "Bearer ${gettone()}")

    fun cipolle(): JSONObject = chiama("cipolle", JSONObject())

    // ---- Diagnosi e debug ----

    fun diagnosi(deviceId: String, versione: String, righe: JSONArray) {
        chiama("diagnosi", JSONObject().put("dispositivo", deviceId).put("versione", versione).put("righe", righe), gettone(deviceId))
    }

    /** La richiesta di debug aperta per questo telefono ({id, nota}), o null. */
    fun debugRichiesta(deviceId: String): JSONObject? =
        chiama("debug/richiesta", JSONObject().put("dispositivo", deviceId), gettone(deviceId)).optJSONObject("richiesta")

    fun debugRisposta(deviceId: String, id: Int, invia: Boolean, stato: JSONObject, righe: JSONArray, versione: String?) {
        chiama("debug/risposta", JSONObject().put("dispositivo", deviceId).put("id", id).put("invia", invia)
            .put("stato", stato).put("righe", righe).put("versione", versione.orEmpty()), gettone(deviceId))
    }

    // ---- Documenti per Euro Office ----

    /** Carica un documento: torna {id, file, salva} (l'indirizzo da aprire e quello per salvare). */
    fun documentoCarica(nome: String, byte: ByteArray, server: String): JSONObject =
        JSONObject(String(manda("documenti?nome=${enc(nome)}&server=${enc(server)}", byte, gettone())))

    fun documentoVersione(id: String): Int =
        JSONObject(String(prendi("documenti/${enc(id)}/versione"))).optInt("versione")

    fun documentoPrendi(id: String): ByteArray = prendi("documenti/${enc(id)}/file")

    // ---- Rete ----

    private fun gettone(deviceId: String = attuale): String =
        gettoni[deviceId] ?: gettoni[attuale] ?: throw IllegalStateException("deposito: telefono non registrato")

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    private fun apri(percorso: String, gettone: String?): HttpURLConnection =
        (URL("$BASE/$percorso").openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 30000
            if (gettone != null) setRequestProperty("Authorization", "Bearer $gettone")
        }

    private fun prendi(percorso: String): ByteArray = gettone().let { leggi(apri(percorso, it), percorso, it) }

    private fun manda(percorso: String, byte: ByteArray, gettone: String?, tipo: String = "application/octet-stream"): ByteArray {
        val c = apri(percorso, gettone)
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", tipo)
        c.outputStream.use { it.write(byte) }
        return leggi(c, percorso.substringBefore('?'), gettone)
    }

    private fun chiama(percorso: String, corpo: JSONObject, gettone: String? = gettone()): JSONObject =
        JSONObject(String(manda(percorso, corpo.toString().toByteArray(), gettone, "application/json")))

    private fun leggi(c: HttpURLConnection, cosa: String, gettone: String? = null): ByteArray {
        val stato: Int
        val b: ByteArray
        try {
            stato = c.responseCode
            b = (if (stato in 200..299) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
        } finally {
            c.disconnect()
        }
        // Gettone non piu' valido: il prossimo pronto registra di nuovo.
        if (stato == 401 && gettone != null) rifiutati += gettone
        if (stato !in 200..299) {
            val motivo = runCatching { JSONObject(String(b)).optString("errore") }.getOrNull().orEmpty()
            throw RuntimeException(motivo.ifBlank { "deposito $cosa: HTTP $stato" })
        }
        return b
    }
}
