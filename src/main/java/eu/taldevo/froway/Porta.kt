/*
 * Runs a local SOCKS5 server that accepts CONNECT requests for numeric IPv4 or IPv6 targets. Each
 * client goes either to a node channel or, when its transport arguments carry a url, to a TLS
 * websocket tunnel. avvia binds once and starts one thread per client. servi does the handshake
 * and parses the arguments from the username/password fields through argomentiPt, then hands the
 * socket to webtunnel or Collegamento, which own it from then on. Shared state is only the bound
 * port and the random source for keys, and provaWebtunnel checks an entry independently of the
 * server.
 */
package eu.taldevo.froway

import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.security.SecureRandom
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.text.Charsets

// Proxy SOCKS5 locale: apre i canali del nodo oppure un tubo verso un ingresso webtunnel.
object Porta {

    private const val TAG = ""
    /**
     * porta stays 0 until avvia binds; volatile so other threads see the bound value, and the
     * private setter keeps writes inside avvia.
     */
    @Volatile
    var porta: Int = 0; private set

    // Per la chiave Sec-WebSocket-Key.
    private val caso = SecureRandom()

    // Avvia l'ascolto una volta sola
    @Synchronized
    fun avvia() {
        // Together with @Synchronized, this check turns every call after the first successful bind
        // into a no-op.
        if (porta > 0) return
        // Port 0 lets the system choose a free port, read back on the next line; backlog is 50.
        val s = ServerSocket(0, 50, InetAddress.getByName(""))
        porta = s.localPort
        Thread({
            while (true) {
                // A failed accept is skipped and listening goes on; the listener is a daemon
                // thread, so it does not keep the process alive.
                val c = runCatching { s.accept() }.getOrNull() ?: continue
                Thread({
                    // Only a failure closes the client here; on success the socket stays open
                    // because the channel or tunnel now owns it.
                    runCatching { servi(c) }.onFailure { runCatching { c.close() } }
                }, "porta-tor").start()
            }
        }, "porta-tor-ascolta").apply { isDaemon = true; start() }
    }

    // SOCKS5: saluto, eventuale utente/password, comando CONNECT, poi tubo
    private fun servi(c: Socket) {
        // This timeout bounds only the handshake reads; it is cleared once the tunnel starts.
        c.soTimeout = 60_000
        val entra = DataInputStream(c.getInputStream())
        val esce = c.getOutputStream()
        if (entra.readUnsignedByte() != 0x05) { c.close(); return }
        val metodi = ByteArray(entra.readUnsignedByte()).also { entra.readFully(it) }
        // Utente e password insieme portano gli argomenti del trasporto.
        var onion = ""
        // Username/password (method 2) wins over no authentication (0) when both are offered,
        // since only that path delivers transport arguments.
        if (2 in metodi) {
            esce.write(byteArrayOf(0x05, 0x02)); esce.flush()          // chiedi utente/password
            entra.readUnsignedByte()                                   // versione sotto-negoziazione
            val u = ByteArray(entra.readUnsignedByte()).also { entra.readFully(it) }
            val p = ByteArray(entra.readUnsignedByte()).also { entra.readFully(it) }
            // Joining both fields lets an argument line longer than one 255-byte field span the
            // two; NUL bytes are removed before parsing.
            onion = String(u + p, Charsets.UTF_8).replace("\u0000", "")
            esce.write(byteArrayOf(0x01, 0x00)); esce.flush()          // entrato
        } else if (0 in metodi) {
            esce.write(byteArrayOf(0x05, 0x00)); esce.flush()          // senza password
        } else {
            // 0xFF tells the client that none of its offered methods is acceptable.
            esce.write(byteArrayOf(0x05, 0xFF.toByte())); esce.flush(); c.close(); return
        }
        entra.readUnsignedByte() // versione
        val comando = entra.readUnsignedByte()
        entra.readUnsignedByte() // riservato
        val tipo = entra.readUnsignedByte()
        val dest = when (tipo) {
            0x01 -> { val ip = ByteArray(4); entra.readFully(ip); InetAddress.getByAddress(ip).hostAddress ?: "" }
            // Un nome non si risolve qui: la destinazione resta vuota.
            0x03 -> { val n = entra.readUnsignedByte(); entra.skipBytes(n); "" }
            // The cast holds because getByAddress with 16 bytes yields an IPv6 address.
            0x04 -> { val ipv = ByteArray(16); entra.readFully(ipv); (InetAddress.getByAddress(ipv) as Inet6Address).hostAddress ?: "" }
            else -> ""
        }.substringBefore('%')  // via l'eventuale zona IPv6
        val porta = entra.readUnsignedShort()
        // 0x07 is "command not supported", 0x08 "address type not supported"; a name target lands
        // here with 0x08 since dest stays empty, and this check runs before the webtunnel branch.
        if (comando != 0x01 || dest.isEmpty()) { rispondi(esce, if (comando != 0x01) 0x07 else 0x08); c.close(); return }

        val favori = argomentiPt(onion)

        // Con un "url" negli argomenti si passa per l'ingresso webtunnel.
        favori["url"]?.let { giro ->
            webtunnel(giro, c, entra, esce) { rispondi(esce, it) }
            return
        }
        val canale = Collegamento.canale(dest, porta) ?: run {
            Log.w(TAG, "porta: il nodo non ha aperto la connessione")
            // 0x05 is the SOCKS "connection refused" reply.
            rispondi(esce, 0x05); c.close(); return
        }
        rispondi(esce, 0x00)
        c.soTimeout = 0 // il tubo comanda
        // The socket and both streams pass to the channel; servi does not close them.
        canale.collega(c, entra, esce)
    }

