package eu.taldevo.froway

import android.content.Context
import android.util.Log
import java.text.Normalizer
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.max

/**
 * IL DIZIONARIO della tastiera: le parole italiane lette da "parole_it.txt",
 * più le PROPRIE parole che la persona impara scrivendo.
 *
 * Stanno TUTTE in memoria, ordinate perché la ricerca per il prefisso sia
 * velocissima (una ricerca binaria).
 */
object Dizionario {

    // Un array ORDINATO (e due in parallelo) = prefissi e ricerche veloci.
    @Volatile private var chiavi: Array<String> = emptyArray()   // forma normalizzata, ordinata
    @Volatile private var parole: Array<String> = emptyArray()   // forma vera, con accenti e maiuscole
    @Volatile private var rango: IntArray = IntArray(0)          // posizione originale = frequenza

    private val mie = ConcurrentHashMap<String, Int>()           // parole imparate + quante volte

    @Volatile private var caricando = false
    private const val PREF = "froway_tastiera_parole"

    private val SEGNI = Regex("\\p{Mn}+")

    // Le parole che vanno SEMPRE scritte con l'accento: forma pulita → forma vera.
    private val SEMPRE: Map<String, String> = listOf(
        "perché", "poiché", "finché", "affinché", "benché", "purché", "giacché", "sicché", "cosicché",
        "nonché", "anziché", "macché", "così", "più", "già", "giù", "può", "ciò", "cioè", "perciò",
        "città", "università", "verità", "libertà", "felicità", "qualità", "quantità", "possibilità",
        "novità", "società", "realtà", "età", "attività", "comunità", "difficoltà", "facoltà",
        "volontà", "necessità", "pubblicità", "velocità", "capacità", "responsabilità", "opportunità",
        "priorità", "umanità", "identità", "proprietà", "caffè", "lunedì", "martedì", "mercoledì",
        "giovedì", "venerdì", "lassù", "laggiù", "quassù", "quaggiù", "chissà", "avrà", "andrà",
        "verrà", "potrà", "dovrà", "vorrà", "dirà", "avrò", "andrò", "verrò", "potrò", "dovrò",
        "vorrò", "dirò", "sarò", "saprà", "saprò", "vedrà", "vedrò", "tivù", "gioventù", "virtù",
        "servitù", "tribù", "menù", "ragù", "bambù", "bontà", "serietà", "curiosità"
    ).associateBy { pulisci(it) }

    /** Toglie gli accenti e altri segni: "perché" → "perche". */
    fun pulisci(testo: String): String =
        SEGNI.replace(Normalizer.normalize(testo.lowercase(), Normalizer.Form.NFD), "")

    /** Legge il dizionario in un THREAD a parte, e tiene le parole imparate. */
    fun carica(ctx: Context) {
        if (chiavi.isNotEmpty() || caricando) return
        caricando = true
        val app = ctx.applicationContext
        Thread {
            runCatching {
                val lista = app.assets.open("parole_it.txt").bufferedReader().use { it.readLines() }
                metti(lista)
                // Le parole che la persona ha imparato restano.
                app.getSharedPreferences(PREF, Context.MODE_PRIVATE).all.forEach { (k, v) ->
                    if (v is Int) mie[k] = v
                }
            }.onFailure { Log.w("FroWay", "dizionario della tastiera non letto", it) }
            // Reset even after a failure, so with chiavi still empty the next call tries again.
            caricando = false
        }.apply { isDaemon = true; start() }
    }

    /** Prepara i tre array ordinati, con la frequenza = la posizione originale. */
    internal fun metti(righe: List<String>) {
        val puliti = righe.filter { it.isNotBlank() }
        val norm = puliti.map { pulisci(it) }
        // Indices are sorted by clean key, ties by file position, so equal keys keep file order
        // and rango holds each word's line index; a lower rango always ranks higher.
        val ordine = puliti.indices.sortedWith(compareBy({ norm[it] }, { it }))
        parole = Array(ordine.size) { puliti[ordine[it]] }
        rango = IntArray(ordine.size) { ordine[it] }
        // chiavi is written last, so once it is non-empty the readers' guards also find parole and
        // rango filled.
        chiavi = Array(ordine.size) { norm[ordine[it]] }
    }

