// STAND-IN: WebRTC's DataChannel (io.github.webrtc-sdk:android). Channels come in pairs that
// PeerConnection (stand-in) joins when the two connections link: what one side sends reaches the
// other side's observer, in order, on a thread of its own; messages that arrive before an observer
// is registered wait for it. Closing one side closes both.
package org.webrtc

import java.nio.ByteBuffer
import java.util.concurrent.Executors

class DataChannel internal constructor(private val etichetta: String) {
    class Init { @JvmField var ordered = true }
    class Buffer(@JvmField val data: ByteBuffer, @JvmField val binary: Boolean)
    enum class State { CONNECTING, OPEN, CLOSING, CLOSED }

    interface Observer {
        fun onBufferedAmountChange(previousAmount: Long)
        fun onStateChange()
        fun onMessage(buffer: Buffer)
    }

    @Volatile internal var altro: DataChannel? = null
    @Volatile private var stato = State.CONNECTING
    private var osservatore: Observer? = null
    private val inAttesa = ArrayList<Buffer>()
    private val posta = Executors.newSingleThreadExecutor { Thread(it, "canale-finto").apply { isDaemon = true } }

    private fun avvisa(lavoro: (Observer) -> Unit) {
        runCatching { posta.execute { synchronized(this) { osservatore }?.let(lavoro) } }
    }

    fun registerObserver(o: Observer) {
        val prima = synchronized(this) { osservatore = o; inAttesa.toList().also { inAttesa.clear() } }
        prima.forEach { b -> avvisa { it.onMessage(b) } }
    }

    fun unregisterObserver() { synchronized(this) { osservatore = null } }
    fun label(): String = etichetta
    fun state(): State = stato
    fun bufferedAmount(): Long = 0

    fun send(b: Buffer): Boolean {
        val a = altro
        if (a == null || stato != State.OPEN) return false
        a.arriva(Buffer(ByteBuffer.wrap(ByteArray(b.data.remaining()).also { b.data.get(it) }), b.binary))
        return true
    }

    private fun arriva(b: Buffer) {
        val subito = synchronized(this) { if (osservatore == null) { inAttesa.add(b); false } else true }
        if (subito) avvisa { it.onMessage(b) }
    }

    internal fun apri() {
        if (stato != State.CONNECTING) return
        stato = State.OPEN
        avvisa { it.onStateChange() }
    }

    fun close() {
        if (stato == State.CLOSED) return
        stato = State.CLOSED
        avvisa { it.onStateChange() }
        altro?.close()
    }

    fun dispose() { posta.shutdown() }
}