    // Risposta SOCKS5 con il codice dato e indirizzo vuoto.
    private fun rispondi(esce: OutputStream, rep: Int) {
        // Ten bytes: version, reply code, reserved, address type 1 (IPv4), four zero address bytes
        // and a zero port.
        esce.write(byteArrayOf(0x05, rep.toByte(), 0x00, 1, 0, 0, 0, 0, 0, 0)); esce.flush()
    }

    // Argomenti del trasporto separati da ';': la barra '\' protegge il carattere che segue.
    fun argomentiPt(riga: String): Map<String, String> {
        val m = LinkedHashMap<String, String>(); var pezzo = StringBuilder(); val pezzi = ArrayList<String>()
        var k = 0
        while (k < riga.length) {
            val ch = riga[k]
            if (ch == '\\' && k + 1 < riga.length) { pezzo.append('\u0001').append(riga[k + 1]); k += 2; continue }
            if (ch == ';') { pezzi.add(pezzo.toString()); pezzo.setLength(0) } else pezzo.append(ch)
            k++
        }
        pezzi.add(pezzo.toString())
        for (p in pezzi) {
            // Splits at the first '=' only, so values may contain '='; pieces without '=' are
            // skipped, a repeated key keeps its last value, and an empty line gives an empty map.
            val posto = Regex("=").find(p) ?: continue
            m[p.substring(0, posto.range.first).replace("\u0001", "")] =
                p.substring(posto.range.first + 1).replace("\u0001", "")
        }
        return m
    }

