/*
 * Runs an embedded Tor service and sends HTTP requests through its local SOCKS5 port, either to
 * the room services at .onion addresses or to ordinary web pages. avvia binds to TorService from a
 * background thread, and every later call reads the bound instance in servizio for its SOCKS port,
 * control connection and bootstrap status. Until aspetta or pronto report a ready circuit, chiama
 * and prendi can throw Guasto. chiama walks the .onion addresses kept in shared preferences,
 * refreshes them from Deposito through impara, and uses una for one SOCKS5 plus plain HTTP
 * exchange per attempt. prendi follows redirects through unaPagina, which adds TLS for https, and
 * both paths hand the raw bytes to leggi, which builds a Risposta.
 */
package eu.taldevo.froway

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.net.URISyntaxException
import java.nio.charset.Charset
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import org.json.JSONArray
import org.json.JSONObject
import org.torproject.jni.TorService

/**
 * Cipolla: Tor incorporato, con le richieste verso le stanze .onion
 * e verso le pagine web fatte passare dal suo SOCKS5.
 */
object Cipolla {

    /**
     * Shared-preferences file holding the address list under key "indirizzi" and the single
     * address under "fissa".
     */
    private const val PREF = "froway_cipolla"

    /**
     * Error type for the failures this object detects itself; chiama wraps the last failure's
     * message in a new one.
     */
    class Guasto(messaggio: String) : RuntimeException(messaggio)

    /**
     * Parsed HTTP response: status code, raw body bytes, and the header block as one
     * CRLF-separated string without the blank line. For pages fetched by unaPagina it also holds
     * the URL that was requested at that hop.
     */
    class Risposta(
        val codice: Int,
        val corpo: ByteArray,
        val testa: String = "",
        val indirizzo: String = ""
    ) {
        /**
         * Decodes the body as UTF-8 JSON; any parse failure, including a body that is not an
         * object, yields an empty JSONObject instead of an exception.
         */
        fun json(): JSONObject =
            runCatching { JSONObject(String(corpo, Charsets.UTF_8)) }.getOrDefault(JSONObject())

        /**
         * Case-insensitive match on the first line that starts with nome and a colon; returns the
         * trimmed value, or "" when absent. Example: "content-type: text/html" with nome
         * "Content-Type" gives "text/html".
         */
        fun intestazione(nome: String): String =
            testa.lineSequence().firstOrNull { it.startsWith("$nome:", true) }
                ?.substringAfter(':')?.trim() ?: ""

        /** il tipo della risposta: text/html, image/png, ... */
        val tipo: String
            get() = intestazione("Content-Type")

        /** il corpo come testo, rispettando il charset dichiarato */
        fun testo(): String {
            // Takes the charset parameter from the content type, e.g. "text/html;
            // charset=ISO-8859-1" gives "ISO-8859-1". A quoted value does not match the pattern
            // and falls back to UTF-8.
            val tracciato = Regex("charset=([A-Za-z0-9_-]+)", RegexOption.IGNORE_CASE)
                .find(tipo)?.groupValues?.get(1)
            // An unknown or unsupported charset name makes Charset.forName throw, and the body is
            // then decoded as UTF-8.
            return runCatching { String(corpo, Charset.forName(tracciato ?: "UTF-8")) }
                .getOrDefault(String(corpo, Charsets.UTF_8))
        }
    }

    /**
     * Binding callback; it only writes servizio and legato, which the rest of the object reads.
     */
    private val legame = object : ServiceConnection {
        override fun onServiceConnected(nome: ComponentName?, legame: IBinder?) {
            // Any binder other than TorService.LocalBinder leaves servizio null, so the object
            // keeps behaving as if Tor had not started.
            servizio = (legame as? TorService.LocalBinder)?.service
        }
        // Clearing legato as well lets a later avvia bind again after the service goes away.
        override fun onServiceDisconnected(nome: ComponentName?) {
            servizio = null
            legato = false
        }
    }

