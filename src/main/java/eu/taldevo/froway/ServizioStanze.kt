/*
 * Runs a foreground service whose only work is posting a silent, ongoing notification on the
 * "sottofondo" channel. Tapping the notification opens CasaActivity. No connection or other work
 * is started here.
 */
package eu.taldevo.froway

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/**
 * La presenza di FroWay: un servizio in primo piano che la tiene attiva in sottofondo.
 * Toccare la notifica apre CasaActivity.
 */
class ServizioStanze : Service() {

    override fun onBind(intento: Intent?): IBinder? = null

    override fun onStartCommand(intento: Intent?, bandiere: Int, numero: Int): Int {
        val gestore = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // IMPORTANCE_MIN and a hidden badge keep the notification out of the way.
        val canale = NotificationChannel(
            "sottofondo", "In sottofondo", NotificationManager.IMPORTANCE_MIN
        )
        canale.setShowBadge(false)
        gestore.createNotificationChannel(canale)
        // Request code 991 differs from the 992 that ServizioSito uses, so the two content intents
        // stay distinct.
        val notifica = NotificationCompat.Builder(this, "sottofondo")
            .setSmallIcon(R.drawable.ic_chat)
            .setContentTitle("FroWay")
            .setContentText("Attivo in sottofondo")
            .setOngoing(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, 991,
                    Intent(this, CasaActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            .build()
        // On API 34 and later the remote messaging foreground type is passed explicitly.
        if (Build.VERSION.SDK_INT >= 34) {
            ServiceCompat.startForeground(
                this, 991, notifica, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
            )
        } else {
            startForeground(991, notifica)
        }
        // Unlike ServizioSito's START_STICKY, the system does not recreate this service after
        // killing it until something starts it again.
        return START_NOT_STICKY
    }
}
