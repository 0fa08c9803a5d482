package eu.taldevo.froway

import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

import org.webrtc.DataChannel

/**
 * Collega un DataChannel a un socket: i messaggi binari del canale vanno
 * scritti sul socket, quel che si legge dal socket parte sul canale.
 * I messaggi di testo sono la risposta attesa da [aspettaEsito].
 */
class Canale(
    val dc: DataChannel,
    private val conta: (Int) -> Unit = {}
) : DataChannel.Observer {

    // Written before esito is released, so a waiter sees it. Later text messages overwrite it.
    @Volatile private var risposta: String = ""
    private val esito = CountDownLatch(1)
    private val aperto = CountDownLatch(1)
    /** i byte binari in arrivo, da scrivere sul socket. */
    private val coda = LinkedBlockingQueue<ByteArray>()
    @Volatile private var presa: Socket? = null
    @Volatile var chiuso = false
        private set

    init { dc.registerObserver(this) }

    override fun onStateChange() {
        when (dc.state()) {
            DataChannel.State.OPEN -> aperto.countDown()
            // A closing channel also closes the socket and stops both threads.
            DataChannel.State.CLOSING, DataChannel.State.CLOSED -> chiudi()
            else -> {}
        }
    }
    override fun onBufferedAmountChange(prima: Long) {}

    override fun onMessage(b: DataChannel.Buffer) {
        // Copies the remaining bytes into an array of its own.
        val t = b.data.remaining()
        val bytes = ByteArray(t).also { b.data.get(it) }
        if (!b.binary) {
            // testo: la risposta attesa da aspettaEsito
            risposta = String(bytes, Charsets.UTF_8)
            esito.countDown()
        } else {
            // conta gets byte counts in both directions: here what arrives, in nodo-su what is
            // sent.
            conta(t)
            // binario: va scritto sul socket
            if (t > 0) coda.offer(bytes)
        }
    }

    fun aspettaAperto(attesaMs: Long): Boolean {
        if (dc.state() == DataChannel.State.OPEN) return true
        // chiudi also releases this latch, so state is checked again. A timeout and a closure both
        // give false.
        aperto.await(attesaMs, TimeUnit.MILLISECONDS)
        return dc.state() == DataChannel.State.OPEN
    }

    /** Aspetta la risposta di testo; "" se non arriva in tempo. */
    @Throws(InterruptedException::class)
    fun aspettaEsito(attesaMs: Long): String {
        // Returns early if chiudi runs, giving "" unless a text message already came.
        esito.await(attesaMs, TimeUnit.MILLISECONDS)
        return risposta
    }

    fun dici(t: String): Result<Boolean> = runCatching {
        dc.send(DataChannel.Buffer(ByteBuffer.wrap(t.toByteArray(Charsets.UTF_8)), false))
    }

    /**
     * Collega il canale al socket `p`: un thread scrive su `esce` i byte
     * accodati, un altro legge da `entra` e li manda sul canale. Quando uno
     * dei due finisce, tutto si chiude.
     */
    fun collega(p: Socket, entra: InputStream = p.getInputStream(), esce: OutputStream = p.getOutputStream()) {
        // Stored before checking chiuso, so a chiudi running at the same time can still close it.
        presa = p
        if (chiuso) { runCatching { p.close() }; return }
        Thread({
            try {
                while (true) {
                    val b = coda.take()
                    // The writer stops at the first empty array it takes.
                    if (b.isEmpty()) break // array vuoto: segnale di chiudi()
                    esce.write(b); esce.flush()
                }
            } catch (_: Exception) {}
            runCatching { p.close() }
            chiudi()
        }, "nodo-giu").start()
        Thread({
            val buf = ByteArray(16384)
            try {
                while (!chiuso) {
                    val n = entra.read(buf)
                    if (n < 0) break
                    conta(n)
                    // contropressione: aspetta finche' il canale ha piu' di 2 MiB in coda
                    while (!chiuso && dc.bufferedAmount() > 2 * 1024 * 1024) Thread.sleep(5)
                    // buf is reused by the next read, so only the first n bytes are copied. A
                    // failed send ends the loop.
                    if (!dc.send(DataChannel.Buffer(ByteBuffer.wrap(buf.copyOf(n)), true))) break
                }
            } catch (_: Exception) {}
            chiudi()
        }, "nodo-su").start()
    }

    fun chiudi() {
        // Later calls return at once.
        if (chiuso) return
        chiuso = true
        // Wakes the writer blocked in take().
        coda.offer(ByteArray(0))
        esito.countDown(); aperto.countDown()
        // With the channel closing, the writer drains the queue and then closes the socket.
        val stato = dc.state()
        if (stato != DataChannel.State.CLOSING && stato != DataChannel.State.CLOSED) runCatching { presa?.close() }
        runCatching { dc.close() }
    }
}
