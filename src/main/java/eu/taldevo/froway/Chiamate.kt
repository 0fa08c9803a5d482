/*
 * Runs one-to-one calls as a state machine driven on the main thread. chiama opens the media,
 * builds the connection off the main thread and sends c-proposta; arriva dispatches incoming
 * letters, where a proposal makes the phone ring and rispondi replies with c-risposta. An answer
 * moves the caller to COLLEGO, and a connected ICE state moves either side to IN_CORSO. Timers,
 * observers and letters compare attuale by identity and drop work for a call that is no longer
 * current. Ending paths in this object go through finisci, which logs the call, releases media and
 * connection, restores audio and returns to FERMA.
 */
package eu.taldevo.froway

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import eu.taldevo.accesso.Forziere
import java.nio.ByteBuffer
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoSink
import org.webrtc.VideoTrack

/**
 * Le chiamate a due su WebRTC. I segnali (proposta, risposta, fine) viaggiano
 * come lettere "c-…" sul deposito, chiuse come i messaggi; voce e video vanno
 * da telefono a telefono. Lo schermo legge lo stato da qui, e qui resta il
 * registro delle chiamate.
 */
object Chiamate {
    private const val TAG = "FroWay"
    private const val PREF = "froway_chiamate"
    internal const val CANALE = "chiamate"
    /**
     * Notification id of the ringing; the answer action inside it uses SQUILLO + 1 as its request
     * code.
     */
    private const val SQUILLO = 880001

    /**
     * FERMA idle, CHIAMO calling out, SQUILLA ringing in, COLLEGO answer exchanged but no media
     * path yet, IN_CORSO connected.
     */
    enum class Stato { FERMA, CHIAMO, SQUILLA, COLLEGO, IN_CORSO }

    class Chiamata(val persona: Rubrica.Persona, val video: Boolean, internal val id: String, internal val inArrivo: Boolean) {
        // il telefono dall'altra parte: chi ha chiamato, o chi ha risposto
        @Volatile internal var dispositivo = ""
        /**
         * The remote SDP offer, kept from the proposal until rispondi applies it.
         */
        @Volatile internal var offerta = ""
    }

    /** Una riga del registro; esito: persa, rifiutata, occupato, parlato, nessuna. */
    class Voce(val persona: String, val esito: String, val inArrivo: Boolean, val durata: Int, val quando: Long, val video: Boolean)

    /**
     * Invoked on the main thread through dillo after each state or media change.
     */
    @Volatile var ascolta: (() -> Unit)? = null
    @Volatile var stato = Stato.FERMA; private set
    @Volatile var attuale: Chiamata? = null; private set
    @Volatile var ultimaFine = ""; private set
    @Volatile var parlandoDal = 0L; private set
    @Volatile var microfonoAcceso = true; private set
    @Volatile var vivavoce = false; private set
    @Volatile var cameraAccesa = true; private set
    @Volatile private var suoVideoAcceso = true
    /**
     * True only when a remote video track has arrived and the peer has not signalled its camera
     * off on channel "c".
     */
    val conVideoSuo: Boolean get() = suoVideo != null && suoVideoAcceso
    val contestoVideo: EglBase.Context? get() = if (attuale?.video == true) NodoRete.egl.eglBaseContext else null

    private val principale = Handler(Looper.getMainLooper())
    private lateinit var app: Context
    private var pc: PeerConnection? = null
    @Volatile private var oss: NodoRete.Osservatore? = null
    @Volatile private var mezzi: Mezzi? = null
    @Volatile private var suoVideo: VideoTrack? = null
    @Volatile private var segnali: DataChannel? = null
    private var piccolo: VideoSink? = null
    private var grande: VideoSink? = null

    // ── pezzi comuni anche alle chiamate di gruppo ──

    /** Microfono e, col video, fotocamera di questo telefono: le stesse tracce per ogni connessione. */
    internal class Mezzi(ctx: Context, video: Boolean) {
        private val f = NodoRete.fabbrica(ctx)
        private val fonte = f.createAudioSource(MediaConstraints())
        val voce: AudioTrack = f.createAudioTrack("voce", fonte)
        /**
         * Prefers a front camera, otherwise the first one listed; null for audio-only calls or
         * when no capturer is created.
         */
        private val camera = if (!video) null else Camera2Enumerator(ctx).let { e ->
            (e.deviceNames.firstOrNull { e.isFrontFacing(it) } ?: e.deviceNames.firstOrNull())
                ?.let { e.createCapturer(it, null) }
        }
        private val aiuto = camera?.let { SurfaceTextureHelper.create("camera", NodoRete.egl.eglBaseContext) }
        private val fonteVideo = if (video) f.createVideoSource(false) else null
        val immagine: VideoTrack? = fonteVideo?.let { f.createVideoTrack("video", it) }

