/*
 * Keeps an "online" flag in shared preferences and starts or stops ServizioSito as a foreground
 * service to match it. riprendi restarts the service only when the flag is set and a web address
 * exists.
 */
package eu.taldevo.froway

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

/** Accende/spegne il sito del nodo. */
object SitoOnline {
    private const val PREF = "froway_sito_web"

    fun acceso(ctx: Context) = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean("online", false)

    fun accendi(ctx: Context) {
        // The flag is saved before the service starts, so it stays true even if the start fails.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean("online", true).apply()
        ContextCompat.startForegroundService(ctx, Intent(ctx, ServizioSito::class.java))
    }

    fun spegni(ctx: Context) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean("online", false).apply()
        ctx.stopService(Intent(ctx, ServizioSito::class.java))
    }

    /** Se il sito era acceso e ha un indirizzo web, riprendi il servizio. */
    fun riprendi(ctx: Context) {
        // Any exception from accendi is swallowed here, so the caller cannot tell whether the
        // restart worked.
        if (acceso(ctx) && SitoSegreto.indirizzoWeb(ctx).isNotBlank()) runCatching { accendi(ctx) }
    }
}
