package eu.taldevo.froway

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import eu.taldevo.chat.ChiaviDispositivo
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import org.webrtc.EglBase
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

/**
 * Le chiamate di gruppo: ogni telefono ha una connessione con ognuno degli
 * altri. I segnali sono lettere "cg-…" ai telefoni del gruppo: l'invito, chi
 * entra, offerta e risposta fra due, chi esce. Fra due telefoni offre sempre
 * quello con l'id più basso, così non si incrociano.
 */
object ChiamateGruppo {
    private const val TAG = "FroWay"
    private const val SQUILLO = 880012

    enum class Stato { FERMA, SQUILLA, DENTRO }

    class Partecipante(val nome: String) {
        @Volatile var collegato = false; internal set
        @Volatile internal var pc: PeerConnection? = null
        @Volatile internal var video: VideoTrack? = null
    }

    @Volatile var ascolta: (() -> Unit)? = null
    @Volatile var stato = Stato.FERMA; private set
    /** Quando si è collegato il primo degli altri; 0 finché si aspetta. */
    @Volatile var dal = 0L; private set
    private val tutti = ConcurrentHashMap<String, Partecipante>()   // per dispositivo
    val altri: Map<String, Partecipante> get() = tutti
    @Volatile var ultimaFine = ""; private set
    @Volatile var nomeGruppo = ""; private set
    @Volatile var daChi = ""; private set
    /** Mentre squilla: un altro del gruppo ha già risposto, e la chiamata resta anche se chi chiama esce. */
    @Volatile private var altriDentro = false
    @Volatile var video = false; private set
    @Volatile var microfono = true; private set
    @Volatile var camera = true; private set
    @Volatile var vivavoce = false; private set
    val contestoVideo: EglBase.Context? get() = if (video && stato != Stato.FERMA) NodoRete.egl.eglBaseContext else null

    private val principale = Handler(Looper.getMainLooper())
    private lateinit var app: Context
    @Volatile private var gruppo: Gruppi.Gruppo? = null
    @Volatile private var id = ""
    @Volatile private var mezzi: Chiamate.Mezzi? = null
    private var mio: VideoSink? = null
    private var schermi: Map<String, VideoSink> = emptyMap()

    private fun dillo() { principale.post { ascolta?.invoke() } }

    private fun fuori(lavoro: () -> Unit) =
        Thread { runCatching(lavoro).onFailure { Log.w(TAG, "chiamata di gruppo", it) } }.start()

    private fun manda(g: Gruppi.Gruppo, c: String, tipo: String, extra: JSONObject = JSONObject(),
                      soloA: String = "", sveglia: Boolean = false): Int =
        Posta.perChiamata(app, Gruppi.comePersona(app, g), extra.put("t", tipo).put("g", g.id).put("c", c),
            soloA, "", sveglia)

