/*
 * Keeps developer settings in a private SharedPreferences file: an unlock flag set by a run of
 * quick taps, and two feature switches that count as on until written. The tap counter and
 * last-tap time live only in memory in this object, so a restart resets a run in progress. The
 * unlock flag persists until blocca clears it.
 */
package eu.taldevo.froway

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast

/**
 * Le opzioni per gli sviluppatori, nascoste: si sbloccano con sette tocchi
 * ravvicinati (meno di 1,5 secondi l'uno dall'altro).
 */
object Sviluppatore {

    private const val PREF = "froway_sviluppatore"
    private var tocchi = 0
    private var ultimo = 0L

    fun sbloccato(ctx: Context): Boolean = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        .getBoolean("si", false)

    private const val NUOVA = "cifrario_nuovo"
    private const val V2 = "messaggi_v2"

    fun cifrarioNuovo(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(NUOVA, true)

    fun messaggiV2(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(V2, true)

    fun impostaMessaggiV2(ctx: Context, si: Boolean) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean(V2, si).apply()
    }

    fun impostaCifrarioNuovo(ctx: Context, si: Boolean) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean(NUOVA, si).apply()
        // Also copies the choice into Curve.nuovaAccesa, so the stored value and that field are
        // set together.
        Curve.nuovaAccesa = si
    }

    /**
     * Conta i tocchi ravvicinati: dal quarto dice quanti ne mancano, al
     * settimo sblocca le opzioni. Se sono già sbloccate, lo ricorda al primo.
     */
    fun tocco(ctx: Context) {
        val adesso = System.currentTimeMillis()
        // A tap within 1500 ms of the previous one extends the run. A longer gap, or the first tap
        // since start (when ultimo is 0), restarts it at 1. Example: taps one second apart count 1
        // to 7; the fourth shows three left, the sixth one left, and the seventh unlocks.
        tocchi = if (adesso - ultimo < 1500) tocchi + 1 else 1
        ultimo = adesso
        // Once unlocked, only the first tap of a run shows the reminder, so further quick taps
        // stay silent.
        if (sbloccato(ctx)) {
            if (tocchi == 1) {
                Lingua.toast(ctx, "Le opzioni sviluppatore sono già in Impostazioni.", Toast.LENGTH_SHORT).show()
            }
            return
        }
        when {
            tocchi >= 7 -> {
                ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean("si", true).apply()
                Lingua.toast(ctx, "Opzioni sviluppatore sbloccate: le trovi in Impostazioni.",
                    Toast.LENGTH_LONG).show()
            }
            tocchi >= 4 -> Lingua.toast(ctx, "Ancora ${7 - tocchi}…", Toast.LENGTH_SHORT).show()
        }
    }

    /** Nasconde di nuovo le opzioni; le altre impostazioni restano. */
    fun blocca(ctx: Context) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean("si", false).apply()
    }
}
