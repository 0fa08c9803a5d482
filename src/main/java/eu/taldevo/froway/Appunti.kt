package eu.taldevo.froway

import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * La cronologia degli appunti della tastiera: solo sul telefono (in un file
 * che non va nei backup), ogni copia per un'ora, quelle fissate finche' non
 * si tolgono. Le password non si tengono.
 */
object Appunti {

    private const val ORA = 60 * 60 * 1000L

    /** Una copia: il testo e se e' fissata. */
    data class Voce(val testo: String, val fisso: Boolean, val quando: Long = 0)

    private fun file(ctx: Context) = File(ctx.noBackupFilesDir, "appunti.json")

    private fun leggi(ctx: Context): JSONObject =
        runCatching { JSONObject(file(ctx).readText()) }.getOrDefault(JSONObject())

    private fun scrivi(ctx: Context, j: JSONObject) = file(ctx).writeText(j.toString())

    private fun voci(j: JSONObject): List<Voce> {
        val a = j.optJSONArray("voci") ?: JSONArray()
        val scade = System.currentTimeMillis() - ORA
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
            .map { Voce(it.optString("t"), it.optBoolean("f"), it.optLong("q")) }
            .filter { it.fisso || it.quando >= scade }
    }

    private fun metti(ctx: Context, j: JSONObject, voci: List<Voce>) = scrivi(ctx, j.put("voci", JSONArray(voci.map {
        JSONObject().put("t", it.testo).put("f", it.fisso).put("q", it.quando)
    })))

    @Synchronized
    fun accesi(ctx: Context): Boolean = leggi(ctx).optBoolean("accesi")

    /** Spenta, le copie non fissate si buttano. */
    @Synchronized
    fun accendi(ctx: Context, si: Boolean) {
        val j = leggi(ctx).put("accesi", si)
        metti(ctx, j, voci(j).filter { si || it.fisso })
    }

    /** Una copia nuova in cima; se c'era gia', sale e resta fissata se lo era. */
    @Synchronized
    fun registra(ctx: Context, clip: ClipData?) {
        if (clip == null || clip.itemCount == 0) return
        val j = leggi(ctx)
        if (!j.optBoolean("accesi")) return
        // chi copia una password la segna come sensibile
        if (clip.description?.extras?.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE) == true) return
        val testo = clip.getItemAt(0).coerceToText(ctx)?.toString().orEmpty()
        if (testo.isBlank()) return
        val prima = voci(j)
        val fisso = prima.any { it.testo == testo && it.fisso }
        metti(ctx, j, listOf(Voce(testo, fisso, System.currentTimeMillis())) + prima.filter { it.testo != testo })
    }

    /** Prima le fissate, poi le recenti; le piu' nuove in cima. */
    @Synchronized
    fun elenco(ctx: Context): List<Voce> =
        voci(leggi(ctx)).sortedWith(compareByDescending<Voce> { it.fisso }.thenByDescending { it.quando })

    @Synchronized
    fun fissa(ctx: Context, testo: String, si: Boolean) {
        val j = leggi(ctx)
        metti(ctx, j, voci(j).map { if (it.testo == testo) it.copy(fisso = si) else it })
    }

    @Synchronized
    fun togli(ctx: Context, testo: String) {
        val j = leggi(ctx)
        metti(ctx, j, voci(j).filter { it.testo != testo })
    }

    /** Via le copie recenti; le fissate restano. */
    @Synchronized
    fun svuota(ctx: Context) {
        val j = leggi(ctx)
        metti(ctx, j, voci(j).filter { it.fisso })
    }
}
