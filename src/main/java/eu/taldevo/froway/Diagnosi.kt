package eu.taldevo.froway

import android.content.Context
import android.util.Log

import eu.taldevo.chat.ChiaviDispositivo

import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

/**
 * Il registro del ritiro. Una coda corta di righe con data e testo,
 * da spedire al Deposito.
 */
object Diagnosi {
    private const val TAG = "FroWay"
    private const val MAX = 400
    private val coda = ArrayList<JSONObject>()

    /** Una riga di fatto, anche nel logcat. La coda tiene al più MAX righe. */
    fun nota(testo: String) {
        Log.i(TAG, "diagnosi: $testo")
        synchronized(coda) {
            // The time is stored in seconds and the text is cut to 500 characters.
            coda.add(JSONObject().put("t", System.currentTimeMillis() / 1000).put("r", testo.take(500)))
            // The oldest lines are dropped first, so a queue of 401 loses its first line.
            while (coda.size > MAX) coda.removeAt(0)
        }
    }

    /** Una riga di guai, con il primo punto nostro della traccia dove è caduto. */
    fun errore(dove: String, e: Throwable) {
        // The location is the first frame in the app's own package. If there is none, the location
        // suffix is left out.
        val elemento = e.stackTrace.firstOrNull { it.className.startsWith("eu.taldevo") }
        nota("$dove: ${e.javaClass.simpleName}: ${e.message.orEmpty().take(200)}" +
            if (elemento != null) " @${elemento.fileName}:${elemento.lineNumber}" else "")
    }

    /** Una copia della coda, perché chi spedisce non tenga il lucchetto intanto. */
    fun righe(): JSONArray = synchronized(coda) { JSONArray(coda.toList()) }

    /**
     * Null gives "", and longer ids keep their first 8 characters.
     */
    fun corto(id: String?): String = id.orEmpty().take(8)

    /** Si spedisce e, solo se è andata, si toglie quel che si era spedito
     *  (le righe scritte nel frattempo restano per il giro dopo). */
    fun invia(ctx: Context) {
        // The send works on this copy, so new lines can be added meanwhile.
        val da = synchronized(coda) { coda.toList() }
        if (da.isEmpty()) return
        val versione = runCatching {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        }.getOrNull().orEmpty()
        runCatching {
            Deposito.diagnosi(ChiaviDispositivo.id(ctx), versione, JSONArray(da))
            // Only the objects that were sent are removed. If the send throws, this line is
            // skipped and the lines stay for the next call.
            synchronized(coda) { coda.removeAll(da.toSet()) }
        }.onFailure { Log.w(TAG, "registro del ritiro non inviato", it) }
    }
}
