/*
 * Keeps the entry node running as a foreground service, holding a partial wake lock and a
 * high-performance Wi-Fi lock for as long as it lives. A single loop thread repeatedly asks the
 * server for knocks addressed to the paired mailboxes. Each knock gets its own thread, which opens
 * the sealed offer, rejects stale or repeated nonces, builds a WebRTC peer connection and sends
 * back a sealed answer. Data channels labelled t|address|port are then joined to TCP sockets
 * toward public addresses. State is shared through the companion: the running instance, the
 * per-mailbox map of phones and a listener that is called on the main thread.
 */
package eu.taldevo.froway

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

// Il servizio in primo piano del nodo di ingresso: tiene svegli il
// telefono e il Wi-Fi, aspetta le bussate dei telefoni abbinati e risponde
// aprendo una connessione. Si spegne da solo se il nodo si spegne.
class ServizioNodo : Service() {

    companion object {
        private const val TAG = "FroWay"
        // il servizio acceso, perché lo stato si legga da fuori
        @Volatile private var questo: ServizioNodo? = null

        // al cambio dello stato, chiamato sul thread principale
        @Volatile var ascolta: (() -> Unit)? = null

        // i telefoni collegati, per casella: la connessione e i canali aperti
        private val telefoni = ConcurrentHashMap<String, Telefono>()
        private val principale = Handler(Looper.getMainLooper())

        /**
         * When no instance is running, this reports "Spento".
         */
        fun stato(): String = questo?.stato ?: "Spento"
        fun collegati(): Int = telefoni.size

        /**
         * Any exception from starting the service is logged and returned as a failed Result
         * instead of being thrown.
         */
        fun avvia(ctx: Context): Result<Unit> = runCatching {
            ContextCompat.startForegroundService(ctx, Intent(ctx, ServizioNodo::class.java))
        }.onFailure { Log.w(TAG, "nodo: servizio non partito", it) }

        fun chiudiTelefono(casella: String) {
            questo?.chiudi(casella)
        }
    }

    /**
     * Maps each accepted nonce n to its timestamp in seconds, so that a replayed offer is served
     * only once.
     */
    private val visti = ConcurrentHashMap<String, Long>()
    @Volatile private var vivo = false
    @Volatile private var stato = "Si accende…"
    /**
     * Both locks have reference counting turned off, so a single release in onDestroy frees them
     * however many times they were acquired.
     */
    private var sveglia: PowerManager.WakeLock? = null
    private var wifi: WifiManager.WifiLock? = null

    override fun onBind(i: Intent?): IBinder? = null