    /**
     * Null until onServiceConnected runs, and every network call checks it first; volatile so the
     * callback's write is seen by other threads.
     */
    @Volatile private var servizio: TorService? = null
    /**
     * True once bindService has returned true, which does not yet mean connected; servizio tells
     * that.
     */
    @Volatile private var legato = false
    /**
     * Set while the start-up thread runs, so repeated avvia calls in that window do nothing.
     */
    @Volatile private var partendo = false

    /** avvia Tor (lo prepara e si lega al suo servizio); se è già su, non fa nulla */
    fun avvia(ctx: Context) {
        // Returns early both after a successful bind and while a start is running; after a failed
        // bind legato stays false and a later call tries again.
        if (legato || partendo) return
        partendo = true
        // The application context keeps the binding independent of the lifetime of the caller's
        // component.
        val app = ctx.applicationContext
        // Preparation and binding run on a new thread, so avvia returns at once and servizio
        // becomes non-null only later.
        Thread {
            try {
                // An exception from Ingresso.prepara skips bindService and is not caught here; the
                // finally block still clears partendo.
                Ingresso.prepara(app)
                // A failing bindService is logged and counted as not bound.
                legato = runCatching {
                    app.bindService(Intent(app, TorService::class.java), legame, Context.BIND_AUTO_CREATE)
                }.onFailure { Log.w(TAG, "", it) }.getOrDefault(false)
            } finally {
                // Cleared in finally so a failed attempt never blocks later calls to avvia.
                partendo = false
            }
        }.start()
    }

    /**
     * riconfigura Tor al volo sull'ingresso scelto, senza fermarlo:
     * disattiva la rete durante il cambio, azzera le impostazioni
     * d'ingresso, applica le nuove righe e riattiva la rete
     */
    fun riconfigura(righe: List<String>) {
        // Needs a live control connection; with no service or a failure getting it, nothing is
        // changed.
        val connessione = runCatching { servizio?.torControlConnection }.getOrNull() ?: return
        runCatching {
            connessione.setConf("DisableNetwork", "1")
            // Resetting these four options drops any previous proxy, bridge or transport setting,
            // so an empty righe leaves Tor on its default entry.
            connessione.resetConf(listOf("Socks5Proxy", "UseBridges", "Bridge", "ClientTransportPlugin"))
            // When righe is empty nothing is set after the reset.
            if (righe.isNotEmpty()) connessione.setConf(righe)
        }.onFailure { Log.w(TAG, "Tor: ingresso non cambiato", it) }
        // Kept in its own runCatching so the network is re-enabled even when the reset or the new
        // lines failed.
        runCatching { connessione.setConf("DisableNetwork", "0") }
            .onFailure { Log.w(TAG, "Tor: rete non riattaccata", it) }
    }

    /** 0..100 di avanzamento del bootstrap */
    fun avanzamento(): Int {
        // Parses the PROGRESS field of the bootstrap status, e.g. "... PROGRESS=85 TAG=..." gives
        // 85; no service, a failed query or a missing field all give 0.
        val s = servizio ?: return 0
        val testo = runCatching { s.getInfo("status/bootstrap-phase") }.getOrNull().orEmpty()
        return Regex("PROGRESS=(\\d+)").find(testo)?.groupValues?.get(1)?.toIntOrNull() ?: 0
    }

    /**
     * Only says the service is bound, not that circuits are ready; pronto checks that.
     */
    fun acceso(): Boolean = servizio != null

    /** Tor ha un circuito pronto e la porta SOCKS aperta */
    fun pronto(): Boolean {
        val s = servizio ?: return false
        return runCatching {
            // Both a built circuit and an open SOCKS port are required; any exception from these
            // queries counts as not ready.
            s.getInfo("status/circuit-established")?.trim() == "1" && s.socksPort > 0
        }.getOrDefault(false)
    }

