package eu.taldevo.froway

import android.content.Context
import android.util.Base64
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * La rete del nodo di ingresso: l'abbinamento col QR, le buste chiuse con il
 * codice dell'abbinamento, il punto d'incontro sul deposito (/v1/nodi/...) e
 * i pezzi WebRTC che servono anche alle chiamate.
 */
object NodoRete {
    private const val INDIRIZZO = "https://deposito.example"
    // Il QR del nodo comincia così: il resto è il segreto dell'abbinamento.
    private const val PREFISSO = "froway-nodo:"
    private val caso = SecureRandom()

    private fun sha(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE)

    /** Un telefono abbinato: il codice del QR è il segreto, la casella ne deriva. */
    class Abbinamento(val nome: String, val casella: String, val codice: String, val creato: Long) {
        fun json(): JSONObject = JSONObject().put("nome", nome).put("casella", casella)
            .put("codice", codice).put("creato", creato)

        companion object {
            fun da(j: JSONObject) = Abbinamento(j.optString("nome"), j.getString("casella"),
                j.getString("codice"), j.optLong("creato"))
        }
    }

    fun nuovo(nome: String): Abbinamento = daCodice(PREFISSO + aCaso(32), nome)!!

    /** L'abbinamento scritto nel QR del nodo; null se il testo non è un QR di nodo. */
    fun daCodice(testo: String, nome: String = "Il tuo nodo"): Abbinamento? {
        val codice = testo.trim()
        if (!codice.startsWith(PREFISSO) || codice.length < PREFISSO.length + 40) return null
        val casella = sha("froway-casella|$codice").joinToString("") { "%02x".format(it) }.take(32)
        return Abbinamento(nome, casella, codice, System.currentTimeMillis())
    }

    fun aCaso(n: Int): String = b64(ByteArray(n).also(caso::nextBytes))

    // ── buste: AES-GCM con una chiave per verso ("p" dal telefono, "r" dal nodo) ──

