/*
 * Runs SoWay's background searches inside a short-lived foreground service. Each start posts a
 * minimal-importance notification, promotes the service to the foreground, and then runs
 * LavoriSoway.esegui on a daemon thread. When that work finishes or fails, the thread stops the
 * service using the start id of that particular call.
 */
package eu.taldevo.froway

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

// Le ricerche per SoWay, in un servizio in primo piano.
// Gira per un istante in sottofondo, fa il lavoro, e si spegne subito
// dopo.
class ServizioLavori : Service() {
    override fun onStartCommand(intento: Intent?, bandiere: Int, numero: Int): Int {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating the channel on every start is harmless, because a channel with an existing id
        // is not created twice.
        manager.createNotificationChannel(
            NotificationChannel("sottofondo", Lingua.t("In sottofondo"), NotificationManager.IMPORTANCE_MIN)
                .apply { setShowBadge(false) })
        val notifica = NotificationCompat.Builder(this, "sottofondo")
            .setSmallIcon(R.drawable.ic_chat)
            .setContentTitle(Lingua.t("FroWay"))
            .setContentText(Lingua.t("Una ricerca per il tuo spazio SoWay"))
            .setOngoing(true)
            .build()
        // From Android 14 on, the foreground type has to be given explicitly, so the
        // remote-messaging type is passed there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ServiceCompat.startForeground(this, 995, notifica,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING)
        } else {
            startForeground(995, notifica)
        }
        val contesto = applicationContext
        // The start id is kept so that stopSelf(conto) stops the service only if no newer start
        // has arrived since, which leaves later work running.
        val conto = numero
        Thread {
            // runCatching makes sure that an exception only gets logged and still reaches
            // stopSelf, so the service doesn't stay in the foreground.
            val esito = runCatching { LavoriSoway.esegui(contesto) }
            esito.onFailure { Log.w("FroWay", "ricerche per SoWay", it) }
            stopSelf(conto)
        }
            .apply { isDaemon = true }.start()
        // si spegne, non si riaccende da solo
        return Service.START_NOT_STICKY
    }

    override fun onBind(intento: Intent?): IBinder? = null
}
