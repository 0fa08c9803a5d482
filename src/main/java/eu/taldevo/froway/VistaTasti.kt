/*
 * Draws an on-screen keyboard and turns touches into calls on Ascolto. costruisci builds the rows
 * of Tasto for the current page and gives each key its rectangle. onDraw paints the keys and, for
 * each finger in the shared dita map, a preview, a variant row or a swipe trail. A down event
 * creates a Dito and premi schedules the long-press or the delete repeat on the main-thread
 * Handler. Move events update variant selection, space-bar cursor steps, sliding and trails, and
 * rilascia sends the result on release. Changing pagina, lingua, virgola, segnoInvio or telefono
 * only reaches the keys after rifai, because labels are fixed into each Tasto when it is built.
 */
package eu.taldevo.froway

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max

class VistaTasti(ctx: Context) : View(ctx) {
    /**
     * Callbacks for the host: every output of the keyboard leaves through these methods.
     */
    interface Ascolto {
        fun testo(t: String)
        /**
         * Gets the code of any non-letter key on release, including SPAZIO and INVIO; CANC also
         * arrives at once on press and then repeatedly while held.
         */
        fun speciale(codice: Int)
        /** Spostamento del cursore, in passi, trascinando lo spazio. */
        fun cursore(passi: Int)
        /**
         * Called once when space is held 300 ms without being dragged.
         */
        fun lungoSpazio()
        /**
         * Gets the words decoded from a finished swipe, already cased to match maiuscole.
         */
        fun scia(candidate: List<String>)
    }

    var ascolto: Ascolto? = null
    /**
     * One of LETTERE, SIMBOLI, SIMBOLI2 or NUMERI; any other value builds the letter layout.
     */
    var pagina = LETTERE
    var maiuscole = 0   // 0 off · 1 shift (una lettera) · 2 blocca maiuscole
    /**
     * On the NUMERI page it swaps "-", "," and "." for "+", "*" and "#".
     */
    var telefono = false
    var tinte: Tinte = Tinte.del(ctx)
    /** Il segno del tasto Invio. */
    var segnoInvio = "⏎"
    /** Il tasto che nell'ultima riga sta accanto a quello di sinistra. */
    var virgola = ","
    /** Il nome della lingua scritto sullo spazio. */
    var lingua = "Italiano"
    /**
     * When false, sliding across letters retypes key by key instead of starting a trail.
     */
    var scie = true

    /**
     * Per-pointer state. fatto means the finger's output is already given, so release sends
     * nothing more; scorre marks a space drag, and passiFatti the cursor steps already reported
     * for it.
     */
    private class Dito(var tasto: Tasto?, var xGiu: Float, var x: Float) {
        var scorre = false
        var passiFatti = 0
        var lungo: Runnable? = null
        var fatto = false
        var menu = false
        var scelta = 0
        /** I punti che questo dito va tracciando: null finché non diventa una scia. */
        var scia: ArrayList<PointF>? = null
    }

    /**
     * Keyed by pointer id, in the order fingers went down.
     */
    private val dita = LinkedHashMap<Int, Dito>()
    /**
     * Runs the long-press and delete-repeat runnables; every callback must be removed on release,
     * cancel or detach.
     */
    private val orologio = Handler(Looper.getMainLooper())
    private val pennello = Paint(Paint.ANTI_ALIAS_FLAG)
    private val scritta = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    /**
     * Laid-out keys without the VUOTO spacers; tastoA picks the first match, so list order decides
     * overlaps.
     */
    private var tasti: List<Tasto> = emptyList()
    private val density = ctx.resources.displayMetrics.density
    private val orizzontale get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    /**
     * Row height in pixels; at density 2 it is 108 in portrait and 84 in landscape.
     */
    private val altezzaRiga get() = (if (orizzontale) 42 else 54) * density

    /** Ricostruisce i tasti e ridisegna. */
    fun rifai() {
        costruisci(width)
        invalidate()
    }

