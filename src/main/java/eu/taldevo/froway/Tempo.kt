package eu.taldevo.froway

import android.content.Context
import android.content.SharedPreferences
import eu.taldevo.chat.PersonaChat
import java.io.File
import org.json.JSONObject

/**
 * L'autodistruzione dei messaggi, per singolo filo.
 *
 * Ogni filo ha la sua durata: uno vive un'ora, un altro si brucia da solo dopo un minuto.
 * Te la scegli tu, dentro il filo, e vale per i messaggi che arrivano DOPO. Quelli vecchi
 * restano.
 *
 * La scadenza si attacca ai messaggi stessi (PersonaChat.Messaggio.scadeIl).
 */
object Tempo {

    private const val PREF = "froway_tempo"

    val SCELTE = listOf(
        0 to "Spento",
        30 to "30 secondi",
        300 to "5 minuti",
        3600 to "1 ora",
        86400 to "24 ore",
        604800 to "7 giorni",
        7776000 to "90 giorni"
    )

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    /**
     * A thread never set reads 0, which is off.
     */
    fun secondi(ctx: Context, filo: String): Int = prefs(ctx).getInt(filo, 0)

    /** Il nome leggibile di una durata ("1 ora", "Spento"). */
    fun nome(secondi: Int): String {
        SCELTE.firstOrNull { it.first == secondi }?.let { return it.second }
        // Durations outside SCELTE: 7200 gives "2 ore", 172800 gives "2 giorni", and 90 gives "1
        // minuti" because minutes round down.
        return when {
            secondi <= 0 -> "Spento"
            secondi % 86400 == 0 -> "${secondi / 86400} giorni"
            secondi % 3600 == 0 -> "${secondi / 3600} ore"
            secondi < 60 -> "$secondi secondi"
            else -> "${(secondi / 60).coerceAtLeast(1)} minuti"
        }
    }

    private fun frase(chi: String, secondi: Int): String = if (secondi > 0)
        "$chi l'autodistruzione dei messaggi: i nuovi messaggi spariscono dopo ${nome(secondi)}."
    else
        "$chi l'autodistruzione dei messaggi: i nuovi messaggi restano."

    /** L'hai cambiata tu: scrivi il cambio nel filo e mandalo all'altro. */
    fun imposta(ctx: Context, persona: Rubrica.Persona, secondi: Int): Boolean {
        // If the value is already stored, this returns true with no note and no signal sent.
        if (secondi(ctx, persona.id) == secondi) return true
        prefs(ctx).edit().putInt(persona.id, secondi).apply()
        Posta.notaDiSistema(
            ctx, persona.id,
            frase(if (secondi > 0) "Hai attivato" else "Hai spento", secondi))
        val corpo = JSONObject().put("t", "tempo").put("sec", secondi)
        // Group threads have ids starting "g:", and the group id goes out without that prefix.
        if (persona.id.startsWith("g:"))
            corpo.put("g", persona.id.removePrefix("g:"))
        return Posta.segnale(ctx, persona, corpo)
    }

    /** Te l'ha cambiata lui: qui la scrivi e basta, niente da rimandare indietro. */
    fun arriva(ctx: Context, filo: String, secondi: Int, chi: String) {
        // An unchanged value writes no note, so a repeated signal leaves the thread quiet.
        if (secondi(ctx, filo) == secondi) return
        prefs(ctx).edit().putInt(filo, secondi).apply()
        val verbo = if (secondi > 0) " ha attivato" else " ha spento"
        Posta.notaDiSistema(ctx, filo, frase(chi + verbo, secondi))
    }

    /** Butta via i messaggi scaduti in tutte le conversazioni, insieme ai file
     *  che si portano dietro. Dice se ha cambiato qualcosa. */
    fun pulisci(ctx: Context): Boolean {
        val adesso = System.currentTimeMillis()
        var fatto = false
        for (persona in Rubrica.conversazioni(ctx)) {
            // A scadeIl of 0 means no expiry, so only values from 1 up to now count. Threads with
            // nothing expired are skipped and never rewritten.
            if (PersonaChat.messaggi(ctx, persona.id).none { it.scadeIl in 1..adesso }) continue
            val cambiato = PersonaChat.cambia(ctx, persona.id) { messaggio ->
                if (messaggio.scadeIl in 1..adesso) {
                    // A failed file delete is swallowed, and the message is dropped anyway.
                    if (messaggio.percorso.isNotBlank()) runCatching { File(messaggio.percorso).delete() }
                    null
                } else messaggio
            }
            if (cambiato) fatto = true
        }
        return fatto
    }

    fun svuota(ctx: Context) = prefs(ctx).edit().clear().apply()
}
