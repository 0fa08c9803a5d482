package eu.taldevo.froway

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per ogni risposta di un'AI, i passi fatti con gli strumenti e il suo
 * ragionamento: la chat li mostra sotto la bolla.
 */
object PassiAi {

    private const val PREF = "froway_passi_ai"

    /** Salva i passi e il ragionamento della risposta [id]; se non c'e' niente, niente. */
    fun salva(ctx: Context, id: Long, passi: List<String>, pensiero: String) {
        if (passi.isEmpty() && pensiero.isBlank()) return
        ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString("$id", JSONObject().put("passi", JSONArray(passi)).put("pensiero", pensiero).toString())
            .apply()
    }
}
