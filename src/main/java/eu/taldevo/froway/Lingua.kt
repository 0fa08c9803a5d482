package eu.taldevo.froway

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import java.util.Collections
import java.util.Locale
import java.util.WeakHashMap

/**
 * La lingua del programma: i testi nel codice sono in italiano e si voltano
 * qui, quando si mostrano, nella lingua scelta nelle impostazioni.
 *
 * La scelta e le traduzioni già fatte stanno in "froway_lingua" (la scelta
 * sotto "scelta", ogni traduzione sotto "lingua|testo"); quelle che mancano
 * le fa Traduttore sul telefono, e arrivano dalla volta dopo o sulla vista
 * che aspetta.
 */
object Lingua {

    /** Le lingue che si possono scegliere: codice e nome, quelle di Traduttore. */
    val SCELTE = listOf(
        "it" to "Italiano",
        "en" to "English",
        "tr" to "Türkçe",
        "es" to "Español",
        "fr" to "Français",
        "de" to "Deutsch",
    )

    private var app: Context? = null
    @Volatile private var lingua = "it"
    private val fatte = HashMap<String, String>()
    // I testi già tradotti, da non ritradurre quando si ritrovano sullo schermo.
    private val uscite = HashSet<String>()
    private val chieste = HashMap<String, MutableList<(String) -> Unit>>()
    // Le viste da non tradurre, e il testo che Lingua ci ha messo l'ultima volta.
    private val escluse = Collections.synchronizedMap(WeakHashMap<View, Boolean>())
    private val messe = Collections.synchronizedMap(WeakHashMap<TextView, String>())
    private val attese = Collections.synchronizedMap(WeakHashMap<TextView, String>())
    private val originali = Collections.synchronizedMap(WeakHashMap<MenuItem, String>())
    private val principale = Handler(Looper.getMainLooper())

    private fun prefs(c: Context) = c.getSharedPreferences("froway_lingua", Context.MODE_PRIVATE)

    /** La prima volta che arriva un Context si legge la scelta. */
    private fun apri(c: Context) {
        if (app != null) return
        synchronized(this) {
            if (app != null) return
            app = c.applicationContext ?: c
            lingua = scelta(c)
        }
    }

    /** La lingua scelta; finché non si sceglie, quella del telefono se c'è fra le SCELTE. */
    fun scelta(c: Context): String {
        val telefono = Locale.getDefault().language.takeIf { l -> SCELTE.any { it.first == l } } ?: "it"
        return prefs(c).getString("scelta", null) ?: telefono
    }

    fun scegli(c: Context, codice: String) {
        apri(c)
        prefs(c).edit().putString("scelta", codice).apply()
        lingua = codice
    }

    /** La lingua con cui si disegnano gli schermi adesso. */
    fun attiva(c: Context): String { apri(c); return lingua }

    fun t(testo: String): String {
        val l = lingua
        if (l == "it" || testo.none { it.isLetter() }) return testo
        synchronized(fatte) { fatte["$l|$testo"] }?.let { return it }
        val c = app ?: return testo
        prefs(c).getString("$l|$testo", null)?.let { tr ->
            synchronized(fatte) { fatte["$l|$testo"] = tr; uscite.add(tr) }
            return tr
        }
        chiedi(c, l, testo, null)
        return testo
    }

    /** Internal form for helpers that hold a Context. */
    internal fun t(c: Context, testo: String): String { apri(c); return t(testo) }

    /**
     * Chiede una volta sola la traduzione a Traduttore; quando arriva la ricorda e
     * la passa a chi aspetta. Quella che non arriva non si richiede fino al prossimo avvio.
     */
    private fun chiedi(c: Context, l: String, testo: String, poi: ((String) -> Unit)?) {
        val k = "$l|$testo"
        val nuova = synchronized(chieste) {
            val prima = k !in chieste
            val attesi = chieste.getOrPut(k) { ArrayList() }
            if (poi != null) attesi.add(poi)
            prima
        }
        if (!nuova) return
        principale.post {
            runCatching {
                Traduttore.traduci(testo, l) { tr ->
                    val attesi = synchronized(chieste) { chieste[k]?.toList().also { chieste[k]?.clear() } }
                    if (tr.isNullOrBlank()) return@traduci
                    synchronized(fatte) { fatte[k] = tr; uscite.add(tr) }
                    prefs(c).edit().putString(k, tr).apply()
                    principale.post { attesi?.forEach { it(tr) } }
                }
            }
        }
    }

    fun toast(c: Context, testo: String, durata: Int): Toast =
        Toast.makeText(c, t(c, testo), durata)

    fun voce(menu: Menu, titolo: String): MenuItem =
        menu.add(t(titolo)).also { originali[it] = titolo }

    /** Il testo italiano con cui la voce è stata messa nel menu. */
    fun originale(item: MenuItem): String = originali[item] ?: item.title?.toString().orEmpty()

    fun no(v: TextView) { escluse[v] = true }

    /** Traduce le voci di una lista; null se non c'è (ancora) una traduzione. */
    fun traduci(t: CharSequence): CharSequence? {
        val s = t.toString()
        if (SCELTE.any { it.second == s }) return null
        return Lingua.t(s).takeIf { it != s }
    }

    /** Traduce ogni testo dell'albero, tranne quelli segnati con [no] e quello scritto nei campi. */
    fun traduciAlbero(v: View) {
        apri(v.context)
        if (lingua == "it" || escluse[v] == true) return
        when (v) {
            is ViewGroup -> for (i in 0 until v.childCount) traduciAlbero(v.getChildAt(i))
            is EditText -> v.hint?.toString()?.let { h -> t(h).let { if (it != h) v.hint = it } }
            is TextView -> metti(v)
        }
    }

    private fun metti(v: TextView) {
        val ora = v.text?.toString().orEmpty()
        if (messe[v] == ora || attese[v] == ora || synchronized(fatte) { ora in uscite }) return
        val l = lingua
        val tr = t(ora)
        if (tr != ora) { messe[v] = tr; v.text = tr; return }
        val c = app ?: return
        if (ora.none { it.isLetter() }) return
        attese[v] = ora
        chiedi(c, l, ora) { arrivata ->
            if (v.text?.toString() == ora && lingua == l) { messe[v] = arrivata; v.text = arrivata }
        }
    }

    /** La finestra di un dialogo: si traduce quando si mostra, cioè quando ha il suo contenuto. */
    fun guarda(v: View?) {
        if (v == null) return
        apri(v.context)
        if (lingua == "it") return
        v.post { traduciAlbero(v) }
    }
}
