// STAND-IN: the outside servers that the app calls at fixed https addresses (registrazione.example,
// agenzia.example, sogni.example, deposito.example, updates.example, www.googleapis.com, …).
// One TLS server on 127.0.0.1:443 inside the test or start JVM; stubs/hosts points those names at
// it and the build's key pair (target/stubs.jks) is both its key store and the JVM's trust store.
// Each stand-in registers its host with [Server.sito] and computes its answers from the requests.
// A WebSocket (Risposta.filo) takes over the connection after its 101: the exchange's raw streams
// are read by reflection (--add-opens jdk.httpserver/sun.net.httpserver in the build).
package eu.taldevo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class Richiesta(val host: String, val metodo: String, val percorso: String, val query: Map<String, String>,
                private val intestazioni: Map<String, String>, val corpo: ByteArray) {
    fun intestazione(nome: String): String? = intestazioni[nome.lowercase()]
    fun testo(): String = String(corpo, Charsets.UTF_8)
    fun json(): JSONObject = if (corpo.isEmpty()) JSONObject() else JSONObject(testo())
}

class Risposta(val codice: Int, val corpo: ByteArray, val tipo: String = "application/json",
               val intestazioni: Map<String, String> = emptyMap(), val filo: ((Filo) -> Unit)? = null) {
    companion object {
        fun json(j: JSONObject, codice: Int = 200, intestazioni: Map<String, String> = emptyMap()) =
            Risposta(codice, j.toString().toByteArray(), "application/json", intestazioni)
        fun testo(t: String, codice: Int = 200) = Risposta(codice, t.toByteArray(), "text/plain")
        /** A WebSocket: after the 101, [filo] speaks on the connection until it returns. */
        fun filo(filo: (Filo) -> Unit) = Risposta(101, ByteArray(0), filo = filo)
    }
}

/** The server's end of a WebSocket: text messages both ways; pings get their pong. */
class Filo(dentro: InputStream, private val fuori: OutputStream) {
    private val dentro = DataInputStream(dentro)

    fun manda(testo: String) = cornice(1, testo.toByteArray())

    @Synchronized private fun cornice(tipo: Int, dati: ByteArray) {
        fuori.write(0x80 or tipo)
        if (dati.size < 126) fuori.write(dati.size)
        else if (dati.size < 65536) { fuori.write(126); fuori.write(dati.size shr 8); fuori.write(dati.size and 255) }
        else { fuori.write(127); for (i in 7 downTo 0) fuori.write((dati.size.toLong() shr 8 * i).toInt() and 255) }
        fuori.write(dati); fuori.flush()
    }

    /** The next text message, or null once the other end closes. */
    fun leggi(): String? {
        val messaggio = ByteArrayOutputStream()
        while (true) {
            val a = dentro.read().takeIf { it >= 0 } ?: return null
            val b = dentro.readUnsignedByte()
            val n = when (b and 127) { 126 -> dentro.readUnsignedShort(); 127 -> dentro.readLong().toInt(); else -> b and 127 }
            val maschera = ByteArray(4).also { if (b and 128 != 0) dentro.readFully(it) }
            val dati = ByteArray(n).also { dentro.readFully(it) }
            for (i in dati.indices) dati[i] = (dati[i].toInt() xor maschera[i % 4].toInt()).toByte()
            when (a and 15) {
                8 -> { runCatching { cornice(8, dati) }; return null }
                9 -> cornice(10, dati)
                10 -> {}
                else -> { messaggio.write(dati); if (a and 128 != 0) return messaggio.toString(Charsets.UTF_8) }
            }
        }
    }
}

object Server {
    private val siti = ConcurrentHashMap<String, (Richiesta) -> Risposta>()
    private var server: HttpsServer? = null

    /** Puts [gestore] behind [host]; a later call for the same host replaces it. [host] may end in a
     *  path ("127.0.0.1/ai"): that stand-in then answers the paths under it, before the bare host. */
    fun sito(host: String, gestore: (Richiesta) -> Risposta) {
        siti[host] = gestore
        avvia()
    }

    @Synchronized
    fun avvia() {
        if (server != null) return
        val chiavi = KeyStore.getInstance("PKCS12")
        val parola = "froway".toCharArray()
        FileInputStream(System.getProperty("stubs.keystore", "target/stubs.jks")).use { chiavi.load(it, parola) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(chiavi, parola) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 50).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            executor = Executors.newCachedThreadPool { r -> Thread(r, "stubs").apply { isDaemon = true } }
            createContext("/") { rispondi(it) }
            start()
        }
    }

    private fun apriFilo(e: HttpExchange, r: Richiesta): Filo {
        val impl = e.javaClass.getDeclaredField("impl").apply { isAccessible = true }.get(e)
        fun flusso(nome: String) = impl.javaClass.getDeclaredField(nome).apply { isAccessible = true }.get(impl)
        val fuori = flusso("ros") as OutputStream
        val accetta = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
            .digest((r.intestazione("Sec-WebSocket-Key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
        fuori.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accetta\r\n\r\n".toByteArray())
        fuori.flush()
        return Filo(flusso("ris") as InputStream, fuori)
    }

    private fun rispondi(e: HttpExchange) {
        try {
            val host = (e.requestHeaders.getFirst("Host") ?: "").substringBefore(':')
            val query = (e.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val intestazioni = e.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(",") }
            val r = Richiesta(host, e.requestMethod, e.requestURI.path, query, intestazioni, e.requestBody.readBytes())
            val chiave = siti.keys.filter { it.startsWith("$host/") && "${r.percorso}/".startsWith(it.removePrefix(host) + "/") }
                .maxByOrNull { it.length } ?: host
            val risposta = siti[chiave]?.invoke(r) ?: Risposta.testo("nessun sito $host", 404)
            risposta.filo?.let { return it(apriFilo(e, r)) }
            risposta.intestazioni.forEach { (k, v) -> e.responseHeaders.add(k, v) }
            e.responseHeaders.set("Content-Type", risposta.tipo)
            e.sendResponseHeaders(risposta.codice, if (risposta.corpo.isEmpty()) -1 else risposta.corpo.size.toLong())
            if (risposta.corpo.isNotEmpty()) e.responseBody.use { it.write(risposta.corpo) }
        } catch (t: Throwable) {
            val b = (t.toString()).toByteArray()
            runCatching { e.sendResponseHeaders(500, b.size.toLong()); e.responseBody.use { it.write(b) } }
        } finally {
            e.close()
        }
    }
}
