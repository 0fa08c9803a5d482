// STAND-IN: tor-android's TorService (info.guardianproject:tor-android), whose Tor is native. It
// reads the app's torrc (getTorrc) into its configuration, which the control connection then
// changes, and opens a local SOCKS5 port with no onion routing: a .onion name on port 443 goes over
// TLS to the stubs server (127.0.0.1:443), which serves it by that name; any other name or address
// is reached directly (stubs/hosts points the stubs' names at 127.0.0.1). With DisableNetwork 1 it
// refuses to connect. It does not go through the Socks5Proxy or bridges of its configuration.
// Under Robolectric the binding is set up by eu.taldevo.stubs.TorFinto.lega.
package org.torproject.jni

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import net.freehaven.tor.control.TorControlConnection
import java.io.DataInputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import javax.net.ssl.SSLSocketFactory

class TorService : Service() {
    inner class LocalBinder : Binder() {
        val service: TorService get() = this@TorService
    }

    private val legame = LocalBinder()
    private var ascolto: ServerSocket? = null
    private val controllo = TorControlConnection()
    val torControlConnection: TorControlConnection get() = controllo.also { avvia() }

    override fun onBind(i: Intent?): IBinder = legame

    override fun onCreate() {
        super.onCreate()
        avvia()
    }

    // Tor "starts" once, at creation or at first use (a binding set up by TorFinto creates nothing).
    @Synchronized private fun avvia() {
        if (ascolto != null) return
        runCatching { getTorrc(this).readLines() }.getOrDefault(emptyList())
            .map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
            .let { controllo.setConf(it) }
        val s = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        ascolto = s
        Thread({
            while (!s.isClosed) {
                val c = runCatching { s.accept() }.getOrNull() ?: continue
                Thread({ runCatching { servi(c) }.onFailure { runCatching { c.close() } } }, "tor-finto").start()
            }
        }, "tor-finto-ascolta").apply { isDaemon = true; start() }
    }

    override fun onDestroy() {
        runCatching { ascolto?.close() }
        super.onDestroy()
    }

    fun getSocksPort(): Int { avvia(); return ascolto?.localPort ?: -1 }

    fun getInfo(chiave: String): String? = when (chiave.also { avvia() }) {
        "status/bootstrap-phase" -> "NOTICE BOOTSTRAP PROGRESS=100 TAG=done SUMMARY=\"Done\""
        "status/circuit-established" -> if (rete()) "1" else "0"
        else -> null
    }

    private fun rete() = controllo.conf["DisableNetwork"]?.firstOrNull() != "1"

    // SOCKS5: greeting (user/password taken and ignored: it only isolates circuits), CONNECT, pipe.
    private fun servi(c: Socket) {
        val entra = DataInputStream(c.getInputStream())
        val esce = c.getOutputStream()
        if (entra.readUnsignedByte() != 5) { c.close(); return }
        val metodi = ByteArray(entra.readUnsignedByte()).also { entra.readFully(it) }
        if (2 in metodi) {
            esce.write(byteArrayOf(5, 2))
            entra.readUnsignedByte()
            entra.skipBytes(entra.readUnsignedByte()); entra.skipBytes(entra.readUnsignedByte())
            esce.write(byteArrayOf(1, 0))
        } else esce.write(byteArrayOf(5, 0))
        entra.readUnsignedByte(); entra.readUnsignedByte(); entra.readUnsignedByte()
        val host = when (entra.readUnsignedByte()) {
            1 -> InetAddress.getByAddress(ByteArray(4).also { entra.readFully(it) }).hostAddress
            3 -> String(ByteArray(entra.readUnsignedByte()).also { entra.readFully(it) }, Charsets.US_ASCII)
            else -> InetAddress.getByAddress(ByteArray(16).also { entra.readFully(it) }).hostAddress
        }
        val porta = entra.readUnsignedShort()
        val via = runCatching {
            check(rete()) { "rete spenta" }
            if (host.endsWith(".onion") && porta == 443)
                SSLSocketFactory.getDefault().createSocket("127.0.0.1", 443).also { (it as javax.net.ssl.SSLSocket).startHandshake() }
            else Socket(host, porta)
        }.getOrNull()
        esce.write(byteArrayOf(5, if (via == null) 4 else 0, 0, 1, 0, 0, 0, 0, 0, 0)); esce.flush()
        if (via == null) { c.close(); return }
        travasa(entra, via.getOutputStream(), c, via)
        travasa(via.getInputStream(), esce, c, via)
    }

    private fun travasa(da: InputStream, a: OutputStream, vararg chiudi: Socket) = Thread({
        runCatching { da.copyTo(a, 16384).also { a.flush() } }
        chiudi.forEach { runCatching { it.close() } }
    }, "tor-finto-tubo").start()

    companion object {
        @JvmStatic fun getTorrc(ctx: Context): File = File(ctx.getDir("TorService", Context.MODE_PRIVATE), "torrc")
    }
}
