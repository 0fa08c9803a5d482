package eu.taldevo.froway

import android.content.Context
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Indicatore «sta scrivendo…».
 *
 * Chi scrive manda un segnale breve alla persona, al massimo uno ogni 5
 * secondi; chi lo riceve lo tiene per buono per 6 secondi dall'ultimo arrivo.
 * Acceso di default; si accende e si spegne con [accendi].
 */
object Scrivendo {

    /**
     * Sender side: at most one signal per person in any 5-second window.
     */
    private const val OGNI_MS = 5_000L
    /**
     * One second longer than OGNI_MS, so someone typing steadily (a signal every 5 s) stays shown
     * between signals even if one arrives a little late.
     */
    private const val VALE_MS = 6_000L

    private val mandato = ConcurrentHashMap<String, Long>()
    private val visti = ConcurrentHashMap<String, ConcurrentHashMap<String, Long>>()

    fun acceso(ctx: Context): Boolean =
        ctx.getSharedPreferences("froway_scrivendo", 0).getBoolean("acceso", true)

    fun accendi(ctx: Context, si: Boolean) {
        ctx.getSharedPreferences("froway_scrivendo", 0).edit().putBoolean("acceso", si).apply()
    }

    /**
     * Segnala che stai scrivendo. Chiamalo a ogni tasto della casella di testo:
     * rate-limiting qui dentro, così il chiamante non deve pensarci.
     */
    fun digitato(ctx: Context, persona: Rubrica.Persona) {
        if (persona.ai || persona.soloWhatsApp || persona.dispositivi.isEmpty()) return
        if (!acceso(ctx)) return
        val ora = System.currentTimeMillis()
        val ultimo = mandato[persona.id] ?: 0L
        // No entry counts as 0, so the first keystroke always goes out. Example: last sent at
        // 10_000, key at 14_000 gives 4_000 < 5_000, skipped; at 15_000 it is sent.
        if (ora - ultimo < OGNI_MS) return
        // Stamped before the thread runs, so a send that fails still holds back the next one for
        // OGNI_MS.
        mandato[persona.id] = ora
        val app = ctx.applicationContext
        Thread {
            val dati = JSONObject().put("t", "scrive")
            // Group ids carry a "g:" prefix; the signal carries the bare group id under "g".
            if (persona.id.startsWith("g:")) dati.put("g", persona.id.removePrefix("g:"))
            runCatching { Posta.segnaleBreve(app, persona, dati) }
        }.apply { isDaemon = true; start() }
    }

    /** Un segnale è arrivato: [chi] sta scrivendo nel filo [filo]. */
    fun arriva(ctx: Context, filo: String, chi: String) {
        if (!acceso(ctx)) return
        visti.getOrPut(filo) { ConcurrentHashMap() }[chi] = System.currentTimeMillis()
    }

    /** Toglie subito [chi] dal filo [filo], senza aspettare che scada. */
    fun smette(filo: String, chi: String) {
        visti[filo]?.remove(chi)
    }

    /** Chi sta scrivendo in questo filo, adesso. */
    fun adesso(filo: String): List<String> {
        val ora = System.currentTimeMillis()
        val mappa = visti[filo] ?: return emptyList()
        // Expired entries are only filtered out here, not removed; they stay in the map until
        // smette or a new arrival.
        return mappa.filter { ora - it.value < VALE_MS }.keys.toList()
    }
}