    /**
     * aspetta che Tor sia pronto a uscire, al massimo per [attesaMs],
     * riferendo l'avanzamento a [passo]; torna true al primo circuito
     * pronto, altrimenti l'esito di [pronto] passato il limite
     */
    fun aspetta(ctx: Context, attesaMs: Long = 150_000, passo: (Int) -> Unit = {}): Boolean {
        avvia(ctx)
        // Wall-clock deadline; with the default 150000 ms and 700 ms sleeps, the loop polls
        // roughly 215 times at most.
        val scaduto = System.currentTimeMillis() + attesaMs
        while (System.currentTimeMillis() < scaduto) {
            if (pronto()) return true
            // passo gets the bootstrap percentage on each poll that is not yet ready, on the
            // calling thread.
            passo(avanzamento())
            Thread.sleep(700)
        }
        // One last check after the deadline, so a circuit that came up during the final sleep
        // still counts.
        return pronto()
    }

    /** porta del SOCKS di Tor, 0 se non è ancora su */
    fun portaSocks(): Int = runCatching { servizio?.socksPort ?: 0 }.getOrDefault(0)

    // le preferenze dove si ricordano gli indirizzi delle stanze
    private fun preferenze(ctx: Context) =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * Reads the comma-separated list written by segui; only entries ending in .onion survive, so a
     * missing value gives an empty list.
     */
    fun indirizzi(ctx: Context): List<String> =
        (preferenze(ctx).getString("indirizzi", "") ?: "")
            .split(',').filter { it.endsWith(".onion") }

    /** memorizza gli indirizzi .onion validi ricevuti, se sono cambiati */
    fun segui(ctx: Context, detti: JSONArray?) {
        // A null array gives an empty range; each entry is read as text, and only 56 lowercase
        // base32 characters followed by .onion pass.
        val nuovi = (0 until (detti?.length() ?: 0))
            .map { detti?.optString(it) ?: "" }
            .filter { Regex("^[a-z2-7]{56}\\.onion$").matches(it) }
        // Saves only when something valid arrived and the list differs in content or order; an
        // array with no valid entry never erases the known addresses.
        if (nuovi.isNotEmpty() && nuovi != indirizzi(ctx)) {
            preferenze(ctx).edit().putString("indirizzi", nuovi.joinToString(",")).apply()
        }
    }

    /** legge dal Deposito gli indirizzi delle stanze e quello della stanza fissa */
    fun impara(ctx: Context) {
        // Any exception from Deposito or from reading its data is logged, and the stored addresses
        // stay as they were.
        runCatching {
            Deposito.pronto(ctx)
            val cipolle = Deposito.cipolle()
            segui(ctx, cipolle.optJSONArray("cipolle"))
            
            // ricorda l'indirizzo della stanza fissa, se ce n'e uno
            val fissa = cipolle.optString("fissa").takeIf { it.matches(Regex("^[a-z2-7]{56}\\.onion$")) }
            // The fixed address is saved only when it passes the same .onion pattern; an invalid
            // one keeps the previous value.
            if (fissa != null) preferenze(ctx).edit().putString("fissa", fissa).apply()
            
        }.onFailure { Log.w(TAG, "indirizzi delle stanze non letti", it) }
    }

    /** l'indirizzo della stanza fissa, o "" se non c'è */
    fun fissa(ctx: Context): String =
        preferenze(ctx).getString("fissa", "")?.ifBlank { "" } ?: ""

