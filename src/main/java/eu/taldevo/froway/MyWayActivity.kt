/*
 * Builds a themed post feed and a search screen inside one body frame, and the bar's first icon
 * switches between them. onResume loads cached posts through prepara and rebuilds when needed,
 * while onCreate starts a refresh of all sources on a thread. Cards come from scheda. Scrolling
 * reaches handleScrollChange through MyWayScrollListener, which adds cards first from the cached
 * list, then from source archives read off the main thread. The methods share tutti, the source
 * filter tra, the inDiscover flag and the single autoplaying video in inOnda, which each rebuild
 * and onPause stop first.
 */
package eu.taldevo.froway

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import kotlin.jvm.internal.Ref
import org.json.JSONArray

/**
 * MyWay: il feed dei siti dei gruppi, dei contatti, del proprio sito e dei
 * canali, vestito col tema scelto; e Discover, per cercare nel feed, sul web
 * e nei preferiti di Karakeep. Si scorre all'infinito: finita la cache, si
 * va negli archivi dei siti.
 */
class MyWayActivity : Activity() {

    /** I colori di un tema. */
    class Tavolozza(val sfondo: Int, val carta: Int, val testo: Int, val tenue: Int, val accento: Int) {
        companion object {
            /**
             * Each theme maps to a fixed five-colour set: sfondo paints the body, carta the cards,
             * testo the text, tenue hints and the empty-feed notice, and accento highlights.
             */
            fun di(t: MyWay.Tema) = when (t) {
                MyWay.Tema.INSTAGRAM -> Tavolozza(0xFF000000.toInt(), 0xFF000000.toInt(), 0xFFF5F5F5.toInt(), 0xFFA8A8A8.toInt(), 0xFFE1306C.toInt())
                MyWay.Tema.FACEBOOK -> Tavolozza(0xFF18191A.toInt(), 0xFF242526.toInt(), 0xFFE4E6EB.toInt(), 0xFFB0B3B8.toInt(), 0xFF2D88FF.toInt())
                MyWay.Tema.YOUTUBE -> Tavolozza(0xFF0F0F0F.toInt(), 0xFF0F0F0F.toInt(), 0xFFF1F1F1.toInt(), 0xFFAAAAAA.toInt(), 0xFFFF0000.toInt())
                MyWay.Tema.TIKTOK -> Tavolozza(0xFF000000.toInt(), 0xFF121212.toInt(), 0xFFFFFFFF.toInt(), 0xFF8A8B91.toInt(), 0xFF25F4EE.toInt())
            }
        }
    }

    /** L'ultima parola cercata in Discover. */
    var cercatoDiscover = ""

    /**
     * These are defaults until onResume reads the saved theme and rebuilds the palette.
     */
    private var tema = MyWay.Tema.INSTAGRAM
    private var tav = Tavolozza.di(tema)
    /**
     * tutti is the prepared list that every view filters; tra is the fonteSito shown alone, and it
     * is empty for all sources.
     */
    private var tutti: List<MyWay.Post> = emptyList()
    private var tra = ""
    private var inDiscover = false
    private lateinit var corpo: FrameLayout
    /**
     * This main-thread handler is handed to the search text watcher.
     */
    private val attesa = Handler(Looper.getMainLooper())
    // Il video che parte da solo, muto, e il riquadro che lo ospita.
    private var inOnda: Pair<FrameLayout, List<View>>? = null

