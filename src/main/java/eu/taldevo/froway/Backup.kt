package eu.taldevo.froway

import android.content.Context
import android.util.Log
import eu.taldevo.chat.PersonaChat
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * Il backup: chat con i loro media, impostazioni, note e sito, in un file solo
 * cifrato con una parola, da mettere su Google Drive (ambito drive.appdata:
 * spazio nascosto, non si vede tra i file).
 *
 * IL FORMATO: l'intestazione, 16 byte di sale, poi uno zip scritto a pezzi da
 * 1 MB, ognuno cifrato con AES-GCM e preceduto dalla sua lunghezza. La chiave
 * viene solo dalla parola e dal sale, con GIRI giri.
 *
 * Le chiavi in MAI non entrano mai in un backup e non vengono mai riscritte.
 */
object Backup {
    const val AMBITO = "https://www.googleapis.com/auth/drive.appdata"
    private val INIZIO = "FROWAYBK1".toByteArray(Charsets.US_ASCII)
    private const val PEZZO = 1 shl 20
    private const val GIRI = 150_000
    private const val NOME_SU_DRIVE = "froway-backup.bin"

    /** Gli archivi che si mandano per intero. */
    private val ARCHIVI = listOf(
        "soway_persona_chat", "froway_gruppi", "froway_tempo",
        "froway_stato_chat", "froway_chiamate",
    )

    /** Le impostazioni: ognuna ha il suo file dentro il backup. */
    private val IMPOSTAZIONI = listOf(
        "froway_lingua", "froway_myway", "froway_sfondo", "froway_tastiera_parole",
    )

    /**
     * Ci sono anche i file che stanno solo sul telefono e non negli
     * archivi: le NOTE scritte e il SITO fatto.
     */
    private const val SITO = "presstatic/web"
    // Il registro del server non entra nel backup.
    private val SITO_FUORI = setOf("motore.log")
    private const val NOTE = "note"

    /**
     * Quello che non deve mai uscire dal telefono: si scarta anche se si
     * trovasse dentro un archivio, e un backup non lo riscrive mai.
     */
    private val MAI = setOf("token_mio")

    private fun backupPrefs(ctx: Context) =
        ctx.getSharedPreferences("froway_backup", Context.MODE_PRIVATE)

    /** Quando è stato fatto l'ultimo backup su Drive (0 = mai). */
    fun ultimoIl(ctx: Context) = backupPrefs(ctx).getLong("ultimo", 0L)

    // --- la chiave: viene solo dalla parola e dal sale ---

    private fun chiave(parola: String, sale: ByteArray) =
        SecretKeySpec(
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(PBEKeySpec(parola.toCharArray(), sale, GIRI, 256))
                .encoded,
            "AES",
        )

