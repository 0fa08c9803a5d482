package eu.taldevo.froway

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.app.RemoteInput
import eu.taldevo.accesso.Forziere

/**
 * Le azioni sotto gli avvisi: la risposta scritta sull'avviso di un
 * campanello parte al deposito senza aprire la chat.
 */
class AzioniAvviso : BroadcastReceiver() {

    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != Campanelli.FAI_RISPONDI) return
        val chat = intent.getIntExtra("chat", 0)
        val testo = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence(Campanelli.RISPOSTA)?.toString()?.trim().orEmpty()
        if (chat == 0 || testo.isEmpty()) return
        val app = ctx.applicationContext
        // La rete non sta sul thread principale: il ricevitore resta vivo fino alla fine.
        val fine = goAsync()
        Thread {
            try {
                val mandata = runCatching { Campanelli.rispondi(Forziere(app), chat, testo.take(2000)) }
                    .getOrDefault(false)
                // Via l'avviso in ogni caso, se no resta in attesa; se non è partita lo si dice.
                Campanelli.togliAvviso(app, chat)
                if (!mandata) Handler(Looper.getMainLooper()).post {
                    Lingua.toast(app, "Risposta non mandata: riprova dalla chat.", Toast.LENGTH_LONG).show()
                }
            } finally {
                fine.finish()
            }
        }.start()
    }
}