    override fun onCreate(salvato: Bundle?) {
        super.onCreate(salvato)
        val radice = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; fitsSystemWindows = true }
        val barra = Aspetto.barra(this, "MyWay") { finish() }
        barra.addView(Aspetto.icona(this, R.drawable.ic_discover, R.color.froway_testo) {
            if (inDiscover) mostraFeed(tra) else mostraDiscover()
        }, LinearLayout.LayoutParams(dp(44), dp(44)))
        barra.addView(Aspetto.icona(this, R.drawable.ic_menu, R.color.froway_testo) {
            startActivity(Intent(this, if (inDiscover) DiscoverImpostazioniActivity::class.java
                else MyWayImpostazioniActivity::class.java))
        }, LinearLayout.LayoutParams(dp(44), dp(44)))
        radice.addView(barra)
        corpo = FrameLayout(this)
        // Height 0 with weight 1 lets the body fill whatever the bar leaves.
        radice.addView(corpo, LinearLayout.LayoutParams(-1, 0, 1f))
        setContentView(radice)
        // This only starts the background refresh; the first drawing happens in onResume, because
        // corpo is still empty at this point.
        aggiorna()
    }

    override fun onResume() {
        super.onResume()
        // Al rientro dalle impostazioni: tema e filtri possono essere cambiati.
        val prima = tema to tutti
        tema = MyWay.tema(this); tav = Tavolozza.di(tema)
        tutti = prepara(MyWay.inCache(this))
        if (prima != (tema to tutti) || corpo.childCount == 0) { if (inDiscover) mostraDiscover() else mostraFeed(tra) }
    }

    /**
     * Stops the autoplaying player before the activity leaves the foreground.
     */
    override fun onPause() { fermaVideo(); super.onPause() }

    private fun dp(n: Int) = Stile.dp(this, n)
    /**
     * This is the deduplication key: the link, or source and title joined with | when the link is
     * blank, so two linkless posts with equal source and title count as one.
     */
    private fun chiave(p: MyWay.Post) = p.link.ifBlank { p.fonte + "|" + p.titolo }
    /**
     * The list is sorted with MyWayAggiornaComparator, then filtered, then ordered by theme, in
     * that order.
     */
    private fun prepara(p: List<MyWay.Post>) = MyWay.ordina(MyWay.filtra(this, p.sortedWith(MyWayAggiornaComparator())), tema)
    /**
     * A blank search passes everything; otherwise the text must appear, ignoring case, in the
     * title, text or source.
     */
    private fun passa(p: MyWay.Post, cerca: String) = cerca.isBlank() ||
        listOf(p.titolo, p.testo, p.fonte).any { it.contains(cerca, ignoreCase = true) }

    /** Un giro su tutte le fonti, in un thread a parte; poi si ridisegna. */
    private fun aggiorna() {
        val app = applicationContext
        Thread {
            // The worker uses the application context; a failed or null refresh ends the thread
            // and leaves the current posts untouched.
            val nuovi = runCatching { MyWay.aggiorna(app) }.getOrNull() ?: return@Thread
            runOnUiThread {
                // A result that arrives after finish is dropped. In Discover only tutti is
                // updated, and the visible search results stay as they are until rebuilt.
                if (isFinishing) return@runOnUiThread
                tutti = prepara(nuovi)
                if (!inDiscover) mostraFeed(tra)
            }
        }.start()
    }

    // ------------------------------------------------------------ il feed

    /** Il feed, tutto o di una sola fonte ([solo] è il suo fonteSito). */
    private fun mostraFeed(solo: String) {
        inDiscover = false; tra = solo
        // Each rebuild stops the playing video first, because its frame is about to be removed.
        fermaVideo()
        corpo.setBackgroundColor(tav.sfondo)
        val colonna = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val scorri = ScrollView(this).apply { addView(colonna) }
        val progresso = ProgressBar(this).apply { visibility = View.GONE }
        corpo.removeAllViews()
        corpo.addView(scorri, FrameLayout.LayoutParams(-1, -1))
        corpo.addView(progresso, FrameLayout.LayoutParams(dp(40), dp(40), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        // With a single source, a tappable header names it (from the first matching post, else the
        // raw fonteSito) and returns to the full feed. Story rows appear only in the full feed,
        // and only on two themes.
        if (solo.isNotEmpty()) colonna.addView(scritta("✕  " + (tutti.firstOrNull { it.fonteSito == solo }?.fonte ?: solo), 14f, tav.accento).apply {
            setPadding(dp(16), dp(12), dp(16), dp(12)); setOnClickListener { mostraFeed("") }
        })
        else if (tema == MyWay.Tema.INSTAGRAM || tema == MyWay.Tema.FACEBOOK) storie(colonna)
        if (tutti.isEmpty()) colonna.addView(scritta("Ancora niente: qui arrivano i post dei siti dei tuoi gruppi, " +
            "dei tuoi contatti, del tuo sito e dei canali che segui.", 15f, tav.tenue).apply { setPadding(dp(24), dp(32), dp(24), dp(32)) })
        val riquadri = ArrayList<View>()
        val visti = HashSet<String>()
        // The first page holds at most PASSO posts, and each key goes into visti so later loads
        // skip it.
        tutti.filter { solo.isEmpty() || it.fonteSito == solo }.take(PASSO)
            .forEach { visti.add(chiave(it)); colonna.addView(scheda(it, riquadri)) }
        // Each feed build gets a fresh loading flag and archive round, so changing the source
        // restarts archive reading; the search text is empty here.
        val ascolto = MyWayScrollListener(this, Ref.BooleanRef(), Ref.ObjectRef<MyWay.Tocche?>(), progresso,
            "", solo, riquadri, visti, colonna)
        scorri.setOnScrollChangeListener(ascolto)
        // One call after layout runs autoplay and loading before any scroll, for example when the
        // first page is shorter than the screen.
        scorri.post { ascolto.onScrollChange(scorri, 0, 0, 0, 0) }
    }

    /**
     * Lo scroll: il video in vista parte da solo; vicino al fondo arrivano altri
     * post, prima dalla cache e poi dagli archivi dei siti, a turno.
     */
    fun handleScrollChange(
        caricamento: Ref.BooleanRef, tocche: Ref.ObjectRef<MyWay.Tocche?>, progresso: ProgressBar,
        cerca: String, tra: String, riquadri: ArrayList<View>, riquadriVisti: HashSet<String>,
        colonna: LinearLayout, v: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int,
    ) {
        // Autoplay is re-evaluated on every scroll event when the setting is on.
        if (MyWay.autoplay(this)) inVista(riquadri)
        // This is the distance left below the viewport. With a column of 5000, a viewport of 1000
        // and scrollY 3200, manca is 800, within one screen, so more posts are added; at scrollY
        // 2000 it is 2000 and nothing happens.
        val manca = (colonna.height - scrollY - v.height)
        // This also returns while an archive read is running, and for good once the archives have
        // ended.
        if (caricamento.element || manca > v.height) return
        // Cached posts not shown yet that match the source and search are added synchronously,
        // PASSO at a time, before any network read.
        val dallaCache = tutti.filter { (tra.isEmpty() || it.fonteSito == tra) && passa(it, cerca) && chiave(it) !in riquadriVisti }
        if (dallaCache.isNotEmpty()) {
            dallaCache.take(PASSO).forEach { riquadriVisti.add(chiave(it)); colonna.addView(scheda(it, riquadri)) }
            return
        }
        // From here the flag blocks further calls until the worker ends.
        caricamento.element = true
        progresso.visibility = View.VISIBLE
        val app = applicationContext
        // The worker compares against a copy, because riquadriVisti keeps changing on the main
        // thread.
        val gia = HashSet(riquadriVisti)
        // This keeps one entry per web source (fonteSito starting with http) among the posts in
        // view, with the first display name found for it.
        val fonti = tutti.filter { (tra.isEmpty() || it.fonteSito == tra) && it.fonteSito.startsWith("http") }
            .map { it.fonteSito to it.fonte }.distinctBy { it.first }
        Thread {
            // The round is created once and kept in tocche, so each later call continues from the
            // last read; if creation fails, finiti starts true and the flag is never cleared.
            val giro = tocche.element ?: runCatching { MyWay.Tocche.di(fonti) }.getOrNull()?.also { tocche.element = it }
            val nuovi = ArrayList<MyWay.Post>()
            var finiti = giro == null
            // Si legge finché arriva qualcosa da mostrare, o gli archivi finiscono.
            while (!finiti && nuovi.isEmpty()) {
                // A failed read ends the loop with finiti still false, so the flag is cleared and
                // the next scroll retries. A null page means the archives are exhausted.
                val letta = runCatching { giro!!.prossima(app) }
                if (letta.isFailure) break
                val pagina = letta.getOrNull()
                if (pagina == null) finiti = true
                else nuovi += MyWay.filtra(app, pagina).filter { passa(it, cerca) && chiave(it) !in gia }
            }
            runOnUiThread {
                progresso.visibility = View.GONE
                if (isFinishing) return@runOnUiThread
                // Results are sorted like the cache and added only if their key was not recorded
                // in the meantime, for example by a cache step.
                nuovi.sortedWith(MyWayAggiornaComparator()).forEach {
                    if (riquadriVisti.add(chiave(it))) colonna.addView(scheda(it, riquadri))
                }
                // Ad archivi finiti non si chiede più.
                caricamento.element = finiti
            }
        }.start()
    }

    /** La fila delle storie: una per fonte, nell'ordine dei nomi. */
    private fun storie(colonna: LinearLayout) {
        val fila = LinearLayout(this).apply { setPadding(dp(8), dp(10), dp(8), dp(10)) }
        // Sources come from MyWay.fontiViste, sorted with MyWayFontiVisteComparator; each one gets
        // a circle with the cover of its first post that has an image.
        MyWay.fontiViste(this).sortedWith(MyWayFontiVisteComparator()).forEach { (sito, nome) ->
            val suoi = tutti.filter { it.fonteSito == sito && it.haImmagine }.take(10)
            if (suoi.isEmpty()) return@forEach
            fila.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                addView(ImageView(this@MyWayActivity).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP; clipToOutline = true
                    background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setStroke(dp(2), tav.accento) }
                    setPadding(dp(3), dp(3), dp(3), dp(3))
                    ImmaginiFeed.metti(this, suoi.first().copertina(), 200)
                }, LinearLayout.LayoutParams(dp(64), dp(64)))
                addView(scritta(nome, 11f, tav.testo).apply { maxLines = 1; gravity = Gravity.CENTER })
                setOnClickListener { storieDi(suoi, 0) }
            }, LinearLayout.LayoutParams(dp(76), -2))
        }
        // The horizontal row is added only when at least one source produced a story.
        if (fila.childCount > 0) colonna.addView(HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false; addView(fila)
        })
    }

    private fun storieDi(post: List<MyWay.Post>, da: Int) {
        // Posts from index da onward, at most 20, are passed as a JSON array string; for example,
        // da 7 sends posts 7 to 26.
        startActivity(Intent(this, StorieActivity::class.java)
            .putExtra(StorieActivity.POST, JSONArray(post.drop(da).take(20).map { it.json() }).toString()))
    }

    /** Un post, vestito secondo il tema. */
    private fun scheda(p: MyWay.Post, riquadri: ArrayList<View>?): View {
        val s = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(tav.carta)
            setPadding(0, dp(6), 0, dp(10))
        }
        // The media ratio depends on the theme. Only posts with an image get a frame, and frames
        // become autoplay candidates only when riquadri is not null.
        val riquadro = if (p.haImmagine) media(p, when (tema) {
            MyWay.Tema.INSTAGRAM -> 1f
            MyWay.Tema.TIKTOK -> 16f / 9f
            else -> 9f / 16f
        }).also { riquadri?.add(it) } else null
        // Each theme orders the same parts differently. On the last theme, the source and title
        // are overlaid at the bottom of the media frame, and posts without a frame fall back to
        // header and text.
        when (tema) {
            MyWay.Tema.INSTAGRAM -> { s.addView(testata(p)); riquadro?.let { s.addView(it) }; s.addView(azioni(p)); s.addView(testo(p)) }
            MyWay.Tema.FACEBOOK -> { s.addView(testata(p)); s.addView(testo(p)); riquadro?.let { s.addView(it) }; s.addView(azioni(p)) }
            MyWay.Tema.YOUTUBE -> { riquadro?.let { s.addView(it) }; s.addView(testo(p)); s.addView(testata(p)); s.addView(azioni(p)) }
            MyWay.Tema.TIKTOK -> {
                riquadro?.addView(scritta("@${p.fonte}\n${p.titolo.ifBlank { p.inizio(80) }}", 15f, 0xFFFFFFFF.toInt()).apply {
                    setShadowLayer(6f, 0f, 1f, 0xFF000000.toInt()); setPadding(dp(14), 0, dp(14), dp(16)); maxLines = 4
                }, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
                if (riquadro != null) s.addView(riquadro) else { s.addView(testata(p)); s.addView(testo(p)) }
                s.addView(azioni(p))
            }
        }
        return s
    }

    private fun scritta(t: String, sp: Float, colore: Int) = TextView(this).apply {
        text = t; textSize = sp; setTextColor(colore)
    }

    private fun testata(p: MyWay.Post) = LinearLayout(this).apply {
        gravity = Gravity.CENTER_VERTICAL; setPadding(dp(12), dp(8), dp(12), dp(8))
        // The avatar is the first letter of the source, uppercased, on an accent circle; an empty
        // source gives an empty circle.
        addView(scritta(p.fonte.take(1).uppercase(), 14f, 0xFFFFFFFF.toInt()).apply {
            gravity = Gravity.CENTER; setTypeface(typeface, Typeface.BOLD)
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(tav.accento) }
        }, LinearLayout.LayoutParams(dp(32), dp(32)))
        // The time follows the source name only when quando is above 0.
        addView(scritta(p.fonte + if (p.quando > 0) "  ·  " + Aspetto.quando(p.quando) else "", 14f, tav.testo).apply {
            setPadding(dp(10), 0, 0, 0); setTypeface(typeface, Typeface.BOLD); maxLines = 1
            // Toccando il nome, il feed della sola fonte.
            setOnClickListener { if (tra.isEmpty() && !inDiscover) mostraFeed(p.fonteSito) }
        }, LinearLayout.LayoutParams(0, -2, 1f))
    }

    /** Il riquadro del media: la copertina, o le foto del carosello, col ▶ sui video. */
    private fun media(p: MyWay.Post, rapporto: Float): Riquadro {
        // The post stored in tag lets inVista tell which post a frame belongs to.
        val r = Riquadro(this, rapporto).apply { tag = p; setBackgroundColor(0xFF000000.toInt()) }
        val larga = resources.displayMetrics.widthPixels
        // A carousel puts each photo at full screen width in a horizontal scroller, with a 1/n
        // counter in the top corner.
        if (p.carosello) {
            val fila = LinearLayout(this)
            p.foto.forEach { url ->
                fila.addView(ImageView(this).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP; ImmaginiFeed.metti(this, url)
                    setOnClickListener { apri(p) }
                }, LinearLayout.LayoutParams(larga, -1))
            }
            r.addView(HorizontalScrollView(this).apply { addView(fila, FrameLayout.LayoutParams(-2, -1)) })
            r.addView(scritta("1/${p.foto.size}", 12f, 0xFFFFFFFF.toInt()).apply { setPadding(dp(10), dp(8), dp(10), 0) },
                FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END))
        } else r.addView(ImageView(this).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP; ImmaginiFeed.metti(this, p.copertina())
        }, FrameLayout.LayoutParams(-1, -1))
        // On video posts, the ▶ overlay covers the whole frame.
        if (p.haVideo) r.addView(scritta("▶", 34f, 0xFFFFFFFF.toInt()).apply {
            gravity = Gravity.CENTER; setShadowLayer(8f, 0f, 0f, 0xFF000000.toInt())
        }, FrameLayout.LayoutParams(-1, -1))
        r.setOnClickListener { apri(p) }
        return r
    }

    /** Il tocco su un post: il reel, il video, o il sito. */
    private fun apri(p: MyWay.Post) {
        when {
            // The order matters: a reel needs at least two media; otherwise a video post opens in
            // VideoLinkActivity, and anything else opens on its site.
            p.reel && p.media.size >= 2 -> startActivity(Intent(this, ReelActivity::class.java).putExtra("post", p.json().toString()))
            p.haVideo -> startActivity(Intent(this, VideoLinkActivity::class.java).putExtra(VideoLinkActivity.URL, p.videoDaAprire()))
            else -> MyWay.apriSito(this, p.link, p.fonte)
        }
    }

    private fun testo(p: MyWay.Post) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(12), dp(4), dp(12), dp(4))
        // The title is tappable and slightly larger on one theme.
        if (p.titolo.isNotBlank()) addView(scritta(p.titolo, if (tema == MyWay.Tema.YOUTUBE) 16f else 15f, tav.testo).apply {
            setTypeface(typeface, Typeface.BOLD); setOnClickListener { apri(p) }
        })
        // The preview length comes from MyWay.anteprima.
        val corto = p.inizio(MyWay.anteprima(this@MyWayActivity))
        if (corto.isNotBlank()) addView(scritta(corto, 14f, tav.testo).apply {
            // Il "leggi tutto": al tocco il testo intero.
            if (corto != p.testo.trim()) setOnClickListener { text = p.testo.trim(); setOnClickListener(null) }
        })
        // A price, when present, is shown in the accent colour.
        if (p.prezzo.isNotBlank()) addView(scritta(p.prezzo, 14f, tav.accento))
    }

    private fun azioni(p: MyWay.Post) = LinearLayout(this).apply {
        setPadding(dp(6), 0, dp(6), 0)
        fun tasto(t: String, vai: TextView.() -> Unit) = scritta(t, 20f, tav.testo).apply {
            setPadding(dp(8), dp(6), dp(8), dp(6)); setOnClickListener { vai() }
        }.also { addView(it) }
        // The notes are read once here, only to pick the starting glyphs.
        val note = Note.delPost(this@MyWayActivity, p.link)
        tasto(if (note.any { it.tipo == "like" }) "♥" else "♡") { piace(p, this) }
        // The comments button appears only for posts with idPost above 0.
        if (p.idPost > 0) tasto("💬") { commenti(p) }
        tasto("↗") { condividi(p) }
        // The weighted spacer pushes the save button to the far end.
        addView(View(this@MyWayActivity), LinearLayout.LayoutParams(0, 1, 1f))
        tasto(if (note.any { it.tipo == "salvata" }) "🔖" else "⊕") {
            // The notes are read again on each tap, not taken from note, so taps alternate between
            // saving and removing.
            val salvato = Note.delPost(this@MyWayActivity, p.link).any { it.tipo == "salvata" }
            if (salvato) Note.togliSalvata(this@MyWayActivity, p.link) else Note.daPost(this@MyWayActivity, "salvata", p)
            text = if (salvato) "⊕" else "🔖"
        }
    }

    /** Il ♥: una nota sul post e, se è collegato, un preferito in Karakeep. */
    private fun piace(p: MyWay.Post, cuore: TextView) {
        // A heart that is already filled returns at once, so repeated taps add no second like
        // note.
        if (cuore.text == "♥") return
        Note.daPost(this, "like", p)
        cuore.text = "♥"; cuore.setTextColor(tav.accento)
        val app = applicationContext
        // When the service is active, the link and title are saved on a thread, and a failure
        // shows a long toast. Otherwise, unless the user declined before, a dialog offers the
        // settings or records the refusal.
        if (Karakeep.attivo(this)) Thread {
            runCatching { Karakeep.salva(app, p.link, p.titolo) }.onFailure {
                runOnUiThread { Lingua.toast(app, it.message ?: "Karakeep non risponde.", Toast.LENGTH_LONG).show() }
            }
        }.start()
        else if (!Karakeep.rifiutato(this)) Dialogo(this).setTitle("Karakeep")
            .setMessage("I tuoi ♥ possono finire in Karakeep, con la copia della pagina e la ricerca.")
            .setPositiveButton("Vediamo") { _, _ -> startActivity(Intent(this, DiscoverImpostazioniActivity::class.java)) }
            .setNegativeButton("No, grazie") { _, _ -> Karakeep.rifiuta(this, true) }
            .show()
    }

    /** I commenti veri del sito e, se sono aperti, il proprio. */
    private fun commenti(p: MyWay.Post) {
        val lista = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0) }
        lista.addView(Stile.nota(this, "Carico i commenti…"))
        val campo = EditText(this).apply { hint = "Il tuo commento"; visibility = View.GONE }
        val dentro = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(lista); addView(campo) }
        // The buttons have no handlers here. The positive button is fetched after show and given
        // its own listener below, so tapping it does not close the dialog.
        val finestra = Dialogo(this).setTitle("Commenti").setView(ScrollView(this).apply { addView(dentro) })
            .setNegativeButton("Chiudi", null).setPositiveButton("Commenta", null).show()
        // Sending stays disabled until loading reports that comments are open.
        val manda = finestra.getButton(AlertDialog.BUTTON_POSITIVE).apply { isEnabled = false }
        Thread {
            val r = runCatching { MyWay.commenti(p) }.getOrNull()
            runOnUiThread {
                lista.removeAllViews()
                if (r == null) { lista.addView(Stile.nota(this, "Il sito non risponde.")); return@runOnUiThread }
                // Here tutti is the comment list, not the field.
                val (tutti, aperti) = r
                if (tutti.isEmpty()) lista.addView(Stile.nota(this, "Ancora nessun commento."))
                tutti.forEach { c ->
                    lista.addView(TextView(this).apply {
                        text = (if (c.risposta) "↳ " else "") + c.nome + (if (c.redazione) " · redazione" else "") + "\n" + c.testo
                        // Replies are marked with ↳ and indented by 16dp.
                        setPadding(if (c.risposta) dp(16) else 0, dp(6), 0, dp(6))
                    })
                }
                if (!aperti) lista.addView(Stile.nota(this, "I commenti sono chiusi."))
                campo.visibility = if (aperti) View.VISIBLE else View.GONE
                manda.isEnabled = aperti
            }
        }.start()
        manda.setOnClickListener {
            val t = campo.text.toString().trim()
            // Empty text is ignored. Without a name and email, the signature dialog opens and the
            // typed comment stays in the field.
            if (t.isEmpty()) return@setOnClickListener
            val (nome, email) = MyWay.firma(this)
            if (nome.isBlank() || email.isBlank()) { chiediFirma(); return@setOnClickListener }
            // The button is disabled during the send and enabled again afterwards, on success or
            // error; MyWay.commenta returns an error message or null.
            manda.isEnabled = false
            Thread {
                val errore = MyWay.commenta(p, nome, email, t)
                runOnUiThread {
                    manda.isEnabled = true
                    if (errore != null) { Lingua.toast(this, errore, Toast.LENGTH_LONG).show(); return@runOnUiThread }
                    // On success, a comment note is kept with the text and the dialog closes.
                    Note.daPost(this, "commento", p, t)
                    Lingua.toast(this, "Commento mandato: compare quando il sito lo pubblica.", Toast.LENGTH_LONG).show()
                    finestra.dismiss()
                }
            }.start()
        }
    }

    /** Nome ed email con cui si firmano i commenti sui siti. */
    private fun chiediFirma() {
        // The fields start with the saved name and email, and Salva stores them trimmed.
        val (n, e) = MyWay.firma(this)
        val nome = EditText(this).apply { hint = "Nome"; setText(n) }
        val email = EditText(this).apply { hint = "Email"; setText(e); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS }
        Dialogo(this).setTitle("Come firmi i commenti")
            .setView(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0); addView(nome); addView(email) })
            .setNegativeButton("Annulla", null)
            .setPositiveButton("Salva") { _, _ -> MyWay.salvaFirma(this, nome.text.toString().trim(), email.text.toString().trim()) }
            .show()
    }

    /** Condivide il post sul proprio sito, con un commento. */
    private fun condividi(p: MyWay.Post) {
        val campo = EditText(this).apply { hint = "Cosa ne dici? (facoltativo)" }
        Dialogo(this).setTitle("Condividi sul tuo sito").setView(FrameLayout(this).apply {
            setPadding(dp(20), dp(8), dp(20), 0); addView(campo)
        }).setNegativeButton("Annulla", null).setPositiveButton("Condividi") { _, _ ->
            val commento = campo.text.toString().trim()
            val app = applicationContext
            // The toast appears before the thread starts; the result, an error message or null for
            // success, is shown with the application context.
            Lingua.toast(this, "Lo pubblico sul tuo sito…", Toast.LENGTH_SHORT).show()
            Thread {
                val errore = MyWay.condividi(app, p, commento)
                runOnUiThread { Lingua.toast(app, errore ?: "Condiviso sul tuo sito.", Toast.LENGTH_LONG).show() }
            }.start()
        }.show()
    }

    /** Il video più in vista parte muto; gli altri si fermano. */
    private fun inVista(riquadri: ArrayList<View>) {
        val r = Rect()
        // Picks the first frame, in the order frames were added, whose post has a video, is not a
        // carousel, is fully visible (visible height equal to view height) and has one of the two
        // accepted embed types.
        val scelto = riquadri.firstOrNull { v ->
            val p = v.tag as? MyWay.Post
            p != null && p.haVideo && !p.carosello && v.getLocalVisibleRect(r) && r.height() == v.height &&
                VideoLinkActivity.di(p.videoDaAprire())?.tipo.let { it == "youtube" || it == "vimeo" }
        } as? FrameLayout
        // When the chosen frame is the same as before, the video keeps playing.
        if (scelto == inOnda?.first) return
        fermaVideo()
        // If there is no candidate, no recognised link, or the player fails to build, nothing
        // plays.
        val p = scelto?.tag as? MyWay.Post ?: return
        val video = VideoLinkActivity.di(p.videoDaAprire()) ?: return
        val web = runCatching { VideoLinkActivity.lettoreWeb(this, video, muto = true) { MyWay.apriSito(this, it) } }.getOrNull() ?: return
        // Sopra il lettore, un velo che prende il tocco: si apre il video col suono.
        val velo = View(this).apply { setOnClickListener { apri(p) } }
        // The player and veil both fill the frame, with the veil on top; both are remembered so
        // fermaVideo can remove them.
        scelto.addView(web, FrameLayout.LayoutParams(-1, -1)); scelto.addView(velo, FrameLayout.LayoutParams(-1, -1))
        inOnda = scelto to listOf(web, velo)
    }

    private fun fermaVideo() {
        val (r, viste) = inOnda ?: return
        inOnda = null
        // After removal, the WebView is pointed at a blank page and destroyed.
        viste.forEach { r.removeView(it) }
        (viste.first() as? WebView)?.let { it.loadUrl("about:blank"); it.destroy() }
    }

    // ---------------------------------------------------------- Discover

    private fun mostraDiscover() {
        inDiscover = true
        fermaVideo()
        corpo.setBackgroundColor(tav.sfondo)
        val risultati = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // The field starts with the last search.
        val campo = EditText(this).apply {
            hint = Lingua.t("Cerca nel feed, sul web e in Karakeep"); setSingleLine(true)
            setTextColor(tav.testo); setHintTextColor(tav.tenue); setText(cercatoDiscover)
        }
        val colonna = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(campo, LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(12), dp(6), dp(12), dp(6)) })
            addView(ScrollView(this@MyWayActivity).apply { addView(risultati) }, LinearLayout.LayoutParams(-1, 0, 1f))
        }
        corpo.removeAllViews()
        corpo.addView(colonna, FrameLayout.LayoutParams(-1, -1))
        // Results for the current text are drawn at once; DiscoverTextWatcher receives the posts
        // as they are now and handles later typing.
        discoverMostra(risultati, tutti, tav, cercatoDiscover)
        campo.addTextChangedListener(DiscoverTextWatcher(attesa, this, risultati, tutti, tav))
    }

    /** I risultati di Discover: subito quelli del feed, poi quelli del web e di Karakeep. */
    fun discoverMostra(layout: LinearLayout, post: List<MyWay.Post>, tavolozza: Tavolozza, testo: String) {
        // The text is saved first, so late web replies can tell whether the search has changed.
        cercatoDiscover = testo
        layout.removeAllViews()
        // At most 60 local matches are shown.
        val trovati = post.filter { passa(it, testo) }.take(60)
        // La griglia, tre per riga: il tocco apre le storie da lì in avanti.
        trovati.chunked(3).forEachIndexed { riga, tre ->
            layout.addView(LinearLayout(this).apply {
                tre.forEachIndexed { i, p ->
                    addView(Riquadro(this@MyWayActivity, 1f).apply {
                        setBackgroundColor(tavolozza.carta)
                        if (p.haImmagine) addView(ImageView(this@MyWayActivity).apply {
                            scaleType = ImageView.ScaleType.CENTER_CROP; ImmaginiFeed.metti(this, p.copertina(), 360)
                        }) else addView(scritta(p.titolo.ifBlank { p.inizio(60) }, 12f, tavolozza.testo).apply {
                            setPadding(dp(6), dp(6), dp(6), dp(6))
                        })
                        // This is the index in trovati: row 2, column 1 opens stories from post 7.
                        setOnClickListener { storieDi(trovati, riga * 3 + i) }
                    }, LinearLayout.LayoutParams(0, -2, 1f).apply { setMargins(1, 1, 1, 1) })
                }
                // Short rows are padded with empty weighted views so each cell keeps a third of
                // the width; 7 results give rows of 3, 3 and 1, with 2 fillers in the last row.
                repeat(3 - tre.size) { addView(View(this@MyWayActivity), LinearLayout.LayoutParams(0, 1, 1f)) }
            })
        }
        // Remote search starts only from two characters.
        if (testo.length < 2) return
        val app = applicationContext
        Thread {
            // A failing source counts as an empty list; the second source is asked only when it is
            // enabled for search.
            val fuori = runCatching { MyWay.cercaWeb(testo) }.getOrDefault(emptyList()) +
                (if (Karakeep.nelCerca(app)) runCatching { Karakeep.cerca(app, testo) }.getOrDefault(emptyList()) else emptyList())
            runOnUiThread {
                // Arrivati tardi per una parola già cambiata: non si mostrano.
                if (isFinishing || cercatoDiscover != testo || fuori.isEmpty()) return@runOnUiThread
                layout.addView(scritta(Lingua.t("Dal web"), 13f, tavolozza.accento).apply { setPadding(dp(12), dp(14), dp(12), dp(4)) })
                fuori.forEach { layout.addView(scheda(it, null)) }
            }
        }.start()
    }

    companion object {
        /** Quanti post alla volta arrivano scorrendo. */
        private const val PASSO = 12
    }
}