    /** Il cifrario del pezzo "numero": il numero fa da nonce, così i pezzi restano in ordine. */
    private fun cifrario(modo: Int, chiave: SecretKeySpec, numero: Long, ultimo: Boolean) =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(
                modo,
                chiave,
                GCMParameterSpec(128, ByteBuffer.allocate(12).putInt(0).putLong(numero).array()),
            )
            updateAAD(byteArrayOf(if (ultimo) 1 else 0))
        }

    // --- gli archivi (SharedPreferences) in JSON ---

    private fun archivio(ctx: Context, nome: String): JSONObject {
        val esce = JSONObject()
        for ((chiave, v) in ctx.getSharedPreferences(nome, Context.MODE_PRIVATE).all) {
            // MAI: quello che nessun backup può toccare.
            if (chiave in MAI) continue
            esce.put(
                chiave,
                when (v) {
                    null -> continue
                    is String -> JSONObject().put("tipo", "s").put("valore", v)
                    is Int -> JSONObject().put("tipo", "i").put("valore", v)
                    is Long -> JSONObject().put("tipo", "l").put("valore", v)
                    is Boolean -> JSONObject().put("tipo", "b").put("valore", v)
                    is Float -> JSONObject().put("tipo", "f").put("valore", v.toDouble())
                    is Set<*> -> JSONObject().put("tipo", "set").put("valore", JSONArray(v.map { it.toString() }))
                    else -> continue
                },
            )
        }
        return esce
    }

    /** Rimette un archivio com'era: toglie le chiavi che c'erano (tranne
     *  quelle in MAI) e scrive quelle del backup. */
    private fun rimetti(ctx: Context, nome: String, j: JSONObject) {
        val prefs = ctx.getSharedPreferences(nome, Context.MODE_PRIVATE)
        val ed = prefs.edit()
        prefs.all.keys.filter { it !in MAI }.forEach { ed.remove(it) }
        for (chiave in j.keys()) {
            if (chiave in MAI) continue // la token non si riscrive mai
            val voce = j.getJSONObject(chiave)
            when (voce.optString("tipo")) {
                "s" -> ed.putString(chiave, voce.optString("valore"))
                "i" -> ed.putInt(chiave, voce.optInt("valore"))
                "l" -> ed.putLong(chiave, voce.optLong("valore"))
                "b" -> ed.putBoolean(chiave, voce.optBoolean("valore"))
                "f" -> ed.putFloat(chiave, voce.optDouble("valore").toFloat())
                "set" -> {
                    val a = voce.optJSONArray("valore")
                    val set = a?.let { a0 -> (0 until a0.length()).map { a0.optString(it) }.toSet() }
                    ed.putStringSet(chiave, set)
                }
            }
        }
        ed.commit()
    }

    /** Le conversazioni che ci sono davvero (le chiavi "msg|…"). */
    private fun conversazioni(ctx: Context): List<String> =
        ctx.getSharedPreferences("soway_persona_chat", Context.MODE_PRIVATE)
            .all.keys.filter { it.startsWith("msg|") }.map { it.removePrefix("msg|") }

    /** Tutti i file (foto e vocali) che i messaggi si tengono dentro. */
    private fun fileDeiMessaggi(ctx: Context): List<File> = conversazioni(ctx)
        .flatMap { PersonaChat.messaggi(ctx, it) }
        .filter { it.percorso.isNotBlank() && !it.unaVolta }
        .map { File(it.percorso) }
        .filter { it.isFile }
        .distinctBy { it.absolutePath }

    // --- cifrare e aprire a pezzi ---

    /** Scrive lo zip a pezzi da PEZZO byte, ognuno cifrato con il suo numero. */
    private class Chiuso(
        private val sotto: DataOutputStream,
        private val chiave: SecretKeySpec,
    ) : OutputStream() {
        private val pezzo = ByteArray(PEZZO)
        private var pieno = 0
        private var numero = 0L
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
        override fun write(dati: ByteArray, da: Int, quanti: Int) {
            var dove = 0
            while (dove < quanti) {
                if (pieno == PEZZO) scarica(ultimo = false)
                val quanto = min(quanti - dove, PEZZO - pieno)
                System.arraycopy(dati, da + dove, pezzo, pieno, quanto)
                pieno += quanto
                dove += quanto
            }
        }
        private fun scarica(ultimo: Boolean) {
            val cifrato = cifrario(Cipher.ENCRYPT_MODE, chiave, numero++, ultimo)
                .doFinal(pezzo, 0, pieno)
            sotto.writeInt(cifrato.size)
            sotto.write(cifrato)
            pieno = 0
        }
        override fun close() {
            scarica(ultimo = true)
            sotto.close()
        }
    }

    /** Legge i pezzi cifrati uno a uno e li dà aperti a chi legge lo zip. */
    private class Aperto(
        private val sotto: DataInputStream,
        private val chiave: SecretKeySpec,
    ) : InputStream() {
        private var chiaro = ByteArray(0)
        private var letto = 0
        private var numero = 0L
        private var finito = false

        private fun prossimo(): Boolean {
            if (finito) return false
            val lungo = try {
                sotto.readInt()
            } catch (e: EOFException) {
                throw Backup.Guasto("Il backup è incompleto.")
            }
            // Un pezzo cifrato ha almeno il tag e mai più di un pezzo pieno col suo tag.
            if (lungo < 16 || lungo > PEZZO + 64) throw Backup.Guasto("Il backup è rovinato.")
            val cifrato = ByteArray(lungo)
            sotto.readFully(cifrato)
            val aperto = runCatching {
                cifrario(Cipher.DECRYPT_MODE, chiave, numero, ultimo = false).doFinal(cifrato)
            }.getOrElse {
                // Se non si apre come pezzo di mezzo, si prova come ultimo:
                // dopo non se ne leggono altri.
                finito = true
                runCatching {
                    cifrario(Cipher.DECRYPT_MODE, chiave, numero, ultimo = true).doFinal(cifrato)
                }.getOrElse {
                    throw Backup.Guasto(
                        if (numero == 0L) "La parola non è quella giusta." else "Il backup è rovinato.",
                    )
                }
            }
            chiaro = aperto
            numero++
            letto = 0
            return true
        }

        override fun read(): Int {
            val b = ByteArray(1)
            return if (read(b, 0, 1) < 0) -1 else b[0].toInt() and 0xff
        }
        override fun read(dove: ByteArray, da: Int, quanti: Int): Int {
            while (letto >= chiaro.size) {
                if (!prossimo()) return -1
            }
            val quanto = min(quanti, chiaro.size - letto)
            System.arraycopy(chiaro, letto, dove, da, quanto)
            letto += quanto
            return quanto
        }
        override fun close() = sotto.close()
    }

    /** Qualunque cosa vada storta col backup: il messaggio è già pronto
     *  per l'utente. */
    class Guasto(messaggio: String) : RuntimeException(messaggio)

    // --- creare ---

    /** Fa il file del backup nella cache e lo ritorna. */
    fun prepara(ctx: Context, parola: String, conMedia: Boolean, conSito: Boolean = true): File {
        if (parola.length < 6) throw Guasto("La parola deve avere almeno 6 caratteri.")
        val file = File(ctx.cacheDir, "backup.bin")
        val sale = ByteArray(16).also { SecureRandom().nextBytes(it) }
        DataOutputStream(BufferedOutputStream(FileOutputStream(file))).apply {
            write(INIZIO)
            write(sale)
            ZipOutputStream(Chiuso(this, chiave(parola, sale))).use { zip ->
                val sito = File(ctx.filesDir, SITO)
                val note = File(ctx.filesDir, NOTE)
                val ciSito = conSito && sito.isDirectory && (sito.listFiles()?.isNotEmpty() == true)

                // indice: cosa contiene e di quando è
                zip.putNextEntry(ZipEntry("indice.json"))
                zip.write(
                    JSONObject()
                        .put("versione", 2)
                        .put("quando", System.currentTimeMillis())
                        .put("app", "")
                        .put("contenuto", JSONObject()
                            .put("chat", true)
                            .put("media", conMedia)
                            .put("note", note.isDirectory)
                            .put("sito", ciSito)
                            .put("impostazioni", JSONArray(IMPOSTAZIONI)))
                        .toString().toByteArray(),
                )
                zip.closeEntry()

                // le impostazioni, una per file, ognuna con il suo nome
                for (nome in IMPOSTAZIONI) {
                    zip.putNextEntry(ZipEntry("impostazioni/$nome.json"))
                    zip.write(archivio(ctx, nome).toString().toByteArray())
                    zip.closeEntry()
                }

                // le note: copiate file per file
                if (note.isDirectory) cartellaNelloZip(zip, note, "note/")

                // il sito: la cartella intera, tranne SITO_FUORI — solo se c'è davvero
                if (ciSito) cartellaNelloZip(zip, sito, "sito/") { it.name !in SITO_FUORI }

                // gli archivi, uno per file
                for (nome in ARCHIVI) {
                    zip.putNextEntry(ZipEntry("archivi/$nome.json"))
                    zip.write(archivio(ctx, nome).toString().toByteArray())
                    zip.closeEntry()
                }
                if (conMedia) {
                    for (f in fileDeiMessaggi(ctx)) {
                        val voce = ZipEntry("media/${f.name}")
                        zip.putNextEntry(voce)
                        FileInputStream(f).use { it.copyTo(zip) }
                        zip.closeEntry()
                    }
                }
            }
            // chiudere lo zip chiude anche Chiuso e il file sotto
        }
        return file
    }

    /** Copia i file di una cartella (quelli che tieni accetta) nello zip,
     *  sotto un prefisso. */
    private fun cartellaNelloZip(
        zip: ZipOutputStream,
        radice: File,
        prefisso: String,
        tieni: (File) -> Boolean = { true },
    ) {
        radice.walkTopDown().filter { it.isFile && tieni(it) }.forEach { f ->
            zip.putNextEntry(ZipEntry(prefisso + f.relativeTo(radice).invariantSeparatorsPath))
            FileInputStream(f).use { it.copyTo(zip) }
            zip.closeEntry()
        }
    }

    /**
     * Un percorso dentro il backup si usa SOLO se resta dentro la sua
     * cartella: niente "..", niente assoluti. Altrimenti null.
     */
    internal fun percorsoSicuro(relativo: String): String? {
        val parti = relativo.replace('\\', '/').split('/').filter { it.isNotEmpty() && it != "." }
        if (parti.isEmpty() || parti.any { it == ".." } || relativo.startsWith("/")) return null
        return parti.joinToString("/")
    }

    // --- ripristinare ---

    class Ripristinato(
        val chat: Boolean,
        val note: Boolean,
        val sito: Boolean,
        val sitoInDisparte: Boolean,
        val impostazioni: Int,
        val quando: Long,
        val versione: Int,
    ) {
        /** Gli avvisi da mostrare dopo il ripristino. */
        fun avvisi(): List<String> = buildList {
            if (versione < 2) {
                add("Il backup è di una versione vecchia di FroWay: dentro ci sono solo le chat, non note e sito.")
            } else {
                if (!note) add("Nel backup non ci sono note.")
                if (!sito) add("Nel backup non c'è il sito: è stato fatto senza, o su quel telefono non c'era.")
            }
            if (sitoInDisparte) add("Su questo telefono c'era già un sito: quello del backup è stato messo da parte, non lo ha sostituito.")
            if (sito && !sitoInDisparte) add("Il sito è tornato su questo telefono ma è SPENTO: resta acceso sul telefono di prima finché non lo sposti qui.")
            val giorni = (System.currentTimeMillis() - quando) / 86_400_000L
            if (quando > 0L && giorni >= 2) add("Il backup è di $giorni giorni fa: quello che è successo dopo non c'è.")
        }
    }

    /** Rimette al suo posto archivi, impostazioni, media, note e sito del backup. */
    fun ripristina(ctx: Context, file: File, parola: String): Ripristinato {
        val stretto = DataInputStream(BufferedInputStream(FileInputStream(file)))
        val magia = ByteArray(INIZIO.size).also { stretto.readFully(it) }
        if (!magia.contentEquals(INIZIO)) {
            throw Guasto("")
        }
        val sale = ByteArray(16).also { stretto.readFully(it) }

        val lavoro = File(ctx.cacheDir, "ripristino").apply { deleteRecursively(); mkdirs() }
        val archivi = HashMap<String, JSONObject>()
        val impostazioni = HashMap<String, JSONObject>()
        var indice = JSONObject()
        val note = File(lavoro, "_note").apply { mkdirs() }
        val sito = File(lavoro, "_sito").apply { mkdirs() }
        var haNote = false
        var haSito = false
        try {
            // Si legge lo zip voce per voce, tutto dentro la cartella di lavoro.
            ZipInputStream(Aperto(stretto, chiave(parola, sale))).use { zip ->
                while (true) {
                    val e = zip.nextEntry ?: break
                    when {
                        e.name == "indice.json" ->
                            indice = JSONObject(String(zip.readBytes()))

                        e.name.startsWith("archivi/") && e.name.endsWith(".json") ->
                            archivi[e.name.removePrefix("archivi/").removeSuffix(".json")] =
                                JSONObject(String(zip.readBytes()))

                        e.name.startsWith("impostazioni/") && e.name.endsWith(".json") -> {
                            val nome = e.name.removePrefix("impostazioni/").removeSuffix(".json")
                            if (nome in IMPOSTAZIONI) impostazioni[nome] = JSONObject(String(zip.readBytes()))
                        }

                        e.name.startsWith("note/") -> {
                            // Un nome di voce con ".." potrebbe scrivere fuori
                            // dalla cartella: percorsoSicuro lo scarta.
                            val nome = percorsoSicuro(e.name.removePrefix("note/")) ?: continue
                            val fuori = File(note, nome)
                            fuori.parentFile?.mkdirs()
                            fuori.outputStream().use { zip.copyTo(it) }
                            haNote = true
                        }

                        e.name.startsWith("sito/") -> {
                            val nome = percorsoSicuro(e.name.removePrefix("sito/")) ?: continue
                            val fuori = File(sito, nome)
                            fuori.parentFile?.mkdirs()
                            fuori.outputStream().use { zip.copyTo(it) }
                            haSito = true
                        }

                        e.name.startsWith("media/") ->
                            FileOutputStream(File(lavoro, File(e.name).name)).use { zip.copyTo(it) }
                    }
                }
            }
            if (archivi["soway_persona_chat"] == null)
                throw Guasto("Nel backup non ci sono conversazioni.")

            // I media nella cartella della chat.
            val nostra = PersonaChat.cartellaMedia(ctx)
            lavoro.listFiles()?.filter { it.isFile }?.forEach { it.copyTo(File(nostra, it.name), overwrite = true) }
            for (nome in ARCHIVI) archivi[nome]?.let { rimetti(ctx, nome, it) }
            // Ogni messaggio punta al media su questo telefono.
            for (chiave in conversazioni(ctx)) {
                PersonaChat.cambia(ctx, chiave) {
                    if (it.percorso.isNotBlank())
                        it.copy(percorso = File(nostra, File(it.percorso).name).absolutePath)
                    else it
                }
            }

            // Le impostazioni, ognuna nel suo archivio.
            for ((nome, j) in impostazioni) rimetti(ctx, nome, j)

            // Le note del backup prendono il posto di quelle che c'erano.
            if (haNote) {
                val la = File(ctx.filesDir, NOTE)
                la.deleteRecursively()
                note.copyRecursively(la, overwrite = true)
            }

            // Il sito torna SPENTO: il server si ferma prima di copiarlo.
            var sitoInDisparte = false
            if (haSito) {
                SitoSegreto.ferma("web")
                // Se qui c'è già un sito, quello del backup va in una
                // cartella a parte e non lo sostituisce.
                val solito = File(ctx.filesDir, SITO)
                val la = if (solito.isDirectory && (solito.listFiles()?.isNotEmpty() == true)) {
                    sitoInDisparte = true
                    File(ctx.filesDir, "presstatic-ripristinati/web-${System.currentTimeMillis()}")
                } else solito
                la.mkdirs()
                sito.copyRecursively(la, overwrite = true)
                backupPrefs(ctx).edit()
                    .putLong("sito_ripristinato", System.currentTimeMillis())
                    .putString("sito_ripristinato_dove", la.absolutePath)
                    .apply()
            }

            return Ripristinato(
                chat = true, note = haNote, sito = haSito, sitoInDisparte = sitoInDisparte, impostazioni = impostazioni.size,
                quando = indice.optLong("quando"), versione = indice.optInt("versione", 1),
            )
        } finally {
            lavoro.deleteRecursively() // foto e vocali in chiaro non restano nella cache
        }
    }

    // --- Google Drive ---

    private fun apri(metodo: String, indirizzo: String, token: String): HttpURLConnection =
        (URL(indirizzo).openConnection() as HttpURLConnection).apply {
            requestMethod = metodo
            connectTimeout = 20_000
            // Un file intero può metterci, ma non all'infinito.
            readTimeout = 120_000
            setRequestProperty("Authorization", "Bearer $token")
        }

    private fun esito(c: HttpURLConnection): String {
        val numero = c.responseCode
        val testo = (if (numero in 200..299) c.inputStream else c.errorStream)
            ?.bufferedReader()?.use { it.readText() } ?: ""
        if (numero !in 200..299) {
            Log.w(TAG, "Drive ha risposto $numero: ${testo.take(300)}")
            throw Guasto(
                when {
                    testo.contains("accessNotConfigured") || testo.contains("SERVICE_DISABLED") ->
                        "Google Drive non è ancora acceso per FroWay: va abilitato nel progetto Google."
                    numero == 401 || numero == 403 ->
                        "Google non ha dato il permesso di usare Drive."
                    else -> "Google Drive ha risposto $numero."
                },
            )
        }
        return testo
    }

    class SuDrive(val id: String, val peso: Long, val quando: String)

    /** I backup che stanno su Drive adesso (spazio nascosto, solo nostro). */
    fun suDrive(token: String): List<SuDrive> {
        val testo = esito(
            apri("GET", "https://www.googleapis.com/drive/v3/files?spaces=appDataFolder&orderBy=modifiedTime%20desc&fields=files(id,name,size,modifiedTime)", token),
        )
        val file = JSONObject(testo).optJSONArray("files") ?: JSONArray()
        return (0 until file.length()).map { file.getJSONObject(it) }
            .filter { it.optString("name") == NOME_SU_DRIVE }
            .map { SuDrive(it.optString("id"), it.optString("size").toLongOrNull() ?: 0, it.optString("modifiedTime")) }
    }

    /**
     * Carica `file` come nuovo backup e cancella i vecchi: resta SOLO
     * l'ultimo.
     */
    fun carica(ctx: Context, token: String, file: File) {
        val vecchi = runCatching { suDrive(token) }.getOrElse { emptyList() }

        val inizio = apri("POST", "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable", token).apply {
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            setRequestProperty("X-Upload-Content-Length", file.length().toString())
        }
        inizio.outputStream.use {
            it.write(
                JSONObject().put("name", NOME_SU_DRIVE).put("parents", JSONArray().put("appDataFolder"))
                    .toString().toByteArray(Charsets.UTF_8),
            )
        }
        esito(inizio)
        val indirizzo = inizio.getHeaderField("Location")
            ?: throw Guasto("Google Drive non ha aperto il caricamento.")

        val manda = apri("PUT", indirizzo, token).apply {
            doOutput = true
            // Con la lunghezza fissa il file parte a pezzi, senza tenerlo
            // tutto in memoria.
            setFixedLengthStreamingMode(file.length())
            setRequestProperty("Content-Type", "application/octet-stream")
        }
        file.inputStream().use { da -> manda.outputStream.use { a -> da.copyTo(a, 1 shl 18) } }
        esito(manda)

        // Il nuovo c'è: i vecchi si cancellano.
        vecchi.forEach { v -> runCatching { esito(apri("DELETE", "https://www.googleapis.com/drive/v3/files/${v.id}", token)) } }
        backupPrefs(ctx).edit().putLong("ultimo", System.currentTimeMillis()).putLong("peso", file.length()).apply()
    }

    /** Scarica un backup da Drive e lo mette in `destinazione`. */
    fun scarica(token: String, backup: SuDrive, destinazione: File) {
        val conn = apri("GET", "https://www.googleapis.com/drive/v3/files/${backup.id}?alt=media", token)
        val numero = conn.responseCode
        if (numero !in 200..299) esito(conn)
        conn.inputStream.use { da -> destinazione.outputStream().use { a -> da.copyTo(a, 1 shl 18) } }
    }

    private const val TAG = ""
}
