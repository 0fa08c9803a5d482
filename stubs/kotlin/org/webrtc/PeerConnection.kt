// STAND-IN: WebRTC's PeerConnection (io.github.webrtc-sdk:android), whose engine is native and
// cannot run on a JVM. Peer connections of the same JVM find each other through the SDP they
// exchange over the app's own signalling (the SDP names its connection); once both sides have set
// both descriptions, ICE goes CONNECTED, data channels open in pairs and carry bytes for real, and
// each side's tracks reach the other as empty tracks. A side that closes leaves the other
// DISCONNECTED, then FAILED. Only the members the app calls.
package org.webrtc

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class PeerConnection internal constructor(private val oss: Observer) {
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }
    enum class IceTransportsType { NONE, RELAY, NOHOST, ALL }

    interface Observer {
        fun onSignalingChange(s: SignalingState)
        fun onIceConnectionChange(s: IceConnectionState)
        fun onIceConnectionReceivingChange(b: Boolean)
        fun onIceGatheringChange(s: IceGatheringState)
        fun onIceCandidate(c: IceCandidate)
        fun onIceCandidatesRemoved(c: Array<out IceCandidate>)
        fun onAddStream(m: MediaStream)
        fun onRemoveStream(m: MediaStream)
        fun onDataChannel(d: DataChannel)
        fun onRenegotiationNeeded()
        fun onAddTrack(r: RtpReceiver, m: Array<out MediaStream>) {}
    }

    class IceServer(@JvmField val urls: List<String>, @JvmField val username: String, @JvmField val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var utente = ""
            private var parola = ""
            fun setUsername(u: String) = apply { utente = u }
            fun setPassword(p: String) = apply { parola = p }
            fun createIceServer() = IceServer(urls, utente, parola)
        }
        companion object {
            @JvmStatic fun builder(urls: List<String>) = Builder(urls)
        }
    }

    class RTCConfiguration(@JvmField val iceServers: List<IceServer>) {
        @JvmField var iceTransportsType = IceTransportsType.ALL
    }

    private val nome = UUID.randomUUID().toString()
    // one thread per connection: its callbacks arrive in order, as from WebRTC's signalling thread
    private val fila = Executors.newSingleThreadScheduledExecutor { Thread(it, "webrtc-finto").apply { isDaemon = true } }
    @Volatile private var locale: SessionDescription? = null
    @Volatile private var remota: SessionDescription? = null
    @Volatile private var altro: PeerConnection? = null
    @Volatile private var collegata = false
    @Volatile private var chiusa = false
    private val canali = CopyOnWriteArrayList<DataChannel>()
    private val tracce = CopyOnWriteArrayList<MediaStreamTrack>()

    init { tutte[nome] = this }

    val localDescription: SessionDescription? get() = locale

    private fun sdp(tipo: SessionDescription.Type) =
        SessionDescription(tipo, "v=0\r\no=- 0 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=x-finto:$nome\r\n")

    // a connection already disposed takes no more work
    private fun fai(dopoMs: Long = 0, lavoro: () -> Unit) { runCatching { fila.schedule(Runnable { lavoro() }, dopoMs, TimeUnit.MILLISECONDS) } }

    /**
     * The offer here is fixed SDP that carries only this connection's name, with no media, codec
     * or ICE lines, and the constraints are ignored. WebRTC instead builds the SDP from the
     * connection's tracks, channels and candidates.
     */
    fun createOffer(o: SdpObserver, c: MediaConstraints) = fai { o.onCreateSuccess(sdp(SessionDescription.Type.OFFER)) }

    fun createAnswer(o: SdpObserver, c: MediaConstraints) = fai {
        if (remota == null) o.onCreateFailure("nessuna offerta") else o.onCreateSuccess(sdp(SessionDescription.Type.ANSWER))
    }

    fun setLocalDescription(o: SdpObserver, sd: SessionDescription) = fai {
        locale = sd
        o.onSetSuccess()
        // Gathering goes from GATHERING to COMPLETE at once, and onIceCandidate and
        // onSignalingChange are never called. WebRTC reports each candidate it finds and each
        // signaling state.
        oss.onIceGatheringChange(IceGatheringState.GATHERING)
        oss.onIceGatheringChange(IceGatheringState.COMPLETE)
        collega()
    }

    fun setRemoteDescription(o: SdpObserver, sd: SessionDescription) = fai {
        // A remote SDP is accepted only if it names a connection of this JVM that is not yet
        // closed, unlike WebRTC, which takes any valid SDP.
        val p = Regex("a=x-finto:(\\S+)").find(sd.description)?.groupValues?.get(1)?.let { tutte[it] }
        if (p == null || p.chiusa) { o.onSetFailure("connessione sconosciuta"); return@fai }
        remota = sd; altro = p
        o.onSetSuccess()
        collega()
    }

    // Once both sides hold both descriptions: ICE up, channels paired, tracks handed over.
    private fun collega() {
        val p = altro ?: return
        synchronized(tutte) {
            if (collegata || locale == null || remota == null || p.altro !== this || p.locale == null || p.remota == null) return
            collegata = true; p.collegata = true
        }
        for (x in listOf(this, p)) { x.cambia(IceConnectionState.CHECKING); x.cambia(IceConnectionState.CONNECTED) }
        canali.forEach { specchia(it, p) }
        p.canali.forEach { p.specchia(it, this) }
        tracce.forEach { p.riceve(it) }
        p.tracce.forEach { riceve(it) }
    }

    private fun cambia(s: IceConnectionState) = fai { oss.onIceConnectionChange(s) }

    private fun specchia(d: DataChannel, p: PeerConnection) {
        val m = DataChannel(d.label())
        m.altro = d; d.altro = m
        p.canali.add(m)
        p.fai { p.oss.onDataChannel(m); m.apri(); d.apri() }
    }

    private fun riceve(t: MediaStreamTrack) {
        val copia = if (t is VideoTrack) VideoTrack(t.id()) else AudioTrack(t.id())
        fai { oss.onAddTrack(RtpReceiver(copia), arrayOf()) }
    }

    fun createDataChannel(etichetta: String, init: DataChannel.Init): DataChannel {
        val d = DataChannel(etichetta)
        canali.add(d)
        val p = altro
        if (collegata && p != null) specchia(d, p)
        return d
    }

    fun addTrack(t: MediaStreamTrack, streamIds: List<String>): RtpSender {
        tracce.add(t)
        return RtpSender(t)
    }

    fun close() {
        if (chiusa) return
        chiusa = true
        canali.forEach { it.close() }
        cambia(IceConnectionState.CLOSED)
        val p = altro ?: return
        if (!p.chiusa && collegata) {
            p.cambia(IceConnectionState.DISCONNECTED)
            p.fai(2000) { if (!p.chiusa) p.oss.onIceConnectionChange(IceConnectionState.FAILED) }
        }
    }

    /**
     * Disposing here does not close the connection, while WebRTC's dispose also closes it.
     */
    fun dispose() {
        tutte.remove(nome)
        fila.shutdown()
        fila.awaitTermination(1, TimeUnit.SECONDS)
    }

    companion object {
        private val tutte = ConcurrentHashMap<String, PeerConnection>()
    }
}