        init {
            // Capture starts in the constructor, so building Mezzi switches on microphone and
            // camera at once; camera is non-null only when video is true, so fonteVideo is set.
            camera?.initialize(aiuto, ctx, fonteVideo!!.capturerObserver)
            camera?.startCapture(1280, 720, 30)
        }

        fun metti(pc: PeerConnection) {
            pc.addTrack(voce, listOf("froway"))
            immagine?.let { pc.addTrack(it, listOf("froway")) }
        }

        fun gira() { camera?.switchCamera(null) }

        fun chiudi() {
            // Wrapped so a failing stopCapture does not skip the disposals that follow.
            runCatching { camera?.stopCapture() }
            camera?.dispose(); immagine?.dispose(); fonteVideo?.dispose()
            voce.dispose(); fonte.dispose(); aiuto?.dispose()
        }
    }

    /** Una connessione per le chiamate: col riserbo dell'IP passa solo dai server TURN. */
    internal fun connessione(ctx: Context, oss: NodoRete.Osservatore, m: Mezzi): PeerConnection {
        // ICE servers come from NodoRete.ghiaccio, or an empty list when it returns null; with IP
        // protection, RELAY keeps only relayed candidates.
        val regole = NodoRete.regole(NodoRete.ghiaccio("").orEmpty())
        if (Profilo.proteggiIp(ctx)) regole.iceTransportsType = PeerConnection.IceTransportsType.RELAY
        val pc = NodoRete.fabbrica(ctx).createPeerConnection(regole, oss)
            ?: throw IllegalStateException("WebRTC non parte")
        m.metti(pc)
        return pc
    }

    /** Finché [ancora], le lettere si ritirano spesso: la spinta del deposito può tardare. */
    internal fun ritiraFinche(ctx: Context, ancora: () -> Boolean) {
        val a = ctx.applicationContext
        Thread {
            // The condition is checked before each fetch, with 2 seconds between fetches; a failed
            // fetch is logged and the loop goes on.
            while (ancora()) {
                runCatching { Posta.ritira(a, Forziere(a)) }.onFailure { Log.w(TAG, "chiamata: lettere non ritirate", it) }
                Thread.sleep(2000)
            }
        }.apply { isDaemon = true }.start()
    }

    /** In chiamata l'audio va in modo comunicazione, col vivavoce se scelto. */
    internal fun audio(ctx: Context, acceso: Boolean, vivavoce: Boolean) {
        val am = ctx.getSystemService(AudioManager::class.java) ?: return
        am.mode = if (acceso) AudioManager.MODE_IN_COMMUNICATION else AudioManager.MODE_NORMAL
        @Suppress("DEPRECATION")
        am.isSpeakerphoneOn = acceso && vivavoce
    }