    /** Da dove iniziare a cercare tutto ciò che comincia per [prefisso]. */
    private fun inizio(prefisso: String): Int {
        var lo = 0; var hi = chiavi.size
        while (lo < hi) {
            val mid = (lo + hi) ushr 1
            // Lower bound: first key not below prefisso, or chiavi.size when all keys are smaller.
            if (chiavi[mid] < prefisso) lo = mid + 1 else hi = mid
        }
        return lo
    }

    /** Le posizioni (nell'array) che hanno la forma esattamente uguale a [forma]. */
    private fun esatte(forma: String): List<Int> {
        val r = ArrayList<Int>(2)
        var i = inizio(forma)
        while (i < chiavi.size && chiavi[i] == forma) { r.add(i); i++ }
        return r
    }

    /** Ridà alla parola il modo in cui la persona l'ha cominciata a scrivere. */
    private fun vestita(parola: String, come: String): String {
        // Two or more characters with no lowercase letter count as all capitals; a single capital
        // only capitalises the first letter.
        if (come.length > 1 && come.none { it.isLetter() && !it.isUpperCase() }) {
            return parola.uppercase() // ci ha urlato: urla anche la parola
        }
        return if (come.firstOrNull()?.isUpperCase() == true && parola.isNotEmpty())
            parola.first().uppercase() + parola.substring(1) else parola
    }

    // ─── SUGGERIMENTI ─────────────────────────────────────────────────────────

    /** Fino a [quante] parole che comincino per [scritto], dalla più probabile. */
    fun suggerisci(scritto: String, quante: Int = 3): List<String> {
        val p = pulisci(scritto)
        if (p.isEmpty() || chiavi.isEmpty()) return emptyList()

        val studiate = HashMap<String, Int>() // parola → posto in classifica (più basso = meglio)
        fun studio(parola: String, voto: Int) {
            val vecchio = studiate[parola] ?: Int.MAX_VALUE
            if (voto < vecchio) studiate[parola] = voto
        }

        // 1 — La parola che va SEMPRE con l'accento vince su tutte.
        SEMPRE[p]?.let { studio(it, -200000) }

        // 2 — Le parole che COMINCIANO per quello che ha scritto (le più comuni sopra).
        var i = inizio(p)
        var tirate = 0
        // Short prefixes can match thousands of keys, so at most 6000 are scored.
        while (i < chiavi.size && chiavi[i].startsWith(p) && tirate < 6000) {
            // An exact key scores rango - 100000 and beats every longer match; a longer match adds
            // 40 per extra letter, so rango 500 with 3 extra letters scores 620.
            studio(parole[i], if (chiavi[i] == p) rango[i] - 100000 else rango[i] + (chiavi[i].length - p.length) * 40)
            i++; tirate++
        }
        // 3 — Le parole imparate che la persona ha già scritto più volte.
        for ((f, d) in mie) if (d >= 2 && pulisci(f).startsWith(p)) studio(f, 300)

        // 4 — Se quello che ha scritto non è una parola, prova gli errori di
        // battitura più comuni e cerca nel dizionario quelle che ne escono.
        if (p.length >= 3 && esatte(p).isEmpty() && SEMPRE[p] == null) {
            val ipotesi = HashSet<String>()
            for (k in 0 until p.length) {
                ipotesi.add(p.removeRange(k, k + 1))                       // un tasto in più
                if (k < p.length - 1) ipotesi.add(p.substring(0, k) + p[k + 1] + p[k] + p.substring(k + 2)) // due scambiati
                for (c in 'a'..'z') {
                    ipotesi.add(p.substring(0, k) + c + p.substring(k + 1)) // uno sbagliato
                    ipotesi.add(p.substring(0, k) + c + p.substring(k))     // uno mancato
                }
            }
            // Insertion above only goes before position k, so adding a letter after the last one
            // is done here.
            for (c in 'a'..'z') ipotesi.add(p.substring(0, p.length) + c)  // alla fine
            // Corrections add 1500 so they sit below prefix matches of similar rank.
            for (ip in ipotesi) for (j in esatte(ip)) studio(parole[j], rango[j] + 1500)
        }

        val scritta = scritto.lowercase()
        val ordinate = studiate.entries.sortedBy { it.value }.map { it.key }
            .filter { it != scritta }            // non le ridai quello che ha già scritto
            .filter { SEMPRE[pulisci(it)] == null || SEMPRE[pulisci(it)] == it }
        return ordinate.take(quante).map { vestita(it, scritto) }
    }