    override fun onMeasure(l: Int, a: Int) {
        // Width is whatever the parent offers; height is four rows plus 6dp, for example 4 × 108 +
        // 12 = 444 px at density 2 in portrait.
        setMeasuredDimension(MeasureSpec.getSize(l), (altezzaRiga * 4 + 6 * density).toInt())
    }

    /**
     * Every size change rebuilds the key rectangles for the new width.
     */
    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) = costruisci(w)

    private fun costruisci(largo: Int) {
        if (largo <= 0) return
        val margine = 3f * density
        val file = ArrayList<List<Tasto>>()

        // A letter's variants are its accents followed by its digit, if any, so 'e' with "3"
        // offers è…ę and then "3"; the digit is also drawn in the key's corner.
        fun lettera(c: Char, cifra: String = "") =
            Tasto(LETTERE, c.toString(), 1f, ACCENTI[c].orEmpty() + listOfNotNull(cifra.takeIf(String::isNotEmpty)), cifra)

        // Symbol keys take their long-press variants from ALTRI, or none.
        fun segno(s: String, peso: Float = 1f) = Tasto(LETTERE, s, peso, ALTRI[s].orEmpty())
        // L'ultima riga: il tasto di sinistra, due tasti, lo spazio con la lingua, un altro tasto e Invio.
        fun ultimaRiga(primo: Tasto, centrale: Tasto = segno(virgola),
                       dopoSimbolo: Tasto = Tasto(EMOJI, "☺", 1f),
                       dopoLingua: Tasto = Tasto(LETTERE, ".", 1f, PUNTEGGIATURA)) =
            listOf(primo, centrale, dopoSimbolo, Tasto(SPAZIO, lingua, 4f), dopoLingua, Tasto(INVIO, segnoInvio, 1.5f))

        when (pagina) {
            NUMERI -> {
                val quarto = if (telefono) "+" else "-"
                file += listOf("1", "2", "3").map { segno(it) } + segno(quarto)
                file += listOf("4", "5", "6").map { segno(it) } + Tasto(SPAZIO, "␣", 1f)
                file += listOf("7", "8", "9").map { segno(it) } + Tasto(CANC, "⌫", 1f)
                val dec = segno(if (telefono) "*" else ",")
                // The zero key carries "+" as its only variant.
                file += listOf(dec, Tasto(LETTERE, "0", 1f, listOf("+")), segno(if (telefono) "#" else "."),
                    Tasto(INVIO, segnoInvio, 1f))
            }
            SIMBOLI -> {
                file += "1234567890".map { segno("$it") }
                file += "@#€_&-+()/".map { segno("$it") }
                // This key and the "?123" key use the bare codes -22 and -21, so on release they
                // reach speciale like any other non-letter key.
                file += listOf(Tasto(-22, "=\\<", 1.5f)) +
                    "*\"':;!?".map { segno("$it") } + Tasto(CANC, "⌫", 1.5f)
                file += ultimaRiga(Tasto(CAMBIA, "ABC", 1.5f))
            }
            SIMBOLI2 -> {
                file += "~`|•√π÷×¶∆".map { segno("$it") }
                file += "£¢\$¥^°={}\\".map { segno("$it") }
                file += listOf(Tasto(-21, "?123", 1.5f)) + "%©®™✓[]".map { segno("$it") } +
                    Tasto(CANC, "⌫", 1.5f)
                file += ultimaRiga(Tasto(CAMBIA, "ABC", 1.5f),
                    segno("<"), Tasto(EMOJI, "☺", 1f), segno(">"))
            }
            else -> {
                file += "qwertyuiop".mapIndexed { i, c -> lettera(c, "1234567890"[i].toString()) }
                // Half-weight spacers shift the nine middle letters inward; they take width here
                // and are dropped at the end of costruisci.
                file += listOf(Tasto(VUOTO, "", .5f)) + "asdfghjkl".map { lettera(it) } + Tasto(VUOTO, "", .5f)
                file += listOf(Tasto(MAIUSC, "⇧", 1.5f)) + "zxcvbnm".map { lettera(it) } +
                    Tasto(CANC, "⌫", 1.5f)
                file += ultimaRiga(Tasto(-21, "?123", 1.5f))
            }
        }

        // Each key's width is its weight's share of the row. With width 1080 and density 3 the
        // usable width is 1062, so a qwerty key is 106.2 px and the space key (weight 4 of 10) is
        // 424.8 px.
        var y = 3f * density
        val nuovi = ArrayList<Tasto>()
        for (riga in file) {
            val unita = largo - margine * 2
            val tot = riga.sumOf { it.peso.toDouble() }.toFloat()
            var x = margine
            for (t in riga) {
                val ampiezza = unita / tot * t.peso
                t.r.set(x, y, x + ampiezza, y + altezzaRiga)
                x += ampiezza
            }
            y += altezzaRiga
            nuovi += riga
        }
        // Spacers are removed after layout, so their area belongs to no key and tastoA maps it to
        // the nearest one.
        tasti = nuovi.filterNot { it.codice == VUOTO }
    }

    /**
     * Returns the key containing the point, otherwise the key whose rectangle edge is nearest. dx
     * and dy become 0 when the point lies within the key's span on that axis. Only an empty key
     * list gives null.
     */
    private fun tastoA(x: Float, y: Float): Tasto? =
        tasti.firstOrNull { it.r.contains(x, y) }
            ?: tasti.minByOrNull { t ->
                val dx = max(t.r.left - x, max(0f, x - t.r.right))
                val dy = max(t.r.top - y, max(0f, y - t.r.bottom))
                dx * dx + dy * dy
            }

    /**
     * Only character keys on the letter page are uppercased, and both shift and caps lock count.
     */
    private fun scritto(t: Tasto) =
        if (t.codice == LETTERE && pagina == LETTERE && maiuscole > 0) t.segno.uppercase() else t.segno

    // In maiuscolo solo se la stringa contiene almeno una lettera.
    private fun inMaiuscolo(s: String) = if (pagina == LETTERE && maiuscole > 0 && s.any { it.isLetter() }) s.uppercase() else s

    override fun onDraw(c: Canvas) {
        pennello.color = tinte.fondo
        c.drawRect(0f, 0f, width.toFloat(), height.toFloat(), pennello)
        // Fingers still in progress highlight their key; a finished finger keeps its key
        // highlighted only for CANC, which stays down while repeating.
        val attivi = dita.values.mapNotNull { if (it.fatto) it.tasto?.takeIf { t -> t.codice == CANC } else it.tasto }
        val raggio = 7f * density
        for (t in tasti) {
            val r = RectF(t.r.left + 2.5f * density, t.r.top + 4 * density,
                t.r.right - 2.5f * density, t.r.bottom - 4 * density)
            // Invio always uses the accent colour, and shift does when shift or caps lock is on.
            val accento = (t.codice == INVIO || (t.codice == MAIUSC && maiuscole > 0))
            pennello.color = when {
                t in attivi -> tinte.premuto
                accento -> tinte.accento
                t.codice != LETTERE && t.codice != SPAZIO -> tinte.speciale
                else -> tinte.tasto
            }
            c.drawRoundRect(r, raggio, raggio, pennello)
            scritta.color = when {
                accento -> tinte.suAccento
                t.codice == SPAZIO -> tinte.tenue     // il nome della lingua: si vede, ma non grida
                else -> tinte.testo
            }
            scritta.typeface = Typeface.DEFAULT
            // Dimensione del testo secondo il tipo di tasto.
            scritta.textSize = when {
                t.codice == SPAZIO -> 13f * density
                t.codice == LETTERE && t.segno.length == 1 -> 23f * density
                // Labels longer than two characters, such as "?123" or "ABC", get a smaller size.
                t.segno.length > 2 -> 14f * density
                else -> 21f * density
            }
            val etichetta = if (t.codice == MAIUSC && maiuscole == 2) "⇪" else scritto(t)
            // ascent is negative, so subtracting half of ascent plus descent centres the glyphs
            // vertically on the key.
            c.drawText(etichetta, r.centerX(), r.centerY() - (scritta.descent() + scritta.ascent()) / 2, scritta)
            if (t.cifra.isNotEmpty()) {
                scritta.color = tinte.tenue; scritta.textSize = 10.5f * density
                c.drawText(t.cifra, r.right - 7f * density, r.top + 12 * density, scritta)
            }
        }
        // A finger with a trail of at least two points draws the trail instead of its preview or
        // variant row.
        for (d in dita.values) {
            val scia = d.scia
            if (scia != null && scia.size > 1) {
                pennello.color = tinte.accento; pennello.alpha = 150
                pennello.style = Paint.Style.STROKE
                pennello.strokeWidth = 7f * density
                pennello.strokeCap = Paint.Cap.ROUND; pennello.strokeJoin = Paint.Join.ROUND
                val p = Path().apply {
                    moveTo(scia[0].x, scia[0].y)
                    for (i in 1 until scia.size) lineTo(scia[i].x, scia[i].y)
                }
                c.drawPath(p, pennello)
                // The paint is shared with the key fills, so style and alpha are restored after
                // the trail.
                pennello.style = Paint.Style.FILL; pennello.alpha = 255
            } else {
                val t = d.tasto ?: continue
                // The preview is shown only for character keys still in progress, and never on the
                // NUMERI page.
                if (d.menu) disegnaMenu(c, t, d) else if (!d.fatto && t.codice == LETTERE && pagina != NUMERI)
                    disegnaAnteprima(c, t)
            }
        }
    }

    /** La lettera ingrandita sopra il tasto premuto. */
    private fun disegnaAnteprima(c: Canvas, t: Tasto) {
        val larghezza = max(t.r.width(), 44 * density)
        val mezza = larghezza / 2
        val r = RectF(t.r.centerX() - mezza, t.r.top - altezzaRiga + 2 * density,
            t.r.centerX() + mezza, t.r.top + 2 * density)
        // Shifts the bubble back inside a 2dp margin: if its left edge is at −10 px at density 2,
        // it moves right by 14 px.
        r.offset(maxOf(0f, 2 * density - r.left) - maxOf(0f, r.right - (width - 2 * density)), 0f)
        pennello.color = tinte.bolla
        // The shadow is cleared right after, so the keys drawn next get no shadow.
        pennello.setShadowLayer(6 * density, 0f, 2 * density, 0x55000000)
        c.drawRoundRect(r, 9 * density, 9 * density, pennello)
        pennello.clearShadowLayer()
        scritta.color = tinte.testo; scritta.textSize = 30 * density
        c.drawText(scritto(t), r.centerX(),
            r.centerY() - (scritta.descent() + scritta.ascent()) / 2, scritta)
    }

    /** Il rettangolo della riga di varianti sopra il tasto. */
    private fun menu(t: Tasto): RectF {
        // Each variant cell is at least 40dp wide, or as wide as the key.
        val l = max(t.r.width(), 40 * density)
        // La riga segue il tasto e resta tutta sullo schermo.
        val totale = l * t.alternative.size
        // Places the predefinita cell over the key's centre: with centre 100, cell 40 and
        // predefinita 0, the row starts at 80. The max keeps the clamp range valid when the row is
        // wider than the screen.
        val inizio = (t.r.centerX() - l * (t.predefinita + .5f))
            .coerceIn(2 * density, max(2 * density, width - 2 * density - totale))
        return RectF(inizio, t.r.top - altezzaRiga + 2 * density, inizio + totale, t.r.top + 2 * density)
    }

    private fun disegnaMenu(c: Canvas, t: Tasto, d: Dito) {
        val r = menu(t)
        val l = r.width() / t.alternative.size
        pennello.color = tinte.bolla
        pennello.setShadowLayer(6 * density, 0f, 2 * density, 0x55000000)
        c.drawRoundRect(r, 9 * density, 9 * density, pennello)
        pennello.clearShadowLayer()
        t.alternative.forEachIndexed { i, a ->
            val v = RectF(r.left + l * i, r.top, r.left + l * (i + 1), r.bottom)
            if (i == d.scelta) {
                pennello.color = tinte.accento
                c.drawRoundRect(RectF(v.left + 2 * density, v.top + 3 * density,
                    v.right - 2 * density, v.bottom - 3 * density), 7 * density, 7 * density, pennello)
            }
            scritta.color = if (i == d.scelta) tinte.suAccento else tinte.testo
            scritta.textSize = 23 * density
            c.drawText(inMaiuscolo(a), v.centerX(),
                v.centerY() - (scritta.descent() + scritta.ascent()) / 2, scritta)
        }
    }

    /**
     * CANC deletes at once, marks the finger finished and starts repeating after 380 ms. Every
     * other key arms a 300 ms long-press.
     */
    private fun premi(d: Dito) {
        val t = d.tasto ?: return
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        if (t.codice == CANC) {
            d.fatto = true; ascolto?.speciale(CANC)
            orologio.postDelayed(ripeti, 380); return
        }
        d.lungo = Runnable {
            // The timer fires only if the finger is still on the same key, not dragging and not
            // finished, because sliding may have changed d.tasto.
            if (!d.fatto && !d.scorre && d.tasto === t) {
                if (t.codice == SPAZIO) {
                    d.fatto = true; performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                    ascolto?.lungoSpazio()
                } else if (t.alternative.isNotEmpty()) {
                    // Opens the variant row on the default variant, clamped into the list's range.
                    d.menu = true; d.scelta = t.predefinita.coerceIn(0, t.alternative.size - 1)
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                }
                invalidate()
            }
        }
        orologio.postDelayed(d.lungo!!, 300)
    }

    /**
     * A single shared runnable that reschedules itself every 45 ms, so one removeCallbacks(ripeti)
     * stops the repeat.
     */
    private val ripeti: Runnable = object : Runnable {
        override fun run() { ascolto?.speciale(CANC); orologio.postDelayed(this, 45) }
    }

    /**
     * Called on finger up and also for every held finger when a new finger goes down. The first
     * call does the work and sets fatto, so a later call sends nothing again.
     */
    private fun rilascia(d: Dito) {
        d.lungo?.let(orologio::removeCallbacks)
        val scia = d.scia
        if (scia != null) {
            d.scia = null
            if (!d.fatto) {
                d.fatto = true
                val parole = decifra(scia)
                // With shift only the first letter is uppercased ("ciao" → "Ciao"); with caps lock
                // inMaiuscolo gives "CIAO".
                if (parole.isNotEmpty()) ascolto?.scia(parole.map { w ->
                    val ww = inMaiuscolo(w)
                    if (maiuscole == 1) {
                        if (w.isEmpty()) w else w.substring(0, 1).uppercase() + w.substring(1)
                    } else ww
                })
            }
            return
        }
        val t = d.tasto
        // Stops the delete repeat when CANC is lifted, even if the finger was already finished.
        if (t?.codice == CANC) orologio.removeCallbacks(ripeti)
        if (!d.fatto && t != null) {
            d.fatto = true
            // With the variant row open, the selected variant is sent in place of the key.
            if (d.menu) ascolto?.testo(inMaiuscolo(t.alternative[d.scelta]))
            else if (!d.scorre) {
                // A dragged space bar sends nothing on release; it has already moved the cursor.
                if (t.codice == LETTERE) ascolto?.testo(scritto(t)) else ascolto?.speciale(t.codice)
            }
            d.menu = false
        } else d.fatto = true
    }

    /** Le parole possibili per una scia: per ogni punto, le lettere i cui tasti gli stanno vicino. */
    private fun decifra(scia: List<PointF>): List<String> {
        // The first single-letter key's width is the unit for every distance passed on.
        val casella = tasti.firstOrNull { it.codice == LETTERE && it.segno.length == 1 && it.segno[0].isLetter() }
            ?: return emptyList()
        val tasto = casella.r.width()
        val centro = LinkedHashMap<Char, PointF>()
        for (t in tasti) if (t.codice == LETTERE && t.segno.length == 1 && t.segno[0].isLetter())
            centro[t.segno[0]] = PointF(t.r.centerX(), t.r.centerY())
        // Total trail length in pixels, later divided by the key width.
        val lunga = scia.zipWithNext { a, b -> hypot((b.x - a.x).toDouble(), (b.y - a.y).toDouble()).toFloat() }.sum()
        // Alle punte della scia il raggio è più stretto che nei punti di passaggio.
        val tocchi = scia.mapIndexed { i, p ->
            val soglia = if (i != 0 && i != scia.size - 1) 0.9f else 0.75f
            // For each point, the letters whose key centre lies within the threshold. With 100 px
            // keys, a centre 80 px away counts in the middle of the trail but not at its first or
            // last point.
            centro.filterValues { v -> hypot((v.x - p.x).toDouble(), (v.y - p.y).toDouble()) < tasto * soglia }.keys
        }
        // Distance between two letters' key centres in key widths, or 0 when either letter has no
        // key.
        fun vicini(a: Char, b: Char): Float {
            val pa = centro[a] ?: return 0f; val pb = centro[b] ?: return 0f
            return hypot((pa.x - pb.x).toDouble(), (pa.y - pb.y).toDouble()).toFloat() / tasto
        }
        return Dizionario.daScia(tocchi, lunga / tasto, ::vicini)
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            // Fingers already down are released first, so pressing a second key commits the first
            // one.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                dita.values.forEach(::rilascia)
                val i = e.actionIndex
                val d = Dito(tastoA(e.getX(i), e.getY(i)), e.getX(i), e.getX(i))
                dita[e.getPointerId(i)] = d
                premi(d)
            }
            MotionEvent.ACTION_MOVE -> {
                for (i in 0 until e.pointerCount) {
                    val d = dita[e.getPointerId(i)] ?: continue
                    val t = d.tasto ?: continue
                    val x = e.getX(i)
                    if (d.menu) {
                        val mr = menu(t)
                        // Picks the cell under x: a row starting at 80 with three 40 px cells
                        // turns x = 150 into 70 / 40 = 1.75, so cell 1.
                        d.scelta = ((x - mr.left) / (mr.width() / t.alternative.size))
                            .toInt().coerceIn(0, t.alternative.size - 1)
                        continue
                    }
                    if (d.fatto) continue
                    val scia = d.scia
                    if (scia != null) {
                        val ultimo = scia.last()
                        // A point is added only after moving more than 5dp from the last one; its
                        // y is clamped to the view.
                        if (hypot((x - ultimo.x).toDouble(), (e.getY(i) - ultimo.y).toDouble()) > 5 * density)
                            scia.add(PointF(x, e.getY(i).coerceIn(0f, height.toFloat())))
                        continue
                    }
                    if (t.codice == SPAZIO && pagina != NUMERI) {
                        // Dragging space past 16dp turns it into cursor movement and cancels the
                        // long-press.
                        if (!d.scorre && abs(x - d.xGiu) > 16 * density) {
                            d.scorre = true; d.lungo?.let(orologio::removeCallbacks)
                        }
                        if (d.scorre) {
                            // One step per 11dp from the down point; only the change since
                            // passiFatti is sent. At density 2, moving 60 px gives 2 steps, and
                            // then going back to 30 px sends −1.
                            val passi = ((x - d.xGiu) / (11f * density)).toInt()
                            if (passi != d.passiFatti) { ascolto?.cursore(passi - d.passiFatti); d.passiFatti = passi }
                        }
                    } else {
                        val qui = tastoA(x, e.getY(i))
                        // Only moving from one character key onto another starts a trail or a
                        // slide.
                        if (qui != null && qui !== t && qui.codice == LETTERE && t.codice == LETTERE) {
                            d.lungo?.let(orologio::removeCallbacks)
                            // La scia si apre solo con un dito solo e parte dal centro del tasto di partenza.
                            if (scie && pagina == LETTERE && t.segno[0].isLetter() && dita.size == 1) {
                                d.scia = arrayListOf(
                                    PointF(t.r.centerX(), t.r.centerY()),
                                    PointF(x, e.getY(i)))
                            } else {
                                // Re-pressing gives new haptic feedback and a fresh long-press
                                // timer for the new key.
                                d.tasto = qui; premi(d)   // si scivola via: digitazione veloce
                            }
                        }
                    }
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP ->
                dita.remove(e.getPointerId(e.actionIndex))?.let { rilascia(it) }
            // Cancel drops every finger and its pending timers without sending any output.
            MotionEvent.ACTION_CANCEL -> {
                for (d in dita.values) d.lungo?.let(orologio::removeCallbacks)
                orologio.removeCallbacks(ripeti)
                dita.clear()
            }
        }
        invalidate()
        return true
    }

    override fun onDetachedFromWindow() {
        // Pending long-presses and repeats are dropped so they cannot fire after the view is
        // detached.
        super.onDetachedFromWindow(); orologio.removeCallbacksAndMessages(null); dita.clear()
    }

    /**
     * codice shares its values with the page constants, so character keys use LETTERE; r is filled
     * in by costruisci, and predefinita is the variant selected first when the row opens.
     */
    class Tasto(val codice: Int, val segno: String, val peso: Float,
                val alternative: List<String> = emptyList(), val cifra: String = "",
                val predefinita: Int = 0) {
        val r = RectF()
    }

    companion object {
        const val LETTERE = 0; const val SIMBOLI = 1; const val SIMBOLI2 = 2; const val NUMERI = 3
        const val MAIUSC = -1; const val CANC = -2; const val INVIO = -8; const val SPAZIO = -7
        const val CAMBIA = -20; const val VUOTO = -99; const val EMOJI = -6

        /**
         * Each letter's accent string is split into one-character variants.
         */
        val ACCENTI = mapOf('a' to "àáâäæãåā", 'e' to "èéêëēėę", 'i' to "ìíîïīı",
            'o' to "òóôöõøœō", 'u' to "ùúûüū", 'c' to "çćč", 'n' to "ñń", 's' to "ßśšş",
            'z' to "žźż", 'y' to "ýÿ", 'l' to "ł", 'g' to "ğ", 'd' to "đ")
            .mapValues { (_, v) -> v.map(Char::toString) }

        /**
         * Long-press variants of the "." key in the bottom row.
         */
        val PUNTEGGIATURA = listOf(",", "?", "!", ":", ";", "'", "\"", "-", "@", "(", ")", "/", "&", "#", "%", "+")

        /**
         * Long-press variants for symbol keys, split into one-character strings like ACCENTI.
         */
        val ALTRI = mapOf("-" to "–—_·", "+" to "±", "(" to "<{[", ")" to ">}]",
            "\"" to "„“”«»", "'" to "‚‘’‹›", "!" to "¡", "?" to "¿‽", "€" to "$£¥¢₺", "/" to "\\",
            "*" to "†‡★", "0" to "⁰∅", "1" to "¹½⅓¼", "2" to "²⅔", "3" to "³¾", "%" to "‰",
            "#" to "№", "&" to "§", "=" to "≠≈∞", "<" to "≤«‹", ">" to "≥»›", "$" to "€£¥¢",
            "°" to "′″", "•" to "♪♥♠♦♣", "π" to "Ω∏μ", "√" to "∛∜", "," to ";:")
            .mapValues { (_, v) -> v.map(Char::toString) }
    }
}
