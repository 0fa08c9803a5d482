package eu.taldevo.froway

import android.content.Context
import android.util.Log
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import java.util.concurrent.TimeUnit

/** Un solo collegamento WebRTC col proprio nodo, aperto una volta e riusato
 *  finché resta vivo. */
object Collegamento {

    private const val TAG = "FroWay"

    @Volatile private var pc: PeerConnection? = null
    @Volatile internal var oss: NodoRete.Osservatore? = null
    @Volatile internal var app: Context? = null

    /** La connessione col nodo c'è e vive ora. Niente rete: legge lo stato
     *  ICE dell'osservatore. */
    val su: Boolean get() {
        val s = oss?.stato
        return s == PeerConnection.IceConnectionState.CONNECTED ||
               s == PeerConnection.IceConnectionState.COMPLETED
    }

    /** Apre (o tiene) il collegamento col nodo. Se già vivo non fa nulla.
       Blocca: va chiamato da un thread o da una coroutine, mai dall'UI. */
    @Synchronized
    fun assicura(ctx: Context, a: NodoRete.Abbinamento): Boolean {
        app = ctx.applicationContext
        // Reused only while ICE is CONNECTED or COMPLETED. Any other state drops the old
        // connection before a new one is opened.
        if (pc != null && su) return true
        chiudi()
        return try { apri(ctx.applicationContext, a).also { if (!it) chiudi() } } catch (e: Exception) {
            Log.w(TAG, "nodo non raggiunto", e); chiudi(); false
        }
    }

    private fun apri(ctx: Context, a: NodoRete.Abbinamento): Boolean {
        val ghiaccio = NodoRete.ghiaccio(a.casella) ?: run { Log.i(TAG, "nodo spento"); return false }
        val os = object : NodoRete.Osservatore() {
            override fun cambiato(s: PeerConnection.IceConnectionState) {
                if (s == PeerConnection.IceConnectionState.FAILED ||
                    s == PeerConnection.IceConnectionState.CLOSED ||
                    (s == PeerConnection.IceConnectionState.DISCONNECTED && !aspettaRitorno(this))) {
                    // Only the current observer may close. An observer from a replaced connection
                    // must not tear down the new one.
                    if (oss === this) { chiudi(); app?.let { Ingresso.nodoCaduto(it) } }
                }
            }
        }
        val pcN = NodoRete.fabbrica(ctx).createPeerConnection(NodoRete.regole(ghiaccio), os)
            ?: return false
        // Stored before signalling, so the chiudi in assicura's catch also releases pcN on
        // failure.
        pc = pcN; oss = os
        // un primo canale serve ad avviare la connessione
        pcN.createDataChannel("s", DataChannel.Init())
        val offer = NodoRete.descrizione(pcN, os, true)
        // Random value n must come back unchanged in the opened reply. Any reply with another n is
        // rejected.
        val n = NodoRete.aCaso(16)
        val r = NodoRete.chiama("/v1/nodi/bussa", JSONObject().put("casella", a.casella).put("busta", NodoRete.chiudi(a, "p", JSONObject().put("sdp", offer.description).put("n", n).put("t", System.currentTimeMillis()/1000))), 40000)
        if (r.codice != 200) { Log.i(TAG, "nodo: ${r.codice} ${r.json.optString("errore")}"); return false }
        val aperta = NodoRete.apri(a, "r", r.json.optString("busta"))
        if (aperta == null || aperta.optString("n") != n) { Log.w(TAG, "nodo: risposta non sua"); return false }
        NodoRete.imposta(pcN, SessionDescription(SessionDescription.Type.ANSWER, aperta.optString("sdp")), false)
        // False if ICE does not report connected within 25 seconds.
        return os.collegato.await(25, TimeUnit.SECONDS)
    }

    // se l'ICE è DISCONNECTED non si chiude subito: si aspettano 8 secondi e
    // si chiude solo se lo stesso osservatore è ancora disconnesso.
    internal fun aspettaRitorno(osservatore: NodoRete.Osservatore): Boolean {
        Thread {
            Thread.sleep(8_000L)
            // The connection was replaced or closed meanwhile, so there is nothing to do.
            if (oss !== osservatore) return@Thread
            if (osservatore.stato == PeerConnection.IceConnectionState.DISCONNECTED) {
                chiudi(); app?.let { Ingresso.nodoCaduto(it) }
            }
        }.start()
        return true
    }

    /** Un canale verso ip:porta attraverso il nodo, sulla connessione viva.
     *  Null se il ponte casca. Non tocca la connessione col nodo. */
    fun canale(ip: String, porta: Int): Canale? {
        val s = pc ?: return null
        if (!su) return null
        val dc = runCatching { s.createDataChannel("t|$ip|$porta", DataChannel.Init().apply { ordered = true }) }.getOrNull() ?: return null
        val c = Canale(dc)
        // The channel must open within 15 s and then answer "ok" within 20 s. Otherwise it is
        // closed and null is returned.
        return if (c.aspettaAperto(15_000) && c.aspettaEsito(20_000) == "ok") c else { c.chiudi(); null }
        // chi lo usa dev'essere su un thread, non sull'interfaccia.
    }

    @Synchronized
    fun chiudi() {
        // Fields are cleared under the lock first. Close and dispose run on another thread so
        // callers don't block, and each is wrapped so dispose still runs if close throws.
        val s = pc; pc = null; oss = null
        if (s != null) Thread { runCatching { s.close() }; runCatching { s.dispose() } }.start()
    }
}