    internal fun canale(ctx: Context) {
        ctx.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CANALE, Lingua.t("Chiamate"), NotificationManager.IMPORTANCE_HIGH).apply {
                // High importance with the default ringtone as sound, played with ringtone usage.
                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build())
            })
    }

    /**
     * Distinct request codes keep the screen and answer intents apart, since FLAG_UPDATE_CURRENT
     * would otherwise overwrite one with the other.
     */
    private fun aperta(ctx: Context, codice: Int, i: Intent) =
        PendingIntent.getActivity(ctx, codice, i, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /** Lo squillo: notifica a tutto schermo che suona finché non la si toglie. */
    internal fun squillo(ctx: Context, numero: Int, titolo: String, testo: String, schermo: Intent, risposta: Intent?) {
        canale(ctx)
        val apri = aperta(ctx, numero, schermo)
        val n = NotificationCompat.Builder(ctx, CANALE)
            .setSmallIcon(R.drawable.ic_telefono)
            .setColor(ContextCompat.getColor(ctx, R.color.froway_oro))
            .setContentTitle(titolo)
            .setContentText(Lingua.t(testo))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setContentIntent(apri)
            .setFullScreenIntent(apri, true)
            .apply { if (risposta != null) addAction(R.drawable.ic_telefono, Lingua.t("Rispondi"), aperta(ctx, numero + 1, risposta)) }
            .build()
        // FLAG_INSISTENT repeats the sound until the notification is cancelled or the shade is
        // opened.
        n.flags = n.flags or Notification.FLAG_INSISTENT
        runCatching { NotificationManagerCompat.from(ctx).notify(numero, n) }
            .onFailure { Log.w(TAG, "chiamata: squillo non mostrato", it) }
    }

    // ── la chiamata a due ──

    private fun dillo() { principale.post { ascolta?.invoke() } }

    // Lavoro di rete fuori dal thread principale; se fallisce, la chiamata finisce.
    private fun fuori(c: Chiamata, lavoro: () -> Unit) = Thread {
        // Any exception in the background work ends the call; finisci is posted to the main thread
        // and does nothing if another call has become current.
        try { lavoro() } catch (e: Exception) {
            Log.w(TAG, "chiamata non riuscita", e)
            principale.post { finisci(c, "Chiamata non riuscita.", null) }
        }
    }.start()

    /**
     * Every letter carries t and id; soloA defaults to the chosen peer device, and until one is
     * known callers pass an empty soloA. The returned count is used by chiama, where 0 means
     * nobody was reached.
     */
    private fun manda(c: Chiamata, tipo: String, extra: JSONObject = JSONObject(), soloA: String = c.dispositivo,
                      tranne: String = "", sveglia: Boolean = false): Int =
        Posta.perChiamata(app, c.persona, extra.put("t", tipo).put("id", c.id), soloA, tranne, sveglia)

    fun haIPermessi(ctx: Context, video: Boolean): Boolean =
        ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
            (!video || ctx.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)

    private fun inizia(c: Chiamata, s: Stato) {
        attuale = c; stato = s; ultimaFine = ""; parlandoDal = 0L
        // Per-call flags start fresh; the speaker starts on only for video calls.
        microfonoAcceso = true; cameraAccesa = true; suoVideoAcceso = true; vivavoce = c.video
        dillo()
        // Le lettere si ritirano finché la linea non è aperta.
        ritiraFinche(app) { attuale === c && stato != Stato.IN_CORSO }
    }

    fun chiama(ctx: Context, p: Rubrica.Persona, video: Boolean): String? {
        if (stato != Stato.FERMA || ChiamateGruppo.stato != ChiamateGruppo.Stato.FERMA) return "C'è già una chiamata in corso."
        if (!haIPermessi(ctx, video)) return if (video) "Per videochiamare servono il microfono e la fotocamera." else "Per chiamare serve il microfono."
        if (p.dispositivi.isEmpty()) return "${p.nome} non ha FroWay: non si può chiamare."
        app = ctx.applicationContext
        // The media open before any state changes, so a microphone failure leaves the object in
        // FERMA.
        mezzi = runCatching { Mezzi(app, video) }.getOrElse { Log.w(TAG, "chiamata", it); return "Il microfono non si apre." }
        val c = Chiamata(p, video, NodoRete.aCaso(12), false)
        inizia(c, Stato.CHIAMO)
        ServizioChiamata.avvia(app, c)
        fuori(c) {
            val pc = apri(c)
            // The caller opens data channel "c"; the answering side receives it through the
            // observer's canale.
            segnali = pc.createDataChannel("c", DataChannel.Init()).also { ascoltaSegnali(it) }
            val offerta = NodoRete.descrizione(pc, oss!!, true)
            // q lets the receiving side drop a proposal older than 60 seconds.
            val n = manda(c, "c-proposta", JSONObject().put("v", video).put("sdp", offerta.description)
                .put("q", System.currentTimeMillis()), soloA = "", sveglia = true)
            if (n == 0) principale.post { finisci(c, "Non raggiungibile: riprova fra poco.", null) }
        }
        // After 45 seconds unanswered, c-fine goes out and the call is logged as "nessuna": esito
        // is null, it is outgoing and parlandoDal is 0.
        principale.postDelayed({
            if (attuale === c && stato == Stato.CHIAMO) {
                fuori(c) { manda(c, "c-fine", soloA = "") }
                finisci(c, "Nessuna risposta.", null)
            }
        }, 45_000)
        return null
    }

    fun rispondi(): String? {
        val c = attuale ?: return null
        // With no ringing call it returns null without acting.
        if (stato != Stato.SQUILLA) return null
        if (!haIPermessi(app, c.video)) return "Per rispondere serve il microfono."
        mezzi = runCatching { Mezzi(app, c.video) }.getOrElse { Log.w(TAG, "chiamata", it); return "Il microfono non si apre." }
        NotificationManagerCompat.from(app).cancel(SQUILLO)
        collego(c)
        ServizioChiamata.avvia(app, c)
        fuori(c) {
            val pc = apri(c)
            // The stored offer is applied before the answer is created.
            NodoRete.imposta(pc, SessionDescription(SessionDescription.Type.OFFER, c.offerta), false)
            val risposta = NodoRete.descrizione(pc, oss!!, false)
            manda(c, "c-risposta", JSONObject().put("sdp", risposta.description))
        }
        return null
    }

    private fun collego(c: Chiamata) {
        stato = Stato.COLLEGO
        audio(app, true, vivavoce)
        dillo()
        // If ICE has not connected 40 seconds after the answer, the peer is told and the call
        // ends.
        principale.postDelayed({
            if (attuale === c && stato == Stato.COLLEGO) {
                fuori(c) { manda(c, "c-fine") }
                finisci(c, "La linea non si apre.", null)
            }
        }, 40_000)
    }

    fun chiudi() {
        val c = attuale ?: return
        val s = stato
        // A connected or connecting peer is also told over channel "c", besides the c-fine letter.
        if (s == Stato.COLLEGO || s == Stato.IN_CORSO) dici(JSONObject().put("fine", true))
        fuori(c) {
            if (s == Stato.CHIAMO) manda(c, "c-fine", soloA = "")
            else manda(c, "c-fine", JSONObject().put("m", if (s == Stato.SQUILLA) "rifiutata" else "chiusa"))
        }
        // Hanging up while ringing logs "rifiutata"; other states let finisci choose the result.
        finisci(c, "", if (s == Stato.SQUILLA) "rifiutata" else null)
    }

    fun arriva(ctx: Context, telefono: String, deviceId: String, lettera: JSONObject) {
        val id = lettera.optString("id")
        // All handling runs on the main thread, and app is set there before any state is read.
        principale.post {
            app = ctx.applicationContext
            val c = attuale
            when (lettera.optString("t")) {
                "c-proposta" -> proposta(telefono, deviceId, id, lettera)
                "c-risposta" -> if (c != null && c.id == id && stato == Stato.CHIAMO) {
                    c.dispositivo = deviceId
                    collego(c)
                    fuori(c) {
                        NodoRete.imposta(pc!!, SessionDescription(SessionDescription.Type.ANSWER, lettera.optString("sdp")), false)
                        // gli altri telefoni della persona smettono di squillare
                        manda(c, "c-fine", JSONObject().put("m", "altrove"), soloA = "", tranne = deviceId)
                    }
                }
                "c-fine" -> if (c != null && c.id == id && (c.dispositivo.isEmpty() || c.dispositivo == deviceId)) {
                    // While still calling out, an end from one device is passed on to the person's
                    // other devices.
                    if (stato == Stato.CHIAMO) fuori(c) { manda(c, "c-fine", soloA = "", tranne = deviceId) }
                    when (lettera.optString("m")) {
                        "rifiutata" -> finisci(c, "Ha rifiutato.", "rifiutata")
                        "occupato" -> finisci(c, "È in un'altra chiamata.", "occupato")
                        "altrove" -> finisci(c, "Hai risposto da un altro telefono.", "")
                        else -> finisci(c, "", null)
                    }
                }
            }
        }
    }

    private fun proposta(telefono: String, deviceId: String, id: String, l: JSONObject) {
        // Una proposta arrivata tardi: chi chiamava ha già smesso.
        if (System.currentTimeMillis() - l.optLong("q") > 60_000 || attuale?.id == id) return
        // The caller is looked up by phone number first, then by device id; with neither the
        // proposal is ignored.
        val p = Rubrica.personaVera(app, telefono) ?: Rubrica.diChiE(app, deviceId)?.first ?: return
        val c = Chiamata(p, l.optBoolean("v"), id, true).also { it.dispositivo = deviceId; it.offerta = l.optString("sdp") }
        // When busy, the call is logged as missed and the caller gets "occupato", which on its
        // side ends with "È in un'altra chiamata.".
        if (stato != Stato.FERMA || ChiamateGruppo.stato != ChiamateGruppo.Stato.FERMA) {
            registra(p.id, "persa", true, 0, c.video)
            fuori(c) { manda(c, "c-fine", JSONObject().put("m", "occupato")) }
            return
        }
        inizia(c, Stato.SQUILLA)
        val schermo = Intent(app, ChiamataActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        squillo(app, SQUILLO, p.nome, if (c.video) "Videochiamata in arrivo" else "Chiamata in arrivo",
            schermo, Intent(schermo).putExtra(ChiamataActivity.RISPONDI, true))
        // Ringing unanswered for 45 seconds ends the call and logs it as "persa".
        principale.postDelayed({ if (attuale === c && stato == Stato.SQUILLA) finisci(c, "", "persa") }, 45_000)
    }

    // La connessione della chiamata, con le tracce di [mezzi] e l'osservatore che ne segue lo stato.
    private fun apri(c: Chiamata): PeerConnection {
        val o = object : NodoRete.Osservatore() {
            override fun cambiato(s: PeerConnection.IceConnectionState) {
                principale.post {
                    // Events from a connection that apri has since replaced, or from an ended
                    // call, are dropped.
                    if (attuale !== c || oss !== this) return@post
                    when (s) {
                        PeerConnection.IceConnectionState.CONNECTED, PeerConnection.IceConnectionState.COMPLETED ->
                            if (Chiamate.stato == Stato.COLLEGO) { Chiamate.stato = Stato.IN_CORSO; parlandoDal = System.currentTimeMillis(); dillo() }
                        PeerConnection.IceConnectionState.FAILED -> {
                            fuori(c) { manda(c, "c-fine") }
                            finisci(c, "La linea è caduta.", null)
                        }
                        else -> {}
                    }
                }
            }
            override fun canale(d: DataChannel) { if (d.label() == "c") { segnali = d; ascoltaSegnali(d) } }
            override fun onAddTrack(r: RtpReceiver, s: Array<out MediaStream>) {
                val t = r.track() as? VideoTrack ?: return
                // The remote video is stored on the main thread and attached to the current big
                // renderer.
                principale.post { if (attuale === c) { suoVideo = t; grande?.let { t.addSink(it) }; dillo() } }
            }
        }
        val m = mezzi ?: throw IllegalStateException("chiamata finita")
        val nuova = connessione(app, o, m)
        // Shares the lock with finisci: if the call ended while the connection was being built, it
        // is disposed here; otherwise finisci will find it in pc.
        synchronized(this) {
            if (attuale !== c) { nuova.dispose(); throw IllegalStateException("chiamata finita") }
            pc = nuova; oss = o
        }
        return nuova
    }

    // Sul canale "c" passano lo stato della fotocamera e la fine della chiamata.
    private fun ascoltaSegnali(d: DataChannel) {
        d.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(prima: Long) {}
            override fun onStateChange() { if (d.state() == DataChannel.State.OPEN) diVideo() }
            override fun onMessage(b: DataChannel.Buffer) {
                // The bytes are parsed as JSON and anything else is ignored; "fine" ends the call,
                // otherwise "v" is the peer's camera state, true when missing.
                val j = runCatching { JSONObject(String(ByteArray(b.data.remaining()).also { b.data.get(it) })) }.getOrNull() ?: return
                principale.post {
                    val c = attuale ?: return@post
                    if (j.optBoolean("fine")) finisci(c, "", null)
                    else { suoVideoAcceso = j.optBoolean("v", true); dillo() }
                }
            }
        })
        // The camera state goes out whether the channel is already open here or opens later in
        // onStateChange.
        if (d.state() == DataChannel.State.OPEN) diVideo()
    }

    private fun dici(j: JSONObject) {
        // Does nothing while segnali is null, and a failed send is ignored.
        runCatching { segnali?.send(DataChannel.Buffer(ByteBuffer.wrap(j.toString().toByteArray()), false)) }
    }

    private fun diVideo() = dici(JSONObject().put("v", cameraAccesa))

    // Chiude tutto; esito null: parlato se si è parlato, altrimenti persa o nessuna. "" non registra.
    private fun finisci(c: Chiamata, motivo: String, esito: String?) {
        if (attuale !== c) return
        // Example: 90 seconds after IN_CORSO, durata is 90 and esito null becomes "parlato"; an
        // unanswered incoming call becomes "persa" and an unanswered outgoing one "nessuna".
        val durata = if (parlandoDal > 0) ((System.currentTimeMillis() - parlandoDal) / 1000).toInt() else 0
        val e = esito ?: when { parlandoDal > 0 -> "parlato"; c.inArrivo -> "persa"; else -> "nessuna" }
        if (e.isNotEmpty()) registra(c.persona.id, e, c.inArrivo, durata, c.video)
        // Renderers are detached before the tracks are released.
        mostra(null, null)
        // Clearing attuale and taking pc under the lock pairs with apri, so a connection built
        // late is never left open.
        val vecchia = synchronized(this) { attuale = null; pc.also { pc = null } }
        stato = Stato.FERMA; ultimaFine = motivo
        oss = null; segnali = null; suoVideo = null
        val m = mezzi; mezzi = null
        NotificationManagerCompat.from(app).cancel(SQUILLO)
        // Close and dispose of the connection and the media run on a separate thread, each step
        // wrapped so one failure does not skip the rest.
        Thread { runCatching { vecchia?.close() }; runCatching { vecchia?.dispose() }; runCatching { m?.chiudi() } }.start()
        audio(app, false, false)
        ServizioChiamata.ferma(app)
        dillo()
    }

    /** Attacca il video: il mio al riquadro piccolo, il suo al grande. null li stacca. */
    fun mostra(piccolo: SurfaceViewRenderer?, grande: SurfaceViewRenderer?) {
        val mio = mezzi?.immagine; val suo = suoVideo
        this.piccolo?.let { mio?.removeSink(it) }
        this.grande?.let { suo?.removeSink(it) }
        this.piccolo = piccolo; this.grande = grande
        piccolo?.let { mio?.addSink(it) }
        grande?.let { suo?.addSink(it) }
    }

    fun microfono(on: Boolean) { microfonoAcceso = on; mezzi?.voce?.setEnabled(on); dillo() }

    fun altoparlante(on: Boolean) { vivavoce = on; if (attuale != null) audio(app, true, on); dillo() }

    fun camera(on: Boolean) { cameraAccesa = on; mezzi?.immagine?.setEnabled(on); diVideo(); dillo() }

    fun giraCamera() { mezzi?.gira() }

    fun avvisoInCorso(ctx: Context, c: Chiamata): Notification {
        canale(ctx)
        return NotificationCompat.Builder(ctx, CANALE)
            .setSmallIcon(R.drawable.ic_telefono)
            .setColor(ContextCompat.getColor(ctx, R.color.froway_oro))
            .setContentTitle(c.persona.nome)
            .setContentText(Lingua.t(if (c.video) "Videochiamata in corso" else "Chiamata in corso"))
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(aperta(ctx, 880003, Intent(ctx, ChiamataActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)))
            .build()
    }

    // ── il registro, in froway_chiamate (Backup lo porta con sé) ──

    @Synchronized
    private fun registra(persona: String, esito: String, inArrivo: Boolean, durata: Int, video: Boolean) {
        val p = app.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val prima = runCatching { JSONArray(p.getString("registro", "[]")) }.getOrDefault(JSONArray())
        val ora = JSONArray().put(JSONObject().put("persona", persona).put("esito", esito).put("in_arrivo", inArrivo)
            .put("durata", durata).put("quando", System.currentTimeMillis()).put("video", video))
        // Newest entry first, then up to 199 older ones, so the log holds at most 200 calls.
        for (i in 0 until minOf(prima.length(), 199)) ora.put(prima.get(i))
        p.edit().putString("registro", ora.toString()).apply()
    }

    /** Le chiamate, dalla più recente. */
    fun registro(ctx: Context): List<Voce> {
        val a = runCatching { JSONArray(ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("registro", "[]")) }
            .getOrDefault(JSONArray())
        // Entries that are not JSON objects are skipped; missing fields take the opt defaults.
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
            Voce(it.optString("persona"), it.optString("esito"), it.optBoolean("in_arrivo"),
                it.optInt("durata"), it.optLong("quando"), it.optBoolean("video"))
        }
    }
}