    // webtunnel: TLS verso l'ingresso, upgrade websocket, poi travaso nei due sensi.
    private fun webtunnel(url: String, c: Socket, entra: InputStream, esce: OutputStream, esito: (Int) -> Unit) {
        val u = runCatching { URI(url) }.getOrNull()
        val host = u?.host
        // A URI that fails to parse, has no host or is not https gets 0x01, general failure.
        if (u == null || host == null || !u.scheme.equals("https", true)) { esito(0x01); c.close(); return }
        // Collegamento TLS con il nome verificato sul certificato.
        val entrata = try {
            val s = SSLSocketFactory.getDefault().createSocket(host, if (u.port > 0) u.port else 443) as SSLSocket
            s.soTimeout = 30_000
            s.startHandshake()
            val nome = HttpsURLConnection.getDefaultHostnameVerifier()
            // The socket factory checks the certificate chain but not the host name, hence the
            // separate verifier after the handshake.
            if (!nome.verify(host, s.session)) throw IllegalStateException("certificato non di $host")
            s
        } catch (e: Exception) { Log.w(TAG, "ingresso nostro non raggiunto", e); esito(0x04); c.close(); return }
        // Richiesta di upgrade: serve la risposta 101.
        try {
            val giro = (u.rawPath?.takeIf { it.isNotEmpty() } ?: "/") + (u.rawQuery?.let { "?$it" } ?: "")
            val uscita = entrata.getOutputStream()
            // Sixteen random bytes, base64-encoded, as the websocket handshake expects for the
            // key.
            val sigillo = ByteArray(16).also { caso.nextBytes(it) }
            val chiave = Base64.encodeToString(sigillo, Base64.NO_WRAP)
            uscita.write(("GET $giro HTTP/1.1\r\nHost: $host\r\nUser-Agent: Mozilla/5.0 (Windows NT 10.0; rv:128.0) Gecko/20100101 Firefox/128.0\r\nConnection: upgrade\r\nUpgrade: websocket\r\nSec-WebSocket-Key: $chiave\r\nSec-WebSocket-Version: 13\r\n\r\n").toByteArray(Charsets.US_ASCII))
            entrata.outputStream.flush()
            // Intestazioni fino alla riga vuota, al massimo 8192 byte.
            val testa = ByteArrayOutputStream()
            val ing = entrata.inputStream
            // Reading one byte at a time stops exactly at the blank line, so no tunnel bytes after
            // the headers are consumed; the 30 s timeout bounds a silent server.
            while (testa.size() < 8192) { val ch = ing.read(); if (ch < 0) break; testa.write(ch)
                val b = testa.toByteArray(); if (b.size >= 4 && b[b.size-4] == 0x0D.toByte() && b[b.size-3] == 0x0A.toByte() && b[b.size-2] == 0x0D.toByte() && b[b.size-1] == 0x0A.toByte()) break }
            val riga = String(testa.toByteArray(), Charsets.ISO_8859_1).substringBefore("\r\n")
            // A status line like "HTTP/1.1 101 Switching Protocols" yields "101" at index 1.
            val codice = riga.split(' ').getOrNull(1)
            if (codice != "101") throw IllegalStateException("risposta $riga")
        } catch (e: Exception) {
            Log.w(TAG, "ingresso nostro: non apre il tubo", e)
            runCatching { entrata.close() }
            esito(0x05); c.close(); return
        }
        // The success reply is written before the copy threads start, so it precedes any tunnel
        // data sent to the client.
        esito(0x00)
        c.soTimeout = 0
        entrata.soTimeout = 0
        // Both directions share one close action: when either copy ends, both sockets close and
        // the other copy fails out of its blocked read or write.
        travasa(entra, entrata.getOutputStream()) { runCatching { c.close() }; runCatching { entrata.close() } }
        travasa(entrata.getInputStream(), esce) { runCatching { c.close() }; runCatching { entrata.close() } }
    }

    // Prova se l'ingresso webtunnel della riga risponde 101 all'upgrade.
    fun provaWebtunnel(riga: String): Boolean {
        // The url runs up to the first whitespace in the line.
        val url = Regex("url=(\\S+)").find(riga)?.groupValues?.get(1) ?: return false
        val u = runCatching { URI(url) }.getOrNull() ?: return false
        val host = u.host ?: return false
        val porta = if (u.port > 0) u.port else 443
        // Ogni errore vale come prova fallita.
        return runCatching {
            (SSLSocketFactory.getDefault().createSocket() as SSLSocket).use { s ->
                s.connect(InetSocketAddress(host, porta), 8000); s.soTimeout = 8000
                s.startHandshake()
                // This return false leaves provaWebtunnel directly from inside the lambdas; use
                // still closes the socket.
                HttpsURLConnection.getDefaultHostnameVerifier().verify(host, s.session) || return false
                val path = u.rawPath?.takeIf { it.isNotEmpty() } ?: "/"
                s.outputStream.write(("GET $path HTTP/1.1\r\nHost: $host\r\nConnection: upgrade\r\nUpgrade: websocket\r\n\r\n").toByteArray(Charsets.US_ASCII))
                s.outputStream.flush()
                val testa = StringBuilder(); val i = s.inputStream
                // Reads only the status line, at most 200 characters; a trailing '\r' stays on the
                // last token, but index 1 is still the code.
                while (testa.length < 200) { val c = i.read(); if (c < 0 || c == '\n'.code) break; testa.append(c.toChar()) }
                testa.split(' ').getOrNull(1) == "101"
            }
        }.onFailure { Log.w(TAG, "ingresso nostro non risponde: $host", it) }.getOrDefault(false)
    }

    /**
     * Copies one direction on its own thread; end of stream or any I/O error ends the loop, and
     * fine runs once afterwards.
     */
    private fun travasa(da: InputStream, a: OutputStream, fine: () -> Unit) {
        Thread({
            val b = ByteArray(16384)
            // Flushing after every chunk forwards data without waiting for more input.
            try { while (true) { val n = da.read(b); if (n < 0) break; a.write(b, 0, n); a.flush() } }
            catch (_: Exception) {}
            fine()
        }, "ingresso-tubo").start()
    }
}