    override fun onStartCommand(i: Intent?, f: Int, id: Int): Int {
        // avviso runs on every start, before the vivo check, so each start request is answered
        // with startForeground.
        avviso()
        // The vivo guard keeps repeated starts from launching a second loop thread.
        if (!vivo) {
            vivo = true
            questo = this
            sveglia = getSystemService(PowerManager::class.java)
                ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "froway:nodo")
                ?.apply { setReferenceCounted(false); acquire() }
            wifi = applicationContext.getSystemService(WifiManager::class.java)
                ?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "froway:nodo")
                ?.apply { setReferenceCounted(false); acquire() }
            Thread({ giro() }, "nodo-attesa").start()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        // Clearing vivo makes giro exit after its current request or sleep, and makes rispondi
        // drop connections that are still being built.
        vivo = false
        questo = null
        // ad ogni telefono si taglia la corda
        for (casella in telefoni.keys.toList()) chiudi(casella)
        runCatching { sveglia?.release() }
        runCatching { wifi?.release() }
        super.onDestroy()
    }

    private fun giro() {
        var ultimoAvviso = 0L
        while (vivo) {
            val ctx = applicationContext
            val collegati = Nodo.abbinamenti(ctx)
            // If the node has been switched off, the service stops itself and the loop ends.
            if (!Nodo.acceso(ctx)) { stopSelf(); return }

            // perché non si aspetta, se c'è un motivo: si chiude tutto e si
            // riprova più tardi
            val nota = when {
                collegati.isEmpty() -> "Nessun telefono abbinato"
                // The first matching reason wins. Test mode (inProva) skips the charging and Wi-Fi
                // checks but not the daily cap.
                !Nodo.inProva(ctx) && !Nodo.inCarica(ctx) -> "In pausa: mettilo in carica"
                !Nodo.inProva(ctx) && !Nodo.suWifi(ctx) -> "In pausa: collegalo al Wi-Fi"
                Nodo.oltreIlTetto(ctx) -> "In pausa: raggiunto il tetto di oggi"
                else -> null
            }
            if (nota != null) {
                for (casella in telefoni.keys.toList()) chiudi(casella)
                dici(nota)
                Thread.sleep(15_000)
                continue
            }
            dici(if (telefoni.isEmpty()) "Acceso, aspetta i tuoi telefoni"
                else "Acceso · ${telefoni.size} collegati")

            // una volta al minuto si rinnova l'avviso, col traffico aggiornato
            if (System.currentTimeMillis() - ultimoAvviso > 60_000) {
                ultimoAvviso = System.currentTimeMillis()
                avviso()
            }
            try {
                // A single request covers every paired mailbox. The knocks that come back are each
                // dispatched below.
                val risposta = NodoRete.chiama("/v1/nodi/attendi",
                    JSONObject().put("caselle", JSONArray(collegati.map { it.casella })), 40_000)
                // A non-200 reply waits 10 s before polling again.
                if (risposta.codice != 200) { Thread.sleep(10_000); continue }
                val bussate = risposta.json.optJSONArray("bussate") ?: JSONArray()
                for (j in 0 until bussate.length()) {
                    val b = bussate.getJSONObject(j)
                    // Knocks for a mailbox that is no longer paired are skipped.
                    val di = collegati.firstOrNull { it.casella == b.optString("casella") } ?: continue
                    val id = b.optString("id"); val busta = b.optString("busta")
                    // un thread per bussata: l'ICE di uno non ferma le
                    // risposte agli altri
                    Thread({ rispondi(di, id, busta) }, "nodo-risposta").start()
                }
            } catch (e: Exception) {
                Log.w(TAG, "nodo: deposito non raggiunto", e)
                dici("Non raggiungo il deposito, riprovo")
                Thread.sleep(10_000)
            }
        }
    }

    // Arriva l'offerta di un telefono: si apre la busta, si risponde.
    private fun rispondi(di: NodoRete.Abbinamento, id: String, busta: String) {
        try {
            val offerta = NodoRete.apri(di, "p", busta) ?: run {
                Log.w(TAG, "nodo: busta che non si apre"); return
            }
            val n = offerta.optString("n"); val t = offerta.optLong("t")
            // t is in seconds. With the clock at 1000, t = 880 differs by 120 and passes, while t
            // = 879 is rejected. An empty nonce is also rejected.
            if (n.isEmpty() || abs(System.currentTimeMillis() / 1000 - t) > 120) return
            // putIfAbsent is atomic, so if two threads receive the same nonce only one of them
            // continues.
            if (visti.putIfAbsent(n, t) != null) return  // già servito
            // Entries older than 300 s are pruned. That is beyond the 120 s window, so a pruned
            // nonce would already fail the freshness check.
            visti.entries.removeIf { System.currentTimeMillis() / 1000 - it.value > 300 }

            // Any earlier connection of the same phone is closed first, so each mailbox holds at
            // most one.
            chiudi(di.casella)  // una sola connessione per telefono
            val ctx = applicationContext
            val valigetta = object : NodoRete.Osservatore() {
                // la connessione di questa risposta, per non chiudere quella nuova
                @Volatile var propria: PeerConnection? = null
                override fun canale(d: DataChannel) = apri(di.casella, d)
                // Closing happens only while the map still holds this response's own connection. A
                // late FAILED from a replaced connection therefore can't tear down the new one.
                override fun cambiato(stato: PeerConnection.IceConnectionState) {
                    if ((stato == PeerConnection.IceConnectionState.FAILED ||
                        stato == PeerConnection.IceConnectionState.CLOSED) &&
                        telefoni[di.casella]?.pc === propria) chiudi(di.casella)
                }
            }
            val pc = NodoRete.fabbrica(ctx).createPeerConnection(
                NodoRete.regole(NodoRete.ghiaccio(di.casella).orEmpty()), valigetta) ?: return
            valigetta.propria = pc
            // The phone is registered before the offer is applied, so channels arriving through
            // apri can find it.
            telefoni[di.casella] = Telefono(pc)
            // If onDestroy ran meanwhile, its sweep may already have missed this entry, so it is
            // closed here.
            if (!vivo) { chiudi(di.casella); return }
            NodoRete.imposta(pc,
                SessionDescription(SessionDescription.Type.OFFER, offerta.optString("sdp")), false)
            val risposta = NodoRete.descrizione(pc, valigetta, false)
            NodoRete.chiama("/v1/nodi/rispondi",
                JSONObject().put("id", id).put("busta",
                    NodoRete.chiudi(di, "r", JSONObject().put("sdp", risposta.description)
                        .put("n", n).put("t", System.currentTimeMillis() / 1000))))
            Log.i(TAG, "nodo: risposto a ${di.nome}")
        } catch (e: Exception) {
            Log.w(TAG, "nodo: risposta non riuscita", e)
            // On any failure the phone's connection is dropped, so a half-built one doesn't linger
            // in the map.
            chiudi(di.casella)
        }
    }

    // Un canale in entrata da un telefono: l'etichetta (t|indirizzo|porta)
    // dice dove collegarsi, solo verso indirizzi pubblici.
    private fun apri(casella: String, d: DataChannel) {
        val etichetta = d.label()
        if (!etichetta.startsWith("t|")) return
        val ctx = applicationContext
        // The phone is read once, here. If it has already been closed, the value is null and the
        // thread below refuses the channel.
        val telefono = telefoni[casella]
        val canale = Canale(d) { n -> Nodo.conta(ctx, n) }
        telefono?.canali?.add(canale)
        Thread({
            val pezzi = d.label().split('|')
            val indirizzo = NodoRete.pubblico(pezzi.getOrElse(1) { "" })
            // A missing or non-numeric port becomes 0, which the range check then rejects.
            val porta = pezzi.getOrElse(2) { "0" }.toIntOrNull() ?: 0
            if (telefono == null || indirizzo == null || porta !in 1..65535 ||
                Nodo.oltreIlTetto(ctx) || !canale.aspettaAperto(10_000)) {
                Log.w(TAG, "nodo: connessione rifiutata (${if (indirizzo == null) "indirizzo non pubblico: ${pezzi.getOrElse(1){""}}" else "canale o tetto"})")
                // Each refusal sends "no" before closing, so the phone learns the outcome.
                canale.dici("no"); canale.chiudi(); return@Thread
            }
            val bocca = Socket()
            // The connect timeout is 15 s. tcpNoDelay disables Nagle's algorithm, so small writes
            // go out at once.
            try { bocca.connect(InetSocketAddress(indirizzo, porta), 15_000)
                bocca.tcpNoDelay = true } catch (_: Exception) {
                runCatching { bocca.close() }; canale.dici("no"); canale.chiudi(); return@Thread
            }
            // "ok" is sent only after the TCP connection exists, and then the socket and the
            // channel are joined.
            canale.dici("ok")
            canale.collega(bocca)
        }, "nodo-apre").start()
    }

    private fun chiudi(casella: String) {
        // Because remove is atomic, only one caller gets a given phone, and concurrent calls for
        // the same mailbox return early.
        val telefono = telefoni.remove(casella) ?: return
        for (canale in telefono.canali) canale.chiudi()
        // la connessione si chiude su un thread a parte
        Thread { runCatching { telefono.pc.close() }; runCatching { telefono.pc.dispose() } }.start()
    }

    private fun dici(nota: String) {
        // Unchanged text is ignored, so the loop's repeated status calls don't rebuild the
        // notification each time.
        if (nota == stato) return
        stato = nota
        avviso()
        principale.post { ascolta?.invoke() }
    }

    private fun avviso() {
        getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(NotificationChannel("nodo",
                "Nodo di ingresso", NotificationManager.IMPORTANCE_LOW)
                .apply { setShowBadge(false) })
        // Integer division by 1_048_576 gives whole MiB: 5_000_000 bytes shows as 4 MB.
        val mb = Nodo.traffico(applicationContext) / 1_048_576
        val notifica = NotificationCompat.Builder(this, "nodo")
            .setSmallIcon(R.drawable.ic_chat)
            .setContentTitle(Lingua.t("Nodo di ingresso"))
            .setContentText("${Lingua.t(stato)} · $mb MB")
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(this, 993,
                Intent(this, NodoActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceCompat.startForeground(this, 993, notifica,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING)
        } else {
            startForeground(993, notifica)
        }
    }

    /**
     * Holds one phone's peer connection together with its open channels, in a concurrent set that
     * chiudi closes all at once.
     */
    private class Telefono(val pc: PeerConnection,
        val canali: MutableSet<Canale> = ConcurrentHashMap.newKeySet())
}
