package eu.taldevo.froway

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tag @nome nei messaggi di gruppo.
 *
 * I numeri menzionati viaggiano nella busta come elenco "m"; il destinatario si
 * riconosce dal proprio numero in quell'elenco o da un @nome nel testo.
 */
object Menzioni {
    // Insieme di numeri thread-safe.
    val taggato: MutableSet<String> = ConcurrentHashMap.newKeySet()

    private val TAG_RE = Regex("@([\\p{L}\\p{N}_.+-]{2,40})")

    private fun pulito(s: String) = s.lowercase().filter { it.isLetterOrDigit() }

    /** I numeri dei membri menzionati nel testo (escluso il mio). */
    internal fun chi(testo: String, membri: List<Pair<String, String>>, mio: String): List<String> {
        val tag = TAG_RE.findAll(testo).map { pulito(it.groupValues[1]) }.filter { it.isNotEmpty() }.toSet()
        if (tag.isEmpty()) return emptyList()
        // Digits only, so "+39 333" and "39333" compare equal.
        val mioNorm = mio.filter { it.isDigit() }
        return membri
            .filter { (num, _) ->
                val n = num.filter { it.isDigit() }
                n.isNotEmpty() && n != mioNorm
            }
            .filter { (num, nome) ->
                val n = num.filter { it.isDigit() }
                val full = pulito(nome)
                val first = pulito(nome.trim().split(Regex("\\s+")).firstOrNull().orEmpty())
                // A digit tag needs at least 6 characters, so "@123456" tags a member whose number
                // ends in 123456; shorter digit tags match nobody this way.
                tag.any { t ->
                    // nome intero; primo nome; ultime cifre del numero
                    (t == full) || (first.length >= 2 && t == first) ||
                        (t.length >= 6 && n.endsWith(t))
                }
            }
            .map { it.first }
            .distinct()
    }

    /** Elenco `m` da mettere nella busta: per i gruppi, i numeri menzionati. */
    fun perLaBusta(ctx: Context, filo: String, testo: String): JSONArray? {
        if (!filo.startsWith("g:")) return null
        // Cheap test, so the group is only loaded when the text has an '@'.
        if (!testo.contains('@')) return null
        val g = Gruppi.gruppo(ctx, filo) ?: return null
        val membri = g.membri.map { it.numero to Gruppi.nomeDi(ctx, it.numero) }
        val sotto = chi(testo, membri, Rubrica.mioNumero(ctx))
        if (sotto.isEmpty()) return null
        return JSONArray().apply { sotto.forEach { put(it) } }
    }

    /** True se un messaggio mi nomina (numero esatto nella busta o @nome nel testo). */
    fun mia(ctx: Context, j: JSONObject?, testo: String): Boolean {
        val mio = Rubrica.mioNumero(ctx).filter { it.isDigit() }
        val arr = j?.optJSONArray("m")
        if (arr != null) {
            for (i in 0 until arr.length()) {
                // mio.isNotEmpty() keeps an entry with no digits from matching when my own number
                // is unknown.
                if (arr.optString(i).filter { it.isDigit() } == mio && mio.isNotEmpty()) return true
            }
        }
        val me = pulito(Profilo.nome(ctx))
        // A blank or one-character profile name never counts as a mention.
        if (me.length >= 2) {
            TAG_RE.findAll(testo).forEach { if (pulito(it.groupValues[1]) == me) return true }
        }
        return false
    }
}
