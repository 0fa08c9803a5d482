/*
 * Keeps a group call in the foreground with an ongoing, silent notification whose tap opens the
 * call screen. On every start it reads the shared ChiamateGruppo state (stato, nomeGruppo, video,
 * schermata) and stops itself if the state is FERMA. The companion's avvia and ferma start and
 * stop it, and they return failures as a Result instead of throwing.
 */
package eu.taldevo.froway

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Servizio in primo piano per la chiamata di gruppo, con la notifica «in
 * corso» che riapre la schermata della chiamata. Se la chiamata è in FERMA
 * si chiude subito.
 */
class ServizioChiamataGruppo : Service() {

    override fun onStartCommand(i: Intent?, b: Int, id: Int): Int {
        // Any start that arrives after the call has ended stops the service before any
        // notification is built.
        if (ChiamateGruppo.stato == ChiamateGruppo.Stato.FERMA) {
            stopSelf()
            return START_NOT_STICKY
        }
        val c = this
        // Request code 13 together with FLAG_UPDATE_CURRENT means each start replaces the pending
        // intent with the current screen intent.
        val avviso = NotificationCompat.Builder(c, "chiamate")
            .setSmallIcon(R.drawable.ic_telefono)
            .setColor(ContextCompat.getColor(c, R.color.froway_oro))
            .setContentTitle(ChiamateGruppo.nomeGruppo)
            .setContentText(
                Lingua.t(
                    if (ChiamateGruppo.video) "Videochiamata di gruppo in corso"
                    else "Chiamata di gruppo in corso"
                )
            )
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    c, 13, ChiamateGruppo.schermata(c),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            .build()
        // Any failure to enter the foreground is logged, as in ServizioChiamata.
        runCatching {
            // From Android R onward the foreground type is declared: microphone always, with
            // camera added only for a video call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // microfono sempre; videocamera solo se la chiamata ha il video.
                ServiceCompat.startForeground(c, 880011, avviso,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                        if (ChiamateGruppo.video)
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0)
            } else {
                // Below R the service enters the foreground without declaring a type.
                @Suppress("DEPRECATION")
                startForeground(880011, avviso)
            }
        }.onFailure { Log.w("FroWay", "chiamata di gruppo: servizio non in primo piano", it) }
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    override fun onBind(i: Intent?): IBinder? = null

    companion object {
        fun avvia(ctx: Context): Result<Unit> =
            runCatching {
                ContextCompat.startForegroundService(
                    ctx, Intent(ctx, ServizioChiamataGruppo::class.java)
                )
            }

        /**
         * The Boolean is stopService's result, and any exception is captured in the Result.
         */
        fun ferma(ctx: Context): Result<Boolean> =
            runCatching {
                ctx.stopService(Intent(ctx, ServizioChiamataGruppo::class.java))
            }
    }
}