    // ─── LA CORREZIONE come si scrive ─────────────────────────────────────────

    /**
     * Quando la persona scrive una parola intera senza accenti, ridà la forma
     * giusta se ce n'è una sola (l'accento che manca).
     * null = lascia stare (era una parola buona, o non la sappiamo).
     */
    fun correggi(scritto: String): String? {
        val basso = scritto.lowercase()
        val p = pulisci(scritto)
        // Both sides are lowercased, so they differ only when marks were removed.
        if (p != basso || p.length < 2) return null            // ha già accenti, o è troppo corta
        SEMPRE[p]?.let { return vestita(it, scritto) }         // va sempre con l'accento
        if (chiavi.isEmpty() || mie.containsKey(basso)) return null // detta da lei è buona
        val vere = esatte(p)
        // Corrects only when exactly one dictionary form has this key; with several forms the
        // choice is unclear.
        if (vere.size == 1 && parole[vere[0]] != basso) return vestita(parole[vere[0]], scritto)
        return null
    }

    // ─── LO SCIVOLO: la traccia che segue un ditino ──────────────────────────

    /**
     * La traccia del dito (per ogni passo, i tasti toccati) diventa UNA parola:
     * deve iniziare e FINIRE con i tasti giusti, avere le lettere nell'ordine
     * dei passi e una strada tra i tasti lunga quasi quanto [lunghezza].
     */
    fun daScia(
        passi: List<Set<Char>>, lunghezza: Float, distanza: (Char, Char) -> Float, quante: Int = 3
    ): List<String> {
        if (passi.size < 2 || chiavi.isEmpty()) return emptyList()
        val trovate = ArrayList<Pair<Double, String>>()
        for (a in passi.first()) {
            var i = inizio(a.toString())
            parola@ while (i < chiavi.size && chiavi[i].isNotEmpty()) {
                if (chiavi[i][0] != a) break
                val w = chiavi[i]
                val qui = i
                i++
                if (w.length >= 2 && passi.last().contains(w.last())) {
                    var strada = 0f
                    var ultimoTasto = ' '                         // l'ultima lettera diversa vista
                    var passo = 0                                 // da dove cercare il prossimo passo
                    for (lettera in w) {
                        // A double letter is the same key and adds no distance.
                        if (lettera == ultimoTasto) continue      // doppia: stesso tasto
                        // passo is not advanced after a match, so consecutive letters may share
                        // one step.
                        while (passo < passi.size && lettera !in passi[passo]) passo++
                        if (passo >= passi.size) continue@parola  // la traccia non la contiene
                        if (ultimoTasto != ' ') strada += distanza(ultimoTasto, lettera)
                        ultimoTasto = lettera
                    }
                    // Quanto la strada della parola si scosta da quella del dito.
                    val scarto = abs(strada - lunghezza) / max(lunghezza, 1f)
                    if (scarto <= 0.6f) {
                        // Lower is better; rango 0 gives ln 12 ≈ 2.48, and a gap of 0.2 adds 1.8.
                        trovate.add((ln(rango[qui] + 12.0) + scarto * 9.0) to parole[qui])
                    }
                }
            }
        }
        return trovate.sortedBy { it.first }.map { it.second }
            .filter { SEMPRE[pulisci(it)] == null || SEMPRE[pulisci(it)] == it }
            .distinct().take(quante)
    }

    /** Conosce la parola (con l'accento d'obbligo, le parole imparate, il dizionario grande)? */
    fun conosce(parola: String): Boolean {
        val p = pulisci(parola)
        if (SEMPRE[p] != null) return true
        if (mie.containsKey(parola.lowercase())) return true
        return esatte(p).isNotEmpty()
    }

    /** Impara una parola nuova che la persona usa (se non c'è già nel dizionario). */
    fun impara(ctx: Context, parola: String) {
        val p = parola.lowercase()
        if (p.length !in 3..24 || p.any { !it.isLetter() }) return
        // Nothing is learned before the dictionary has loaded.
        if (chiavi.isEmpty() || esatte(pulisci(p)).isNotEmpty()) return // già nel grande
        val d = (mie[p] ?: 0) + 1
        mie[p] = d
        // Beyond 3000 words counts still grow in memory but are not saved.
        if (mie.size <= 3000) ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putInt(p, d).apply()
    }
}
