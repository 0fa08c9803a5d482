package eu.taldevo.froway

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Servizio in primo piano per la chiamata attuale: se non c'è una chiamata si
 * ferma subito. Il tipo del servizio (microfono, e videocamera solo con il
 * video) si dichiara al momento di entrare in primo piano.
 */
class ServizioChiamata : Service() {

    override fun onStartCommand(intento: Intent?, bandiere: Int, id: Int): Int {
        val c = Chiamate.attuale
        // No current call: stop at once; START_NOT_STICKY so the system does not restart it
        // without a call.
        if (c == null) { stopSelf(); return START_NOT_STICKY }
        val avviso = Chiamate.avvisoInCorso(this, c)
        // A failure to enter the foreground is logged and the service still returns normally
        // instead of crashing.
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // microfono sempre; videocamera solo se la chiamata ha il video.
                val tipi = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                    if (c.video) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0
                // Same id on both branches, so it is always the same notification.
                ServiceCompat.startForeground(
                    this, 880002, avviso, tipi
                )
            } else {
                @Suppress("DEPRECATION") startForeground(880002, avviso)
            }
        }.onFailure {
            Log.w("FroWay", "chiamata: servizio non in primo piano", it)
        }
        return START_NOT_STICKY
    }

    override fun onBind(intento: Intent?): IBinder? = null

    companion object {
        /** Avvia il servizio in primo piano per la chiamata [c]. */
        fun avvia(ctx: Context, c: Chiamate.Chiamata): Result<Unit> =
            runCatching {
                // onStartCommand reads Chiamate.attuale itself, so the call must be set before
                // this, or the service stops immediately.
                ContextCompat.startForegroundService(
                    ctx, Intent(ctx, ServizioChiamata::class.java)
                )
            }

        /** Ferma il servizio. */
        fun ferma(ctx: Context): Result<Boolean> =
            runCatching { ctx.stopService(Intent(ctx, ServizioChiamata::class.java)) }
    }
}
