// STAND-IN: the outside servers that the app calls at fixed https addresses (registrazione.example,
// agenzia.example, sogni.example, deposito.example, updates.example, www.googleapis.com, …).
// One TLS server on 127.0.0.1:443 inside the test or start JVM; stubs/hosts points those names at
// it and the build's key pair (target/stubs.jks) is both its key store and the JVM's trust store.
// Each stand-in registers its host with [Server.sito] and computes its answers from the requests.
package eu.taldevo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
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
               val intestazioni: Map<String, String> = emptyMap()) {
    companion object {
        fun json(j: JSONObject, codice: Int = 200, intestazioni: Map<String, String> = emptyMap()) =
            Risposta(codice, j.toString().toByteArray(), "application/json", intestazioni)
        fun testo(t: String, codice: Int = 200) = Risposta(codice, t.toByteArray(), "text/plain")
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