    /**
     * chiama una stanza: prova ogni indirizzo noto (e, se tutti
     * cascano, ne cerca di nuovi) e risponde il primo che apre
     */
    fun chiama(
        ctx: Context,
        isolamento: String,
        metodo: String,
        percorso: String,
        corpo: ByteArray? = null,
        tipo: String = "application/json",
        intestazioni: Map<String, String> = emptyMap()
    ): Risposta {
        // Fails before trying any address when Tor is not bound or its SOCKS port is not open yet.
        val s = servizio ?: throw Guasto("Tor non è ancora partito.")
        val porta = s.socksPort
        if (porta <= 0) throw Guasto("Tor non è ancora collegato.")

        // An empty stored list triggers one impara before the candidates are built.
        var note = indirizzi(ctx)
        if (note.isEmpty()) {
            impara(ctx)
            note = indirizzi(ctx)
        }
        // Candidates are the stored addresses followed by the fixed one, if set and not already
        // listed; with none at all the call throws.
        val tutti = (note +
            fissa(ctx).takeIf { it.endsWith(".onion") && it !in note }
                ?.let { listOf(it) }.orEmpty()).ifEmpty {
            throw Guasto("Non conosco ancora l'indirizzo delle stanze.")
        }
        // prova gli indirizzi noti e, finiti questi, ne cerca di nuovi con impara
        var ultimo: Exception? = null
        // Counts failed attempts; when it equals tutti.size every candidate has failed once.
        var provati = 0
        var nuovi: String? = null
        // The first element is repeated at the end to give one extra pass, used only to run
        // impara. With addresses A and B the loop sees A, B, A, and on the third pass provati is
        // 2.
        for (indirizzo in tutti + tutti.take(1)) { // l'ultimo giro serve a impara
            if (provati == tutti.size) {
                impara(ctx)
                // Only the first address not already tried is used.
                nuovi = indirizzi(ctx).firstOrNull { it !in tutti }
                // A fresh address gets a single attempt; its failure throws a generic Guasto
                // without the earlier error message.
                if (nuovi != null) return runCatching {
                    una(porta, nuovi, isolamento, metodo, percorso, corpo, tipo, intestazioni)
                }.getOrElse { throw Guasto("La stanza non risponde.") }
                // No new address: leave the loop and report the last failure.
                break
            }
            try {
                // The first address that completes a request returns at once, even with an HTTP
                // error status, since only exceptions move on to the next address.
                return una(porta, indirizzo, isolamento, metodo, percorso, corpo, tipo, intestazioni)
            } catch (e: Exception) {
                ultimo = e
                Log.w(TAG, "indirizzo delle stanze che non risponde", e)
            }
            provati++
        }
        // Message of the last exception from una, or a generic one if there was none.
        throw Guasto(ultimo?.message ?: "La stanza non risponde.")
    }

