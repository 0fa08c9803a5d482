/*
 * Reacts to Firebase Cloud Messaging callbacks. A new token is forwarded at once through
 * Avvisi.mandaIndirizzo. Each incoming message, and only while Forziere is authenticated, runs
 * three independent steps in order: fetching and notifying news, checking for a debug request,
 * then looking at SoWay searches.
 */
package eu.taldevo.froway

import android.util.Log

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import eu.taldevo.accesso.Forziere

/**
 * I messaggi push fanno da sveglia: un nuovo indirizzo si manda subito; a ogni
 * messaggio, se si è autenticati, si ritirano le novità, si controlla una
 * richiesta di debug e si guardano le ricerche per SoWay.
 */
class SvegliaPush : FirebaseMessagingService() {

    override fun onNewToken(indirizzo: String) {
        Avvisi.mandaIndirizzo(applicationContext, Forziere(this), indirizzo)
    }

    override fun onMessageReceived(messaggio: RemoteMessage) {
        val forziere = Forziere(this)
        // Without authentication the message is dropped and nothing is fetched.
        if (!forziere.autenticato()) return
        // Each step has its own runCatching, so a failure in one is logged, or for the debug check
        // ignored, and the later steps still run.
        runCatching {
            val nuovi = Avvisi.ritiraEAvvisa(applicationContext, forziere)
            Log.i("FroWay", "sveglia ricevuta, ritirate $nuovi novita'")
        }.onFailure { Log.w("FroWay", "sveglia: ritiro non riuscito", it) }
        // Se c'è una richiesta di debug, la si notifica; gli errori si ignorano.
        runCatching {
            if (RichiestaDebug.controlla(applicationContext) != null) {
                RichiestaDebug.notifica(applicationContext)
            }
        }
        // Si guardano anche le ricerche per SoWay.
        runCatching { LavoriSoway.guarda(applicationContext, forziere) }
            .onFailure { Log.w("FroWay", "sveglia: ricerche per SoWay non guardate", it) }
    }

}