    /** Riapre lo schermo della chiamata, senza farne un secondo. */
    fun schermata(ctx: Context): Intent = Intent(ctx, ChiamataGruppoActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

    private fun inizia(g: Gruppi.Gruppo, c: String, video: Boolean, daChi: String, s: Stato) {
        gruppo = g; id = c; nomeGruppo = g.nome; this.video = video; this.daChi = daChi; altriDentro = false
        dal = 0L; ultimaFine = ""; microfono = true; camera = true; vivavoce = video; stato = s
        Chiamate.canale(app)
        Chiamate.ritiraFinche(app) { id == c && stato != Stato.FERMA }
        dillo()
    }

    private fun dentro(): String? {
        mezzi = runCatching { Chiamate.Mezzi(app, video) }.getOrElse { Log.w(TAG, "chiamata di gruppo", it); return "Il microfono non si apre." }
        stato = Stato.DENTRO
        Chiamate.audio(app, true, vivavoce)
        ServizioChiamataGruppo.avvia(app)
        return null
    }

    fun avvia(ctx: Context, g: Gruppi.Gruppo, video: Boolean): String? {
        if (stato != Stato.FERMA || Chiamate.stato != Chiamate.Stato.FERMA) return "C'è già una chiamata in corso."
        if (!Chiamate.haIPermessi(ctx, video)) return if (video) "Per videochiamare servono il microfono e la fotocamera." else "Per chiamare serve il microfono."
        if (g.fuori) return "Non fai più parte di questo gruppo."
        app = ctx.applicationContext
        val c = NodoRete.aCaso(12)
        inizia(g, c, video, "", Stato.SQUILLA)
        dentro()?.let { chiudi(); return it }
        dillo()
        fuori {
            if (manda(g, c, "cg-invito", JSONObject().put("v", video).put("q", System.currentTimeMillis()), sveglia = true) == 0)
                principale.post { if (id == c) chiudi("Nessuno del gruppo è raggiungibile.") }
        }
        principale.postDelayed({ if (id == c && stato == Stato.DENTRO && tutti.isEmpty()) chiudi("Nessuno ha risposto.") }, 60_000)
        return null
    }

    fun rispondi(ctx: Context): String? {
        if (stato != Stato.SQUILLA) return null
        val g = gruppo ?: return null
        if (!Chiamate.haIPermessi(ctx, video)) return if (video) "Per rispondere servono il microfono e la fotocamera." else "Per rispondere serve il microfono."
        NotificationManagerCompat.from(app).cancel(SQUILLO)
        dentro()?.let { return it }
        dillo()
        val c = id
        fuori { manda(g, c, "cg-entro") }
        return null
    }

    fun chiudi(motivo: String = "") {
        if (stato == Stato.FERMA) return
        val g = gruppo; val c = id
        if (stato == Stato.DENTRO && g != null) fuori { manda(g, c, "cg-esco") }
        mostra(null, emptyMap())
        stato = Stato.FERMA; ultimaFine = motivo; id = ""; gruppo = null
        NotificationManagerCompat.from(app).cancel(SQUILLO)
        val vecchi = tutti.values.toList(); tutti.clear()
        val m = mezzi; mezzi = null
        Thread { vecchi.forEach { lascia(it) }; runCatching { m?.chiudi() } }.start()
        Chiamate.audio(app, false, false)
        ServizioChiamataGruppo.ferma(app)
        dillo()
    }

    fun arriva(ctx: Context, telefono: String, deviceId: String, lettera: JSONObject) {
        principale.post {
            app = ctx.applicationContext
            val c = lettera.optString("c")
            val g = gruppo
            when (lettera.optString("t")) {
                "cg-invito" -> invito(telefono, c, lettera)
                "cg-entro" -> if (stato == Stato.DENTRO && c == id && g != null && !tutti.containsKey(deviceId)) {
                    tutti[deviceId] = Partecipante(Gruppi.nomeDi(app, telefono))
                    if (ChiaviDispositivo.id(app) < deviceId) offri(g, c, deviceId)
                    else fuori { manda(g, c, "cg-entro", soloA = deviceId) }  // offrirà lui
                    dillo()
                } else if (stato == Stato.SQUILLA && c == id) altriDentro = true
                "cg-offerta" -> if (stato == Stato.DENTRO && c == id && g != null) {
                    val p = tutti.getOrPut(deviceId) { Partecipante(Gruppi.nomeDi(app, telefono)) }
                    if (p.pc == null) fuori {
                        val (pc, o) = connetti(p, deviceId)
                        NodoRete.imposta(pc, SessionDescription(SessionDescription.Type.OFFER, lettera.optString("sdp")), false)
                        val r = NodoRete.descrizione(pc, o, false)
                        manda(g, c, "cg-risposta", JSONObject().put("sdp", r.description), soloA = deviceId)
                    }
                    dillo()
                }
                "cg-risposta" -> if (c == id) tutti[deviceId]?.pc?.let { pc ->
                    fuori { NodoRete.imposta(pc, SessionDescription(SessionDescription.Type.ANSWER, lettera.optString("sdp")), false) }
                }
                "cg-esco" -> if (c == id && stato == Stato.SQUILLA && telefono == daChi && !altriDentro) chiudi("Chiamata persa.")
                    else if (c == id) tutti.remove(deviceId)?.let { p -> Thread { lascia(p) }.start(); dillo() }
            }
        }
    }

    private fun invito(telefono: String, c: String, l: JSONObject) {
        val g = Gruppi.gruppo(app, l.optString("g")) ?: return
        // Un invito arrivato tardi, o di chi non è nel gruppo, non squilla.
        if (g.fuori || g.membro(telefono) == null || System.currentTimeMillis() - l.optLong("q") > 60_000) return
        if (stato != Stato.FERMA || Chiamate.stato != Chiamate.Stato.FERMA) return
        inizia(g, c, l.optBoolean("v"), telefono, Stato.SQUILLA)
        Chiamate.squillo(app, SQUILLO, g.nome, if (video) "Videochiamata di gruppo" else "Chiamata di gruppo",
            schermata(app), null)
        principale.postDelayed({ if (id == c && stato == Stato.SQUILLA) chiudi("Chiamata persa.") }, 45_000)
    }

    private fun offri(g: Gruppi.Gruppo, c: String, deviceId: String) {
        val p = tutti[deviceId] ?: return
        fuori {
            val (pc, o) = connetti(p, deviceId)
            val offerta = NodoRete.descrizione(pc, o, true)
            manda(g, c, "cg-offerta", JSONObject().put("sdp", offerta.description), soloA = deviceId)
        }
    }

    private fun connetti(p: Partecipante, deviceId: String): Pair<PeerConnection, NodoRete.Osservatore> {
        val o = object : NodoRete.Osservatore() {
            override fun cambiato(s: PeerConnection.IceConnectionState) {
                principale.post {
                    if (tutti[deviceId] !== p) return@post
                    when (s) {
                        PeerConnection.IceConnectionState.CONNECTED, PeerConnection.IceConnectionState.COMPLETED -> {
                            p.collegato = true
                            if (dal == 0L) dal = System.currentTimeMillis()
                            dillo()
                        }
                        PeerConnection.IceConnectionState.FAILED, PeerConnection.IceConnectionState.CLOSED -> {
                            tutti.remove(deviceId); Thread { lascia(p) }.start(); dillo()
                        }
                        else -> {}
                    }
                }
            }
            override fun onAddTrack(r: RtpReceiver, s: Array<out MediaStream>) {
                val t = r.track() as? VideoTrack ?: return
                principale.post { if (tutti[deviceId] === p) { p.video = t; schermi[deviceId]?.let { t.addSink(it) } } }
            }
        }
        val pc = Chiamate.connessione(app, o, mezzi ?: throw IllegalStateException("fuori dalla chiamata"))
        p.pc = pc
        if (tutti[deviceId] !== p) { lascia(p); throw IllegalStateException("è già uscito") }
        return pc to o
    }

    private fun lascia(p: Partecipante) {
        val pc = p.pc ?: return
        p.pc = null; p.video = null
        runCatching { pc.close() }; runCatching { pc.dispose() }
    }

    /** Attacca il mio video e quello di ognuno degli altri ai loro riquadri. */
    fun mostra(mio: SurfaceViewRenderer?, altri: Map<String, SurfaceViewRenderer>) {
        val t = mezzi?.immagine
        this.mio?.let { t?.removeSink(it) }
        schermi.forEach { (k, v) -> tutti[k]?.video?.removeSink(v) }
        this.mio = mio; schermi = HashMap(altri)
        mio?.let { t?.addSink(it) }
        schermi.forEach { (k, v) -> tutti[k]?.video?.addSink(v) }
    }

    fun microfono(on: Boolean) { microfono = on; mezzi?.voce?.setEnabled(on); dillo() }

    fun camera(on: Boolean) { camera = on; mezzi?.immagine?.setEnabled(on); dillo() }

    fun altoparlante(on: Boolean) { vivavoce = on; if (stato == Stato.DENTRO) Chiamate.audio(app, true, on); dillo() }

    fun giraCamera() { mezzi?.gira() }
}