    /** una richiesta HTTP verso un indirizzo .onion, attraverso il SOCKS5 di Tor */
    @Throws(IOException::class)
    private fun una(
        porta: Int,
        indirizzo: String,
        isolamento: String,
        metodo: String,
        percorso: String,
        corpo: ByteArray?,
        tipo: String,
        intestazioni: Map<String, String>
    ): Risposta {
        // One socket per request; use closes it on return or on any exception.
        return Socket().use { cavo ->
            cavo.connect(InetSocketAddress("127.0.0.1", porta), 10_000)
            // The 90-second read timeout covers every read, including the SOCKS replies.
            cavo.soTimeout = 90_000

            val uscita = cavo.getOutputStream()
            val entrata = DataInputStream(cavo.getInputStream())

            // SOCKS5: saluto col username usato come circuito isolato
            uscita.write(byteArrayOf(0x05, 0x01, 0x02))
            uscita.flush()
            // The proxy must answer version 5 and choose the username/password method; any other
            // choice aborts.
            if (entrata.readByte().toInt() != 0x05 || entrata.readByte().toInt() != 0x02) {
                throw Guasto("Tor non risponde come atteso.")
            }
            // isolamento becomes the SOCKS username, cut to 200 bytes so its length fits one byte;
            // Tor keeps streams with different credentials on separate circuits.
            val user = isolamento.toByteArray(Charsets.US_ASCII).take(200).toByteArray()
            // Sub-negotiation version 1, username length and bytes, then a zero-length password.
            uscita.write(byteArrayOf(0x01, user.size.toByte()) + user + byteArrayOf(0x00))
            uscita.flush()
            // The first reply byte is the sub-negotiation version and is not checked; the second
            // is the status, where 0 means accepted.
            entrata.readByte()
            if (entrata.readByte().toInt() != 0x00) throw Guasto("Tor ha rifiutato il circuito.")

            // CONNECT all'indirizzo .onion (risolto lato Tor, mai in chiaro)
            val indirizzoB = indirizzo.toByteArray(Charsets.US_ASCII)
            // Address type 3 sends a domain name, so Tor resolves the .onion name itself; the
            // character count equals the byte count for ASCII names.
            uscita.write(byteArrayOf(0x05, 0x01, 0x00, 0x03, indirizzo.length.toByte()) +
                    indirizzoB + byteArrayOf(0x01, 0xBB.toByte())) // porta 443
            uscita.flush()
            entrata.readByte()
            val esito = entrata.readByte()
            entrata.readByte()
            // The bound address length depends on its type: 4 bytes for IPv4, a length-prefixed
            // name, or 16 bytes for IPv6; an unknown type skips nothing.
            when (entrata.readByte().toInt()) {
                0x01 -> entrata.skipBytes(4)
                0x03 -> entrata.skipBytes(entrata.readUnsignedByte())
                0x04 -> entrata.skipBytes(16)
            }
            entrata.skipBytes(2)
            // A non-zero status, e.g. 4 for host unreachable, is reported with its number.
            if (esito.toInt() != 0) {
                throw Guasto("Tor non raggiunge la stanza (codice ${esito.toInt()}).")
            }

            // richiesta HTTP
            val richiesta = StringBuilder()
            // metodo and percorso are sent as given, so percorso must already be an encoded path.
            richiesta.append("$metodo $percorso HTTP/1.1\r\n")
            richiesta.append("Host: $indirizzo\r\n")
            // With Connection: close the server ends the stream after the response, which is how
            // the read loop below knows it is done.
            richiesta.append("Connection: close\r\n")
            richiesta.append("Accept: */*\r\n")
            for ((nome, valore) in intestazioni) richiesta.append("$nome: $valore\r\n")
            // Content-Type and Content-Length are sent only with a body, so a request without
            // corpo carries neither.
            if (corpo != null) {
                richiesta.append("Content-Type: $tipo\r\n")
                richiesta.append("Content-Length: ${corpo.size}\r\n")
            }
            richiesta.append("\r\n")
            uscita.write(richiesta.toString().toByteArray(Charsets.US_ASCII))
            if (corpo != null) uscita.write(corpo)
            uscita.flush()

            val tutto = ByteArrayOutputStream()
            val buf = ByteArray(32 * 1024)
            // Reads until the peer closes the stream; more than 12 MiB (12,582,912 bytes) aborts
            // the request.
            while (true) {
                val letti = entrata.read(buf)
                if (letti < 0) break
                tutto.write(buf, 0, letti)
                if (tutto.size() > 12 * 1024 * 1024) throw Guasto("Risposta troppo grande.")
            }
            // Parsing starts only once the whole response is in memory.
            leggi(tutto.toByteArray())
        }
    }

    /**
     * apre una pagina web attraverso Tor, seguendo i rimandi
     */
    @Throws(IOException::class, URISyntaxException::class)
    fun prendi(indirizzo: String, isolamento: String, tetto: Int = 1_500_000): Risposta {
        var dove = indirizzo
        // At most five fetches; if the fifth is still a redirect the loop ends and throws.
        repeat(5) { // fino a 5 rimandi
            val pv = unaPagina(dove, isolamento, tetto)
            val luogo = pv.intestazione("Location")
            // Anything that is not a 3xx with a Location header is returned as the final page.
            if (pv.codice !in 300..399 || luogo.isBlank())
                return pv
            dove = runCatching {
                URI(dove).resolve(luogo.replace(" ", "%20")).toString()
            }.getOrElse { return pv }
        }
        throw Guasto("Troppi rimandi.")
    }

