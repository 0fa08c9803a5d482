package eu.taldevo.froway

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Base64
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Il cuore del "sito online". Questo servizio mantiene un filo aperto col relay
 * e le richieste al sito le risponde lui, qui, sul telefono, girandole al sito interno.
 */
class ServizioSito : Service() {

    @Volatile private var filo: WebSocket? = null
    @Volatile private var finito = false
    private val lavoro = Executors.newFixedThreadPool(4)
    /**
     * The client pings every 20 s, and a read timeout of 0 disables read timeouts, so a socket
     * that stays quiet between requests is not dropped.
     */
    private val cliente = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()
    /**
     * Delay in ms before the next reconnect: onOpen resets it to 3000 and riprova doubles it up to
     * 60000.
     */
    @Volatile private var attesa = 3_000L
    /** True once the connect and reconnect chain has been started; it keeps itself going. */
    @Volatile private var avviato = false

    override fun onBind(intento: Intent?): IBinder? = null

    override fun onStartCommand(intento: Intent?, bandiere: Int, numero: Int): Int {
        // Canale di notifica con priorità minima: nessun suono, resta in barra.
        val gestore = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val canale = NotificationChannel("sito", Lingua.t("Il tuo sito"), NotificationManager.IMPORTANCE_MIN)
        canale.setShowBadge(false)
        gestore.createNotificationChannel(canale)
        val nome = SitoSegreto.indirizzoWeb(this)
            .removePrefix("https://").trimEnd('/')
            .let { if (it.isBlank()) Lingua.t("nome.sito.example") else it }
        val notifica = NotificationCompat.Builder(this, "sito")
            .setSmallIcon(R.drawable.ic_chat)
            .setContentTitle(Lingua.t("Il tuo sito è online"))
            .setContentText(nome)
            .setOngoing(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, 992,
                    Intent(this, CasaActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            .build()
        // On API 34 and later the remote messaging foreground type is passed through
        // ServiceCompat.
        if (Build.VERSION.SDK_INT >= 34) {
            ServiceCompat.startForeground(this, 992, notifica,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING)
        } else {
            startForeground(992, notifica)
        }
        // Repeated start commands do not begin a new connection once one is under way.
        if (!avviato) { avviato = true; lavoro.execute { collega() } }
        return START_STICKY
    }

    private fun collega() {
        if (finito) return
        try {
            // These Deposito and SitoSegreto calls all run before Deposito.filoSito is read, and a
            // throw from any of them lands in the catch and goes to riprova.
            Deposito.sveglio(this)
            Deposito.pronto(this)
            SitoSegreto.avvia(this, "web")
            val (url, testate) = Deposito.filoSito()
            val richiesta = Request.Builder().url(url).apply {
                testate.forEach { (k, v) -> header(k, v) }
            }.build()
            // Storing the socket in filo lets the listener callbacks tell whether they belong to
            // the current connection.
            filo = cliente.newWebSocket(richiesta, Ascolto())
        } catch (e: Throwable) {
            Log.w("FroWay", "il sito non si collega", e)
            riprova()
        }
    }

    private fun riprova() {
        // Ritenta il collegamento con un'attesa che raddoppia, fino a un minuto.
        filo = null
        if (finito) return
        val ritardo = attesa
        // The delay used is the old value, so successive waits are 3000, 6000, 12000, 24000,
        // 48000, then 60000 from then on.
        attesa = minOf(attesa * 2, 60_000)
        // Sleeping on a separate thread keeps pool threads free. runCatching absorbs the rejection
        // if lavoro was shut down after the finito check.
        Thread { Thread.sleep(ritardo); if (!finito) runCatching { lavoro.execute { collega() } } }.start()
    }

    /** Una richiesta in arrivo dal relay: la gira al sito nostro interno e rimanda la risposta. */
    private fun rispondi(d: JSONObject): JSONObject {
        var porta = SitoSegreto.portaPubblica("web")
        // A port of 0 is treated as the site not running, so the site is started and the port read
        // again.
        if (porta == 0) { SitoSegreto.avvia(this, "web"); porta = SitoSegreto.portaPubblica("web") }
        // Only a path starting with exactly one slash is kept, so it cannot be read as a new host
        // after the port. Values such as "//x", "x" or "" become "/".
        val percorso = d.optString("percorso").let {
            if (it.startsWith("/") && !it.startsWith("//")) it else "/"
        }
        // Any method other than POST, including a missing one, is sent as GET.
        val metodo = d.optString("metodo").let { if (it == "POST") "POST" else "GET" }
        val conn = URL("http://127.0.0.1:$porta$percorso").openConnection() as HttpURLConnection
        conn.requestMethod = metodo
        // Redirects are not followed, so a 3xx goes back to the relay with its Location header,
        // which is among the copied headers.
        conn.instanceFollowRedirects = false
        conn.connectTimeout = 3_000
        conn.readTimeout = 12_000
        d.optJSONObject("teste")?.let { t ->
            for (k in t.keys()) conn.setRequestProperty(k, t.optString(k))
        }
        if (metodo == "POST") {
            val corpo = d.optString("corpo")
            if (corpo.isNotEmpty()) {
                conn.doOutput = true
                // The body arrives as base64. A string that does not decode throws, and onMessage
                // then replies 502.
                conn.outputStream.use { it.write(Base64.decode(corpo, Base64.DEFAULT)) }
            }
        }
        val stato = conn.responseCode
        // For status 400 and above the body is read from errorStream. If that is null, the reply
        // body is empty.
        val flusso = if (stato >= 400) conn.errorStream else conn.inputStream
        val uscita = ByteArrayOutputStream()
        flusso?.use { inn ->
            val tamp = ByteArray(65_536)
            var letti: Int
            while (inn.read(tamp).also { letti = it } >= 0) {
                uscita.write(tamp, 0, letti)
                // 15_728_640 is 15 × 1024 × 1024 bytes. Going past it throws, and onMessage
                // answers 502.
                if (uscita.size() > 15_728_640) throw IllegalStateException("risposta troppo grande")
            }
        }
        val corpo = uscita.toByteArray()
        val teste = JSONObject()
        // Only these response headers are copied. Any other header, such as Set-Cookie, is
        // dropped.
        for (nome in listOf("Content-Type", "Content-Language", "Cache-Control",
            "ETag", "Last-Modified", "Location", "Vary", "Content-Range", "Accept-Ranges")) {
            conn.getHeaderField(nome)?.let { teste.put(nome, it) }
        }
        conn.disconnect()
        // onMessage adds the request id to this object before sending it.
        return JSONObject()
            .put("stato", stato)
            .put("teste", teste)
            .put("corpo", Base64.encodeToString(corpo, Base64.NO_WRAP))
    }

    override fun onDestroy() {
        // finito is set first so that riprova and collega stop rescheduling once the close below
        // triggers the callbacks.
        finito = true
        runCatching { filo?.close(1000, "spento") }
        filo = null
        // shutdownNow rejects new tasks, and pending retry threads then hit their runCatching.
        lavoro.shutdownNow()
        SitoSegreto.ferma("web")
        super.onDestroy()
    }

    private inner class Ascolto : WebSocketListener() {
        override fun onOpen(ws: WebSocket, risposta: Response) {
            // A successful open resets the backoff to its starting value.
            attesa = 3_000L
            Log.i("FroWay", "sito online: filo aperto")
        }

        override fun onMessage(ws: WebSocket, testo: String) {
            lavoro.execute {
                // A message that is not valid JSON is dropped without any reply.
                val d = try { JSONObject(testo) } catch (_: Throwable) { return@execute }
                val risposta = try {
                    rispondi(d)
                } catch (_: Throwable) {
                    JSONObject().put("stato", 502).put("teste", JSONObject()).put("corpo", "")
                }
                // The request's id is echoed so the relay can match this reply to its request.
                ws.send(risposta.put("id", d.opt("id")).toString())
            }
        }

        override fun onClosed(ws: WebSocket, codice: Int, motivo: String) {
            // Callbacks from an older socket, or after onDestroy cleared filo, do not start a
            // reconnect.
            if (filo === ws) riprova()
        }

        override fun onFailure(ws: WebSocket, t: Throwable, risposta: Response?) {
            Log.w("FroWay", "sito online: filo caduto (${risposta?.code()})", t)
            if (filo === ws) riprova()
        }
    }
}