    private fun cifra(a: Abbinamento, verso: String, modo: Int, v: ByteArray) =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(modo, SecretKeySpec(sha("froway-nodo|$verso|${a.codice}"), "AES"), GCMParameterSpec(128, v))
            updateAAD(a.casella.toByteArray(Charsets.US_ASCII))
        }

    fun chiudi(a: Abbinamento, verso: String, dati: JSONObject): String {
        val v = ByteArray(12).also(caso::nextBytes)
        return b64(v + cifra(a, verso, Cipher.ENCRYPT_MODE, v).doFinal(dati.toString().toByteArray()))
    }

    /** null se la busta non è di questo abbinamento, o di quel verso. */
    fun apri(a: Abbinamento, verso: String, busta: String): JSONObject? = runCatching {
        val b = Base64.decode(busta, Base64.NO_WRAP or Base64.NO_PADDING or Base64.URL_SAFE)
        JSONObject(String(cifra(a, verso, Cipher.DECRYPT_MODE, b.copyOf(12)).doFinal(b, 12, b.size - 12)))
    }.getOrNull()

    // ── il punto d'incontro ──

    class Risposta(val codice: Int, val json: JSONObject)

    /** POST bloccante al deposito; [attesaMs] è il tempo di lettura (le attese lunghe). */
    fun chiama(percorso: String, corpo: JSONObject, attesaMs: Int = 20_000): Risposta {
        val c = URL(INDIRIZZO + percorso).openConnection() as HttpURLConnection
        c.connectTimeout = 15_000
        c.readTimeout = attesaMs
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        try {
            c.outputStream.use { it.write(corpo.toString().toByteArray()) }
            val codice = c.responseCode
            val testo = (if (codice in 200..299) c.inputStream else c.errorStream)?.use { String(it.readBytes()) }.orEmpty()
            return Risposta(codice, runCatching { JSONObject(testo) }.getOrDefault(JSONObject()))
        } finally {
            c.disconnect()
        }
    }

    /** I server STUN/TURN dal deposito; null se non risponde o, con una casella, se quel nodo è spento. */
    fun ghiaccio(casella: String): List<PeerConnection.IceServer>? = runCatching {
        val r = chiama("/v1/nodi/ghiaccio", JSONObject().put("casella", casella))
        if (r.codice != 200 || (casella.isNotEmpty() && !r.json.optBoolean("acceso"))) return null
        val a = r.json.optJSONArray("ghiaccio") ?: JSONArray()
        (0 until a.length()).map { i ->
            val s = a.getJSONObject(i)
            val urls = s.optJSONArray("urls") ?: JSONArray()
            PeerConnection.IceServer.builder((0 until urls.length()).map { urls.getString(it) })
                .setUsername(s.optString("utente")).setPassword(s.optString("parola")).createIceServer()
        }
    }.getOrNull()

    /** L'indirizzo di [host] solo se è su internet: mai la rete di casa, mai questo dispositivo. */
    fun pubblico(host: String): String? = runCatching {
        InetAddress.getAllByName(host).firstOrNull { a ->
            val b = a.address
            !(a.isAnyLocalAddress || a.isLoopbackAddress || a.isSiteLocalAddress ||
                a.isLinkLocalAddress || a.isMulticastAddress ||
                (a is Inet6Address && (b[0].toInt() and 0xfe) == 0xfc) ||            // fc00::/7
                (a is Inet4Address && b[0].toInt() == 100 && (b[1].toInt() and 0xc0) == 64)) // 100.64/10
        }?.hostAddress
    }.getOrNull()

    // ── WebRTC ──

    val egl: EglBase by lazy { EglBase.create() }
    @Volatile private var unica: PeerConnectionFactory? = null

    @Synchronized
    fun fabbrica(ctx: Context): PeerConnectionFactory = unica ?: run {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(ctx.applicationContext).createInitializationOptions())
        PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
    }.also { unica = it }

    fun regole(ice: List<PeerConnection.IceServer>) = PeerConnection.RTCConfiguration(ice)

    /** Osserva una connessione: lo stato ICE, quando è collegata, i canali che arrivano. */
    open class Osservatore : PeerConnection.Observer {
        @Volatile var stato: PeerConnection.IceConnectionState? = null; private set
        val collegato = CountDownLatch(1)
        internal val raccolto = CountDownLatch(1)

        open fun cambiato(s: PeerConnection.IceConnectionState) {}
        open fun canale(d: DataChannel) {}

        override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {
            stato = s
            if (s == PeerConnection.IceConnectionState.CONNECTED ||
                s == PeerConnection.IceConnectionState.COMPLETED) collegato.countDown()
            cambiato(s)
        }
        override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {
            if (s == PeerConnection.IceGatheringState.COMPLETE) raccolto.countDown()
        }
        override fun onDataChannel(d: DataChannel) = canale(d)
        override fun onSignalingChange(s: PeerConnection.SignalingState) {}
        override fun onIceConnectionReceivingChange(b: Boolean) {}
        override fun onIceCandidate(c: IceCandidate) {}
        override fun onIceCandidatesRemoved(c: Array<out IceCandidate>) {}
        override fun onAddStream(m: MediaStream) {}
        override fun onRemoveStream(m: MediaStream) {}
        override fun onRenegotiationNeeded() {}
    }

    private class Esito : SdpObserver {
        val fatto = CompletableFuture<SessionDescription?>()
        override fun onCreateSuccess(sd: SessionDescription) { fatto.complete(sd) }
        override fun onSetSuccess() { fatto.complete(null) }
        override fun onCreateFailure(e: String?) { fatto.completeExceptionally(IllegalStateException(e)) }
        override fun onSetFailure(e: String?) { fatto.completeExceptionally(IllegalStateException(e)) }
    }

    /** Crea l'offerta o la risposta, la imposta e aspetta i candidati (niente trickle). Blocca. */
    fun descrizione(pc: PeerConnection, oss: Osservatore, offerta: Boolean): SessionDescription {
        val e = Esito()
        if (offerta) pc.createOffer(e, MediaConstraints()) else pc.createAnswer(e, MediaConstraints())
        imposta(pc, e.fatto.get(15, TimeUnit.SECONDS)!!, true)
        // Allo scadere si parte con i candidati trovati fin qui.
        oss.raccolto.await(10, TimeUnit.SECONDS)
        return pc.localDescription
    }

    fun imposta(pc: PeerConnection, sd: SessionDescription, locale: Boolean) {
        val e = Esito()
        if (locale) pc.setLocalDescription(e, sd) else pc.setRemoteDescription(e, sd)
        e.fatto.get(15, TimeUnit.SECONDS)
    }
}