    @Throws(IOException::class, URISyntaxException::class)
    private fun unaPagina(indirizzo: String, isolamento: String, tetto: Int): Risposta {
        // Same start-up checks as chiama: no service or a closed SOCKS port ends the call.
        val porta = servizio?.socksPort ?: throw Guasto("Tor non è ancora partito.")
        if (porta <= 0) throw Guasto("Tor non è ancora collegato.")
        val uri = URI(indirizzo)
        val tls = uri.scheme.equals("https", true)
        // Only http and https are accepted; a missing scheme fails here too, and URI parsing
        // errors propagate as URISyntaxException.
        if (!tls && !uri.scheme.equals("http", true)) throw Guasto("Indirizzo non valido.")
        val dominio = uri.host ?: throw Guasto("Indirizzo non valido.")
        // An explicit port wins, otherwise 443 for https and 80 for http; URI reports -1 when no
        // port is given.
        val portaStanza = if (uri.port > 0) uri.port else if (tls) 443 else 80

        return Socket().use { cavo ->
            cavo.connect(InetSocketAddress("127.0.0.1", porta), 10_000)
            cavo.soTimeout = 90_000
            val uscita0 = cavo.getOutputStream()
            val entrata0 = DataInputStream(cavo.getInputStream())

            // SOCKS5 col circuito isolato
            uscita0.write(byteArrayOf(0x05, 0x01, 0x02))
            uscita0.flush()
            if (entrata0.readByte().toInt() != 0x05 || entrata0.readByte().toInt() != 0x02) {
                throw Guasto("Tor non risponde come atteso.")
            }
            val user = isolamento.toByteArray(Charsets.US_ASCII).take(200).toByteArray()
            uscita0.write(byteArrayOf(0x01, user.size.toByte()) + user + byteArrayOf(0x00))
            uscita0.flush()
            entrata0.readByte()
            if (entrata0.readByte().toInt() != 0x00) throw Guasto("Tor ha rifiutato il circuito.")

            // CONNECT al dominio col suo nome (lo risolve Tor)
            val dominioB = dominio.toByteArray(Charsets.US_ASCII)
            // A name longer than 255 bytes cannot fit the one-byte length field.
            if (dominioB.size > 255) throw Guasto("Indirizzo non valido.")
            // The port is written big-endian, e.g. 8080 becomes 0x1F 0x90.
            uscita0.write(byteArrayOf(0x05, 0x01, 0x00, 0x03, dominioB.size.toByte()) +
                    dominioB + byteArrayOf((portaStanza shr 8).toByte(), (portaStanza and 0xff).toByte()))
            uscita0.flush()
            entrata0.readByte()
            val esito = entrata0.readByte()
            entrata0.readByte()
            when (entrata0.readByte().toInt()) {
                0x01 -> entrata0.skipBytes(4)
                0x03 -> entrata0.skipBytes(entrata0.readUnsignedByte())
                0x04 -> entrata0.skipBytes(16)
            }
            entrata0.skipBytes(2)
            if (esito.toInt() != 0) throw Guasto("Tor non raggiunge la pagina (codice ${esito.toInt()}).")

            // con https le parti vanno sul canale cifrato
            val uscita: OutputStream
            val entrata: InputStream
            if (tls) {
                val vestite = SSLSocketFactory.getDefault() as SSLSocketFactory
                // TLS is layered over the already tunnelled socket; autoClose true makes closing
                // the TLS socket close cavo too.
                val tls2 = vestite.createSocket(cavo, dominio, portaStanza, true) as SSLSocket
                // An explicit handshake makes chain errors surface here as exceptions, before any
                // request is written.
                tls2.startHandshake()
                // il nome del certificato deve essere quello della pagina, non altro
                val verifica = HttpsURLConnection.getDefaultHostnameVerifier()
                // A socket from this factory does not check the host name, so the platform
                // verifier checks it against the negotiated session.
                if (!verifica.verify(dominio, tls2.session)) {
                    throw Guasto("Il certificato non è di questo sito.")
                }
                uscita = tls2.outputStream
                entrata = tls2.inputStream
            } else {
                // Plain http keeps using the raw SOCKS streams.
                uscita = uscita0
                entrata = entrata0
            }

            // intestazioni come da browser
            val cammino = uri.rawPath?.takeIf { it.isNotEmpty() } ?: "/"
            val domanda = uri.rawQuery?.let { "?$it" } ?: ""
            // Only GET is sent; Accept-Encoding: identity asks for an uncompressed body, since
            // leggi undoes chunking but not compression.
            val richiesta = "GET $cammino$domanda HTTP/1.1\r\n" +
                    "Host: $dominio\r\n" +
                    "Connection: close\r\n" +
                    "User-Agent: Mozilla/5.0 (Windows NT 10.0; rv:128.0) Gecko/20100101 Firefox/128.0\r\n" +
                    "Accept: text/html,application/xhtml+xml,text/plain;q=0.9,*/*;q=0.5\r\n" +
                    "Accept-Language: en-US,en;q=0.5\r\n" +
                    "Accept-Encoding: identity\r\n\r\n"
            uscita.write(richiesta.toByteArray(Charsets.US_ASCII))
            uscita.flush()

            // legge fino alla fine del flusso o al tetto; un errore di lettura chiude la lettura
            val tutto = ByteArrayOutputStream()
            val buf = ByteArray(32 * 1024)
            // The cap is checked before each read, so a page can exceed it by less than one
            // buffer; with the default 1,500,000 that is at most 1,532,767 bytes.
            while (tutto.size() < tetto) {
                // A read error, including the 90-second timeout, ends reading, and whatever
                // arrived is parsed.
                val letti = runCatching { entrata.read(buf) }.getOrDefault(-1)
                if (letti < 0) break
                tutto.write(buf, 0, letti)
            }
            val risposta = leggi(tutto.toByteArray())
            // Rebuilt to carry the requested URL, which leggi does not know.
            Risposta(risposta.codice, risposta.corpo, risposta.testa, indirizzo)
        }
    }

