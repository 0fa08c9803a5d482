package eu.taldevo.froway

import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import eu.taldevo.accesso.Forziere

import org.json.JSONArray
import org.json.JSONObject

/**
 * Le ricerche che lo spazio SoWay chiede a questo telefono (passando da Tor):
 * solo se l'utente le ha accese. Sul push si guarda se ce ne sono e si parte
 * con ServizioLavori, che le esegue e rimanda le risposte.
 */
object LavoriSoway {
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("froway_lavori", Context.MODE_PRIVATE)

    fun accesi(ctx: Context): Boolean = prefs(ctx).getBoolean("accesi", false)

    fun accendi(ctx: Context, si: Boolean) {
        prefs(ctx).edit().putBoolean("accesi", si).apply()
    }

    /** I lavori in attesa nello spazio: {id, azione, argomenti}. */
    private fun inAttesa(f: Forziere): JSONArray =
        JSONObject(Spazio.chiama(f, "chat_lavori", JSONObject().put("action", "prendi"))).optJSONArray("lavori") ?: JSONArray()

    /** Dal push: se ci sono lavori, parte il servizio. */
    fun guarda(ctx: Context, f: Forziere) {
        if (!accesi(ctx) || !f.haSoway() || inAttesa(f).length() == 0) return
        ContextCompat.startForegroundService(ctx, Intent(ctx, ServizioLavori::class.java))
    }

    /** Dentro ServizioLavori: esegue i lavori e rimanda le risposte allo spazio. */
    fun esegui(ctx: Context) {
        if (!accesi(ctx)) return
        val f = Forziere(ctx)
        val lavori = inAttesa(f)
        for (i in 0 until lavori.length()) {
            val l = lavori.getJSONObject(i)
            val (ok, risposta) = StrumentiFroWay.perSoway(ctx, l.optString("azione"), l.optJSONObject("argomenti") ?: JSONObject())
            Spazio.chiama(f, "chat_lavori", JSONObject().put("action", "fatto").put("id", l.opt("id"))
                .put("ok", ok).put("risposta", risposta))
        }
    }
}