    /** parsing HTTP minimo: stato, intestazioni, corpo (anche a chunk) */
    private fun leggi(dati: ByteArray): Risposta {
        // cerca la riga vuota (CRLF CRLF) tra le intestazioni e il corpo
        var inizioCorpo = -1
        // Scans for the first CRLF CRLF; with fewer than four bytes the range is empty and the
        // response counts as incomplete.
        for (i in 0 until dati.size - 3) {
            if (dati[i] == 13.toByte() && dati[i + 1] == 10.toByte() &&
                dati[i + 2] == 13.toByte() && dati[i + 3] == 10.toByte()
            ) { inizioCorpo = i + 4; break }
        }
        if (inizioCorpo < 0) throw Guasto("Risposta incompleta.")
        // The header block excludes the blank line and is decoded as ISO-8859-1, one char per
        // byte.
        val testa = String(dati, 0, inizioCorpo - 4, Charsets.ISO_8859_1)
        // The status is the second space-separated token of the first line, e.g. "HTTP/1.1 404 Not
        // Found" gives 404.
        val prima = testa.substringBefore("\r\n").split(' ')
        val stato = prima.getOrNull(1)?.toIntOrNull() ?: throw Guasto("Risposta incomprensibile.")
        var corpo = dati.copyOfRange(inizioCorpo, dati.size)

        // A substring test on the lowercased headers, so it needs exactly one space after the
        // colon.
        if (testa.lowercase().contains("transfer-encoding: chunked")) {
            val invertito = ByteArrayOutputStream()
            var i = 0
            // Each chunk is a hex size line, optional extensions after ';' dropped, CRLF, data,
            // CRLF. For "5\r\nhello\r\n0\r\n\r\n" the first pass copies "hello" and moves i to 10,
            // where size 0 stops.
            while (i < corpo.size) {
                var fine = i
                while (fine < corpo.size - 1 && !(corpo[fine] == 13.toByte() && corpo[fine + 1] == 10.toByte())) fine++
                val dimHex = String(corpo, i, fine - i, Charsets.US_ASCII).substringBefore(';').trim()
                // A size line that is not hex ends decoding and keeps what was decoded so far.
                val dim = dimHex.toIntOrNull(16) ?: break
                if (dim == 0) break
                val da = fine + 2
                // A chunk cut short by a truncated stream is copied up to the end of the data.
                invertito.write(corpo, da, minOf(dim, corpo.size - da))
                // Skips the data and its trailing CRLF to reach the next size line.
                i = da + dim + 2
            }
            corpo = invertito.toByteArray()
        }
        // Non-chunked bodies are returned as received, without checking Content-Length.
        return Risposta(stato, corpo, testa)
    }

    /**
     * Log tag used by every warning in this object.
     */
    private const val TAG = ""
}
