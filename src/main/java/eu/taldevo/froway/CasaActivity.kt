/*
 * Runs the app's main screen: a bottom bar switches among chats, calls, channels and a tools page
 * that leads on to wallet and doorbell pages. onCreate checks login and builds the fixed views
 * once, and onResume calls disegna and starts giro, a loop that polls every OGNI_MS while the
 * screen is in front. Remote data is loaded on plain threads into nullable fields, where null
 * means "not loaded yet", each guarded by an InCorso flag. Results come back through runOnUiThread
 * and redraw only while aperta holds. disegna clears and rebuilds the tabs, the filters and the
 * whole list on every change.
 */
package eu.taldevo.froway

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import eu.taldevo.accesso.Forziere
import eu.taldevo.chat.ChiaviDispositivo
import eu.taldevo.chat.PersonaChat
import java.io.File

/**
 * Casa: le chat, le chiamate, i canali e gli strumenti, una scheda per volta.
 */
class CasaActivity : Activity() {

    /**
     * Created in onCreate before the login check, so it exists even when the activity finishes at
     * once. Every later step reads autenticato() and haSoway() from it, and the network loaders
     * pass it along.
     */
    private lateinit var forziere: Forziere
    /**
     * The vertical list inside the ScrollView. disegna empties it, and each disegnaX method
     * appends rows to it. It stays uninitialized when onCreate leaves early, which onResume checks
     * before using it.
     */
    private lateinit var elenco: android.widget.LinearLayout
    /**
     * A main-thread Handler that carries both the repeating giro and the 5-second press on the
     * new-chat button. onPause clears every callback on it, which cancels both at once.
     */
    private val orologio = Handler(Looper.getMainLooper())

    /** Vero se la chiave di questo telefono c'è e ha la sua parte pubblica. */
    private var chiavePronta = false
    /**
     * Its text, trimmed and lowercased, is the query in disegnaChat. Every change to the text
     * triggers a full disegna. disegnaFiltri sets its visibility to match the filter row.
     */
    private lateinit var campoCerca: android.widget.EditText
    /**
     * The row of filter chips. disegnaFiltri rebuilds it from scratch on each redraw.
     */
    private lateinit var filtri: android.widget.LinearLayout

    /** Vero fra onResume e onPause. */
    private var aperta = false
    /** Cresce a ogni onPause: un giro partito prima non programma il successivo. */
    private var giroCorrente = 0
    /**
     * The three chat filters. A chip click sets all three from one value, so at most one of them
     * is true. soloArchiviate also decides whether a long press on the new-chat button can start
     * the hidden entry.
     */
    private var soloNonLette = false
    private var soloArchiviate = false
    private var soloGruppi = false

    /** La scheda mostrata. */
    private var scheda = CHAT
    /**
     * The bottom tab bar. disegnaSchede rebuilds it, including its badges, whenever counts may
     * have changed.
     */
    private lateinit var schede: android.widget.LinearLayout
    /**
     * The floating new-chat button. disegna shows it only on the chat tab when chatting is
     * possible and the contacts permission is granted.
     */
    private lateinit var nuova: android.view.View
    /**
     * Followed channels. Null means the list has never been loaded. After a failed load it keeps
     * the previous list, or becomes an empty list if there was none.
     */
    private var canali: List<Canali.Canale>? = null
    /**
     * True while a channel-loading thread runs, so a second call to caricaCanali returns at once.
     */
    private var canaliInCorso = false
    /**
     * Null until the first load ends. disegnaCampanelli reads null as "still waiting" and starts a
     * load.
     */
    private var campanelli: List<Campanelli.Campanello>? = null
    /**
     * Guards caricaCampanelli the same way canaliInCorso guards channel loading.
     */
    private var campanelliInCorso = false
    /**
     * The MyWay mark added to the top bar in costruisci. onResume animates it after a return from
     * MyWay.
     */
    private var marchioMyWay: MarchioMyWay? = null

    /** Il wallet della scheda dei pagamenti: il conto, i link e l'avvio. */
    private var walletConto: Wallet.Conto? = null
    /**
     * Payment links, newest first: nuovoLink puts each created link at the head, and a cancelled
     * link is replaced by id. A failed reload keeps the old list.
     */
    private var walletLink: List<Wallet.Link>? = null
    private var walletInCorso = false

    /** I saldi di MetaMask della scheda dei pagamenti e l'avvio della lettura. */
    private var mmSaldi: List<MetaMask.Saldo>? = null
    /**
     * True while caricaSaldi runs. mmSaldi stays null until the thread posts its result.
     */
    private var mmInCorso = false
    /**
     * Who rang the doorbells. It is replaced only when a load returns a non-null list. It is
     * summed for the Strumenti badge and the tools row.
     */
    private var visite: List<Campanelli.Visita> = emptyList()

    /**
     * A view kept GONE until the hidden long press on the new-chat button. It sits in the same
     * FrameLayout corner, just above the button.
     */
    private lateinit var spia: Spia

    /** Quando si è guardato l'ultima volta se c'è una richiesta di debug. */
    private var ultimoDebug = 0L

    /**
     * Stops a second contacts sync while one is already running.
     */
    private var rubricaInCorso = false
    /**
     * A message about the contacts, shown in the empty states of the chat tab. An empty string
     * means there is nothing to show. It holds either the sync error or the text set after the
     * permission is denied.
     */
    private var avvisoRubrica = ""

    /**
     * Order matters here: login check, device key, starting tab, views, then the one-off services.
     * The first real drawing waits until onResume.
     */
    override fun onCreate(stato: Bundle?) {
        super.onCreate(stato)
        forziere = Forziere(this)

        // Nessun accesso: si torna all'accesso e non si va avanti.
        if (!forziere.autenticato()) {
            // Because of the return, costruisci never runs on this path, so the lateinit views
            // stay unset and onResume has to check elenco.
            startActivity(Intent(this, AccessoActivity::class.java))
            finish()
            return
        }

        // La chiave di questo telefono: senza, le chat non si aprono.
        chiavePronta = ChiaviDispositivo.assicura() && ChiaviDispositivo.pubblica() != null

        // Chi chiede il wallet atterra sui pagamenti, non sull'elenco delle chat.
        if (intent.getBooleanExtra(APRI_WALLET, false)) scheda = WALLET
        // Only creates the empty views and stores references to them. The first content is drawn
        // by disegna in onResume.
        costruisci()

        // Registra la chiave pubblica sul tenant, se anche le altre condizioni ci sono.
        if (puoChattare()) pubblicaChiave()

        // Il canale delle notifiche.
        Avvisi.preparaCanale(this)
        Curve.prepara(applicationContext)
        // Il sito sul telefono, se era online, torna online.
        SitoOnline.riprendi(this)

        // Il permesso delle notifiche si chiede una volta sola.
        val prefs = getSharedPreferences("froway_stato", MODE_PRIVATE)
        // The flag is saved before the request is shown, so a dismissed dialog is not asked again
        // on a later onCreate. POST_NOTIFICATIONS is a runtime permission only from API 33 on.
        if (Build.VERSION.SDK_INT >= 33 &&
            !prefs.getBoolean("notifiche_chieste", false) &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED) {
            prefs.edit().putBoolean("notifiche_chieste", true).apply()
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), CHIEDI_NOTIFICHE)
        }

        // La bolla riparte da sola, se è accesa e se si può disegnare sopra le altre app.
        if (Bolla.accesa(this) && Settings.canDrawOverlays(this)) {
            // runCatching keeps a failure to start the bubble from interrupting onCreate.
            runCatching { Bolla.avvia(this) }
        }
    }

    /**
     * Runs after onCreate and after every return to this screen. It redraws from local data first,
     * then starts the background refreshes and the giro loop.
     */
    override fun onResume() {
        super.onResume()
        // daMyWay is set only by the MyWay mark's click, so the animation plays just after coming
        // back from there. The FroWay mark starts after 150 ms and the MyWay mark 1.5 s later, at
        // 1650 ms.
        if (daMyWay) {
            daMyWay = false
            marchioFroWay?.anima(150L)
            marchioMyWay?.anima(1650L)
        }
        // When onCreate ended at the login check, elenco was never assigned. Going on would make
        // disegna fail on the uninitialized lateinit.
        if (!::elenco.isInitialized) return
        // The action is cleared so a later onResume with the same intent does not open the debug
        // request again. subito = true skips guardaDebug's one-minute limit.
        if (intent.action == RichiestaDebug.APRI) { intent.action = null; Thread { guardaDebug(applicationContext, true) }.start() }

        // Se l'accesso non vale più, si torna all'accesso.
        if (!forziere.autenticato()) {
            startActivity(Intent(this, AccessoActivity::class.java))
            finish()
            return
        }
        // Set only after the login check passes. Every background result checks it before touching
        // the screen.
        aperta = true

        // Una versione nuova da guardare.
        if (Aggiornamento.daGuardare(this)) Aggiornamento.proponi(this, true)

        // La versione minima.
        Aggiornamento.controllaMinima(this)
        // Draws right away from what is stored on the phone; the network refreshes below redraw
        // only if they change something.
        disegna()
        // Sui pagamenti si rileggono conto e link al ritorno.
        if (scheda == WALLET) caricaWallet()
        // Si tolgono le notifiche di sistema già superate e si unificano i doppioni.
        Thread {
            // A failure in either cleanup counts as 0. The screen is redrawn only if at least one
            // notification was removed or merged and the activity is still open. The daemon flag
            // keeps this thread from holding the process alive.
            val tolte = runCatching {
                Ponte.pulisciNotificheDiSistema(applicationContext)
            }.getOrDefault(0)
            val accorpati = runCatching { Ponte.accorpa(applicationContext) }.getOrDefault(0)
            if (tolte + accorpati > 0) runOnUiThread { if (aperta) disegna() }
        }.apply { isDaemon = true }.start()

        // Si riallinea la rubrica in silenzio.
        if (puoChattare() && Rubrica.haIlPermesso(this)) aggiornaRubrica()

        // Cipolla impara in un filo a parte.
        if (puoChattare()) {
            // Only the application context goes to the thread, so the thread keeps no reference to
            // this activity.
            val app = applicationContext
            Thread {
                Cipolla.impara(app)
            }.start()
        }

        // Both loaders check their own InCorso flag and prerequisites, so calling them on every
        // resume starts at most one thread each.
        caricaCampanelli()
        caricaCanali()

        // Si comincia a ricevere i messaggi.
        giro()
    }

    /**
     * Tab ids, intent extras, the polling interval and permission request codes, all shared by the
     * methods of this activity.
     */
    companion object {
        /** L'extra che apre direttamente la scheda dei pagamenti. */
        const val APRI_WALLET = "apri_wallet"

        /** Ogni quanto si ripete il giro mentre la app è aperta. */
        private const val OGNI_MS = 15_000L

        // Le schede.
        private const val CHAT = 0
        /**
         * Only CHAT, CHIAMATE, CANALI and STRUMENTI have a button in the bottom bar. CAMPANELLI
         * and WALLET are reached from the tools page, and while they show the Strumenti button
         * stays highlighted.
         */
        private const val CAMPANELLI = 1
        private const val CHIAMATE = 2
        private const val CANALI = 3
        private const val WALLET = 4
        private const val STRUMENTI = 5

        // Le richieste di permesso.
        private const val CHIEDI_CONTATTI = 41
        /**
         * Only CHIEDI_CONTATTI is handled in onRequestPermissionsResult; the notification answer
         * is not read back.
         */
        private const val CHIEDI_NOTIFICHE = 42
    }

    /**
     * Stops all periodic work. Any giro thread already running captured the old giroCorrente, so
     * when it reports back it finds a different value and schedules nothing. For example, a round
     * starts with turno 3, pause makes giroCorrente 4, and the old round's callback returns
     * without posting.
     */
    override fun onPause() {
        super.onPause()
        aperta = false
        giroCorrente++
        orologio.removeCallbacksAndMessages(null)
    }

    /**
     * Tornando da MyWay si animano il marchio di FroWay e quello di MyWay.
     * [daMyWay] diventa vero toccando il marchio MyWay.
     */
    private var marchioFroWay: MarchioScritto? = null
    /**
     * Set when the MyWay mark is tapped and cleared in onResume right after the animations start.
     */
    private var daMyWay = false

    /**
     * Chatting needs both the device key and forziere.haSoway(). The chat list, the channels, the
     * chat badge, the contacts sync, the key publishing and the polling body all depend on it.
     */
    private fun puoChattare() = chiavePronta && forziere.haSoway()

    /**
     * Resolves a colour resource through ContextCompat, which works on every API level.
     */
    private fun colore(id: Int) = ContextCompat.getColor(this, id)

    /** Lo schermo: la barra, la ricerca, i filtri, l'elenco e le schede in basso. */
    private fun costruisci() {
        val c = this
        val radice = android.widget.LinearLayout(c).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setBackgroundColor(colore(R.color.froway_sfondo))
            fitsSystemWindows = true
        }
        // The bar's first child is taken to be the written mark. The safe cast leaves
        // marchioFroWay null, and skips its animation, when it is something else.
        val barra = Aspetto.barra(c, "FroWay")
        // Il marchio scritto in testa alla barra.
        marchioFroWay = barra.getChildAt(0) as? MarchioScritto
        // Il marchio MyWay, sulla stessa barra: toccandolo si va a MyWay.
        marchioMyWay = MarchioMyWay(this, 17f, marchioFroWay).apply {
            setOnClickListener {
                daMyWay = true
                startActivity(Intent(this@CasaActivity, MyWayActivity::class.java))
            }
        }.also { parteMy ->
            barra.addView(parteMy, android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { rightMargin = Stile.dp(c, 4) })
        }
        // The empty lambda given to icona is replaced right away by a listener that passes the
        // view itself, so the popup menu anchors on the icon.
        barra.addView(Aspetto.icona(c, R.drawable.ic_menu, R.color.froway_testo) { }
            .also { v -> v.setOnClickListener { apriMenu(v) } },
            android.widget.LinearLayout.LayoutParams(Stile.dp(c, 44), Stile.dp(c, 44)))
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, used the same way throughout this file.
        radice.addView(barra, android.widget.LinearLayout.LayoutParams(-1, -2))

        // La ricerca fra le chat.
        campoCerca = android.widget.EditText(c).apply {
            hint = "Cerca…"
            inputType = android.text.InputType.TYPE_CLASS_TEXT
            maxLines = 1
            textSize = 16f
            setTextColor(colore(R.color.froway_testo))
            setHintTextColor(colore(R.color.froway_testo_tenue))
            background = android.graphics.drawable.GradientDrawable().apply {
                cornerRadius = Stile.dp(c, 24).toFloat()
                setColor(colore(R.color.froway_card))
            }
            // mutate() keeps the tint from changing other users of the same drawable. Explicit
            // bounds are needed because setCompoundDrawablesRelative uses a drawable's current
            // bounds and does not set them.
            androidx.core.content.ContextCompat.getDrawable(c, R.drawable.ic_cerca)?.mutate()
                ?.also { it.setTint(colore(R.color.froway_testo_tenue)); it.setBounds(0, 0, Stile.dp(c, 20), Stile.dp(c, 20)) }
                ?.also { setCompoundDrawablesRelative(it, null, null, null); compoundDrawablePadding = Stile.dp(c, 12) }
            setPadding(Stile.dp(c, 16), Stile.dp(c, 11), Stile.dp(c, 16), Stile.dp(c, 11))
            addTextChangedListener(object : android.text.TextWatcher {
                // Every edit rebuilds the whole screen, so the search applies while typing.
                override fun afterTextChanged(s: android.text.Editable?) = disegna()
                override fun beforeTextChanged(a: CharSequence?, b: Int, c: Int, d: Int) {}
                override fun onTextChanged(a: CharSequence?, b: Int, c: Int, d: Int) {}
            })
        }
        radice.addView(campoCerca, android.widget.LinearLayout.LayoutParams(-1, -2).apply {
            setMargins(Stile.dp(c, 12), Stile.dp(c, 2), Stile.dp(c, 12), 0)
        })

        // I filtri sopra l'elenco delle chat.
        filtri = android.widget.LinearLayout(c).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            setPadding(Stile.dp(c, 12), Stile.dp(c, 10), Stile.dp(c, 12), Stile.dp(c, 4))
        }
        radice.addView(filtri, android.widget.LinearLayout.LayoutParams(-1, -2))

        val corpo = android.widget.FrameLayout(c)
        elenco = android.widget.LinearLayout(c).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            // The 88 dp bottom padding lets the last row scroll above the 58 dp floating button
            // and its 18 dp margin.
            setPadding(0, 0, 0, Stile.dp(c, 88)) // spazio per il pulsante "nuova chat"
        }
        corpo.addView(android.widget.ScrollView(c).apply { addView(elenco, android.widget.LinearLayout.LayoutParams(-1, -2)) },
            android.widget.FrameLayout.LayoutParams(-1, -1))

        // A tap opens ContattiActivity. Because the touch listener below consumes every event,
        // this click listener runs only through performClick on ACTION_UP.
        nuova = android.widget.ImageView(c).apply {
            setImageResource(R.drawable.ic_nuova_chat)
            setColorFilter(colore(R.color.froway_su_oro))
            setPadding(Stile.dp(c, 16), Stile.dp(c, 16), Stile.dp(c, 16), Stile.dp(c, 16))
            background = android.graphics.drawable.GradientDrawable().apply {
                cornerRadius = Stile.dp(c, 16).toFloat()
                setColor(colore(R.color.froway_oro))
            }
            elevation = Stile.dp(c, 6).toFloat()
            setOnClickListener { startActivity(Intent(c, ContattiActivity::class.java)) }
        }
        corpo.addView(nuova, android.widget.FrameLayout.LayoutParams(Stile.dp(c, 58), Stile.dp(c, 58)).apply {
            gravity = Gravity.END or Gravity.BOTTOM
            setMargins(0, 0, Stile.dp(c, 18), Stile.dp(c, 18))
        })

        // La spia, sopra il pulsante della nuova chat.
        spia = Spia(c).apply {
            visibility = android.view.View.GONE
            elevation = Stile.dp(c, 8).toFloat()
        }
        corpo.addView(spia, android.widget.FrameLayout.LayoutParams(Stile.dp(c, 74), Stile.dp(c, 74)).apply {
            gravity = Gravity.END or Gravity.BOTTOM
            setMargins(0, 0, Stile.dp(c, 10), Stile.dp(c, 12))
        })

        // Fra le archiviate, tenendo premuto il pulsante per 5 secondi si entra nei segreti.
        var avviata = false
        // The conditions are checked again when the runnable fires, because the filter or the tab
        // may have changed during the 5 seconds. Stanze.attive must also hold.
        val partenza = Runnable {
            if (!soloArchiviate || scheda != CHAT) return@Runnable
            // Solo con le stanze attive.
            if (!Stanze.attive(this)) return@Runnable
            avviata = true
            nuova.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS)
            // The isFinishing check keeps the animation callback from starting an activity after
            // this one is closing.
            spia.entraInScena(nuova) { if (!isFinishing) startActivity(Intent(this, SegretiActivity::class.java)) }
        }
        // Returning true consumes every touch event. A press shorter than 5 s removes the pending
        // runnable on release and clicks, opening the contacts. A press of 5 s or more in the
        // archived filter of the chat tab runs the runnable, sets avviata, and the release opens
        // nothing.
        nuova.setOnTouchListener { v, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    avviata = false
                    if (soloArchiviate && scheda == CHAT) orologio.postDelayed(partenza, 5000L)
                }
                MotionEvent.ACTION_UP -> {
                    orologio.removeCallbacks(partenza)
                    if (!avviata) v.performClick()
                }
                // A cancelled gesture, for example when the ScrollView takes over, only drops the
                // pending runnable and performs no click.
                MotionEvent.ACTION_CANCEL -> orologio.removeCallbacks(partenza)
            }
            true
        }
        // Height 0 with weight 1 lets the list area take all the space left between the filters
        // and the bottom tabs.
        radice.addView(corpo, android.widget.LinearLayout.LayoutParams(-1, 0, 1f))

        // Le schede in basso.
        radice.addView(Aspetto.filo(c, 0))
        schede = android.widget.LinearLayout(c).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            setBackgroundColor(colore(R.color.froway_sfondo))
        }
        radice.addView(schede, android.widget.LinearLayout.LayoutParams(-1, -2))
        // Only the tree is installed. Tabs, filters and list stay empty until the first disegna.
        setContentView(radice)
    }

    /** Apre o chiude la barra di ricerca. Chiudendola si lascia l'elenco intero. */
    private fun cerca() {
        val aperta = campoCerca.visibility != android.view.View.VISIBLE
        campoCerca.visibility = if (aperta) android.view.View.VISIBLE else android.view.View.GONE
        if (aperta) campoCerca.requestFocus() else campoCerca.setText("")
        disegna()
    }

    /** Il menu della barra in alto. */
    private fun apriMenu(ancora: android.view.View) {
        android.widget.PopupMenu(this, ancora).apply {
            Lingua.voce(menu, "Nuova chat")
            Lingua.voce(menu, "Messaggi importanti")
            Lingua.voce(menu, "Impostazioni")
            Lingua.voce(menu, "Cerca aggiornamenti")
            setOnMenuItemClickListener {
                if (Lingua.originale(it) == "Cerca aggiornamenti") {
                    Aggiornamento.proponi(this@CasaActivity, false)
                    return@setOnMenuItemClickListener true
                }
                startActivity(Intent(this@CasaActivity, when (Lingua.originale(it)) {
                    "Nuova chat" -> ContattiActivity::class.java
                    "Messaggi importanti" -> ImportantiActivity::class.java
                    else -> ImpostazioniActivity::class.java
                }))
                true
            }
        }.show()
    }

    /** Disegna la scheda che è davanti. */
    private fun disegna() {
        disegnaSchede()
        disegnaFiltri()
        elenco.removeAllViews()
        // Il pulsante della nuova chat si vede solo dove si può chattare.
        nuova.visibility = if (scheda == CHAT && puoChattare() && Rubrica.haIlPermesso(this))
            android.view.View.VISIBLE else android.view.View.GONE

        // Strumenti apre il wallet e i campanelli: da lì si torna con la
        // freccia in cima all'elenco.
        if (scheda == STRUMENTI) { disegnaStrumenti(); return }
        // The back row goes in first, so on the wallet and doorbell pages it is always the top row
        // of the list.
        if (scheda == WALLET || scheda == CAMPANELLI) {
            elenco.addView(rigaSemplice(R.drawable.ic_indietro,
                "Strumenti", "", "") { scheda = STRUMENTI; disegna() })
        }
        // Every non-chat tab returns here. Only CHAT reaches the checks below.
        when (scheda) {
            CAMPANELLI -> { disegnaCampanelli(); return }
            CHIAMATE -> { disegnaChiamate(); return }
            CANALI -> { disegnaCanali(); return }
            WALLET -> { disegnaWallet(); return }
        }
        when {
            // Senza la chiave non si cifra e non si decifra nulla.
            !chiavePronta -> vuoto(R.drawable.ic_lucchetto, "Chat non disponibili",
                "Non sono riuscito a creare la chiave di questo telefono: senza, i " +
                "messaggi cifrati non si possono né scrivere né aprire.")

            // Manca lo spazio SoWay: si completa l'account.
            !forziere.haSoway() -> vuoto(R.drawable.ic_persona, "Manca il tuo spazio SoWay",
                "Sei entrato con l'account di un'altra app. Per usare le chat serve anche lo " +
                "spazio SoWay: lo aggiungiamo adesso, con il tuo numero di telefono.",
                "Completa l'account") {
                // The flag asks AccessoActivity to complete the account; finish then closes this
                // screen, so going back does not return to the incomplete state.
                startActivity(Intent(this, AccessoActivity::class.java).putExtra("completa", true))
                finish()
            }

            // Senza il permesso dei contatti si spiega perché serve e lo si chiede.
            !Rubrica.haIlPermesso(this) -> vuoto(R.drawable.ic_chat,
                "Trova chi usa FroWay",
                "Ti scrivi con chi hai in rubrica e usa FroWay. Per saperlo FroWay legge i numeri " +
                "dei tuoi contatti e li confronta: partono solo i numeri, e il server non li conserva." +
                (if (avvisoRubrica.isEmpty()) "" else "\n\n$avvisoRubrica"),
                "Consenti l'accesso ai contatti") {
                // The answer arrives in onRequestPermissionsResult under CHIEDI_CONTATTI.
                requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), CHIEDI_CONTATTI)
            }

            else -> disegnaChat()
        }
    }

    /**
     * Builds the chat list. It sorts every conversation that has messages, applies the filters or
     * the search, and adds one row per chat. A note is added when nothing passes.
     */
    private fun disegnaChat() {
        val c = this
        // An empty query means no search; trimming means that spaces alone do not start one.
        val cerca = campoCerca.text.toString().trim().lowercase()
        // Le chat con almeno un messaggio: prima le fissate, poi le più recenti.
        val visti = Rubrica.conversazioni(c).map { it to PersonaChat.messaggi(c, it.id) }
            .filter { it.second.isNotEmpty() }
            .sortedWith(compareByDescending<Pair<Rubrica.Persona, List<PersonaChat.Messaggio>>> {
                StatoChat.fissataIl(c, it.first.id)
            }.thenByDescending { it.second.last().quando })

        // Senza chat archiviate il filtro delle archiviate si spegne.
        if (soloArchiviate && visti.none { StatoChat.archiviata(c, it.first.id) })
            // Without this reset the archived filter could stay on with nothing left to show.
            // disegnaFiltri has already run, and it offers no archived chip when the count is
            // zero.
            soloArchiviate = false

        // Cercando si guarda in tutte le chat; altrimenti valgono i filtri.
        val lunga = cerca.length > 0

        // With a query, the archived and groups filters are ignored and every chat is searched.
        // The unread filter still applies in the loop below. Ids starting with "g:" count as
        // groups.
        val filtrate = if (lunga) visti else visti
            .filter { StatoChat.archiviata(c, it.first.id) == soloArchiviate }
            .filter { !soloGruppi || it.first.id.startsWith("g:") }

        // Il numero ancora da confermare: un avviso in cima che porta alla conferma.
        if (Rubrica.numeroDaVerificare(c)) {
            elenco.addView(TextView(c).apply {
                text = "Conferma il tuo numero su WhatsApp per trovare i tuoi contatti e farti trovare. Tocca qui."
                textSize = 14f
                setTextColor(colore(R.color.froway_oro))
                background = GradientDrawable().apply {
                    cornerRadius = Stile.dp(c, 14).toFloat()
                    setColor(0x22F6A823)
                    setStroke(Stile.dp(c, 1), colore(R.color.froway_oro))
                }
                setPadding(Stile.dp(c, 14), Stile.dp(c, 12), Stile.dp(c, 14), Stile.dp(c, 12))
                setOnClickListener { startActivity(Intent(c, NumeroActivity::class.java)) }
            }, LinearLayout.LayoutParams(-1, -2).apply {
                setMargins(Stile.dp(c, 12), Stile.dp(c, 6), Stile.dp(c, 12), Stile.dp(c, 6))
            })
        }

        // Tested on visti, not filtrate: this empty state appears only when no chat has messages
        // at all, not when the filters hide every chat.
        if (visti.isEmpty()) {
            // Col numero da confermare basta l'avviso in cima.
            if (Rubrica.numeroDaVerificare(c)) return
            val utenti = Rubrica.persone(c).size
            // The first matching case wins. A saved contacts message comes first; then
            // aggiornataIl returning 0, which means the contacts have not been compared yet; then
            // the number of people found, with separate wording for 0, 1 and more.
            vuoto(R.drawable.ic_chat, "Nessuna chat", when {
                avvisoRubrica.isNotEmpty() -> avvisoRubrica
                // La rubrica non è ancora stata confrontata.
                Rubrica.aggiornataIl(c) == 0L -> "Sto guardando chi della tua rubrica usa FroWay..."
                utenti == 0 -> "Nessuno dei tuoi contatti è ancora qui. Compare chi hai in rubrica " +
                    "e ha aperto FroWay; col pulsante in basso puoi anche scrivere a un numero."
                utenti == 1 -> "Una persona della tua rubrica usa FroWay: tocca il pulsante in " +
                    "basso per scriverle."
                else -> "$utenti persone della tua rubrica usano FroWay: tocca il pulsante in " +
                    "basso per scrivere a una di loro."
            })
            return
        }

        // Counts the rows actually added, so the final note can tell when the filters or the
        // search hid every chat.
        var mostrate = 0
        filtrate.forEach { (persona, storico) ->
            val ultima = storico.last()
            // Only incoming messages count, and only those not read and not deleted.
            val nonLetti = storico.count { !it.daMe && !it.letto && !it.eliminato }
            // Col filtro "Non lette" passano anche le chat segnate come da leggere.
            if (soloNonLette && nonLetti == 0 && !StatoChat.daLeggere(c, persona.id)) return@forEach

            // Cercando, ogni chat mostra l'ultimo messaggio che contiene il testo.
            // Se combacia solo il nome, si mostra l'ultimo messaggio.
            val sotto = if (lunga) {
                // lastOrNull takes the newest matching message, since the history is read from its
                // end.
                val trovato = storico.lastOrNull { it.testo.lowercase().contains(cerca) }

                // When no message text matches, the chat is kept only if the contact's name
                // contains the query, and its preview is then the last message.
                if (trovato == null) {
                    if (!persona.nome.lowercase().contains(cerca)) return@forEach
                    storico.last()
                } else trovato
            } else ultima

            // The preview is either the found message or the last message; nonLetti is passed
            // separately for the badge and the long-press menu.
            elenco.addView(rigaChat(persona, sotto, nonLetti))
            mostrate++
        }

        // Every chat was hidden by the search or the filters. The search text is repeated in
        // the note only when there is one.
        if (mostrate == 0) {
            // "«...»" shows the trimmed, lowercased query, not the text exactly as typed.
            elenco.addView(Stile.nota(c,
                if (lunga) "Nessuna chat con «$cerca»."
                else if (soloNonLette) "Nessuna chat da leggere." else "Nessuna chat.").apply {
                gravity = Gravity.CENTER
                setPadding(0, Stile.dp(c, 40), 0, 0)
            })
        }
    }

    /** Una riga dell'elenco: tondino, nome, quando e l'inizio del messaggio. */
    private fun rigaChat(persona: Rubrica.Persona, m: PersonaChat.Messaggio, nonLetti: Int): android.view.View {
        val c = this
        return android.widget.LinearLayout(c).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            isClickable = true
            isFocusable = true
            setPadding(Stile.dp(c, 16), Stile.dp(c, 11), Stile.dp(c, 16), Stile.dp(c, 11))
            setOnClickListener {
                startActivity(Intent(c, ConversazioneActivity::class.java)
                    .putExtra("persona", persona.id))
            }
            // Tenendo premuto si apre il menu della chat.
            setOnLongClickListener { menuChat(persona, nonLetti); true }
            addView(Aspetto.tondo(c, persona, 50))
            val testi = android.widget.LinearLayout(c).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                val intesta = android.widget.LinearLayout(c).apply {
                    orientation = android.widget.LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    val nome: android.widget.TextView = android.widget.TextView(c).also { Lingua.no(it) }.apply {
                        text = persona.nome
                        textSize = 17f
                        maxLines = 1
                        ellipsize = android.text.TextUtils.TruncateAt.END
                        typeface = android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL)
                        setTextColor(colore(R.color.froway_testo))
                    }
                    addView(nome, android.widget.LinearLayout.LayoutParams(0, -2, 1f))
                    // A chat counts as to be read when it has unread incoming messages or was
                    // marked by hand. This value decides the time colour and whether the badge is
                    // shown.
                    val daLeggere = nonLetti > 0 || StatoChat.daLeggere(c, persona.id)
                    // La sigla del ponte da cui arriva la chat.
                    val sigla = Ponte.sigla(c, persona.id)
                    if (sigla != null) {
                        val colore = if (sigla == "WAB") 0xFF128C7E.toInt() else 0xFF25A35A.toInt()
                        addView(android.widget.TextView(c).apply {
                            text = sigla
                            textSize = 10f
                            typeface = android.graphics.Typeface.DEFAULT_BOLD
                            setTextColor(colore)
                            background = android.graphics.drawable.GradientDrawable().apply {
                                cornerRadius = Stile.dp(c, 6).toFloat(); setStroke(Stile.dp(c, 1), colore)
                            }
                            setPadding(Stile.dp(c, 5), Stile.dp(c, 1), Stile.dp(c, 5), Stile.dp(c, 1))
                        }, android.widget.LinearLayout.LayoutParams(-2, -2).apply {
                            leftMargin = Stile.dp(c, 8); rightMargin = Stile.dp(c, 8) })
                    }
                    addView(android.widget.TextView(c).apply {
                        // Prefixes are added in a fixed order, blocked, then muted, then pinned,
                        // before the time. A pinned chat is one whose fissataIl is above 0.
                        val icone = (if (StatoChat.bloccata(context, persona.id)) "🚫 " else "") + (if (StatoChat.silenziata(context, persona.id)) "🔇 " else "") + (if (StatoChat.fissataIl(context, persona.id) > 0L) "📌 " else "") +
                            Aspetto.quando(m.quando)
                        text = icone
                        textSize = 12f
                        setTextColor(colore(
                            if (daLeggere) R.color.froway_oro else R.color.froway_testo_tenue))
                    })
                    addView(android.widget.LinearLayout(c).apply {
                        visibility = android.view.View.GONE
                    }.also { removeView(it) })
                    // The tag carries daLeggere out of the intesta block to the preview row built
                    // next. It is read and cleared right after the view is added, so no tag is
                    // left on the view.
                    tag = daLeggere
                }
                addView(intesta)
                val daLeggere = intesta.tag as Boolean
                intesta.tag = null
                val anteprima = android.widget.LinearLayout(c).apply {
                    orientation = android.widget.LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, Stile.dp(c, 3), 0, 0)
                    // The tick icon is added only when spuntaDisegnata returns a drawable for this
                    // message.
                    Aspetto.spuntaDisegnata(c, m, 18)?.let { spunta ->
                        addView(android.widget.ImageView(c).apply {
                            setImageDrawable(spunta)
                        }, android.widget.LinearLayout.LayoutParams(Stile.dp(c, 18), Stile.dp(c, 18)).apply {
                            rightMargin = Stile.dp(c, 4)
                        })
                    }
                    val riga: android.widget.TextView = android.widget.TextView(c).also { Lingua.no(it) }.apply {
                        // A non-blank autore puts the author's name from Gruppi.nomeDi before the
                        // preview text.
                        val nome = if (m.autore.isBlank()) "" else "${Gruppi.nomeDi(c, m.autore)}: "
                        text = nome + Posta.anteprima(m)
                        textSize = 15f
                        maxLines = 1
                        ellipsize = android.text.TextUtils.TruncateAt.END
                        setTextColor(colore(R.color.froway_testo_tenue))
                    }
                    addView(riga, android.widget.LinearLayout.LayoutParams(0, -2, 1f))
                    // Il puntino con i non letti, o vuoto se la chat è segnata da leggere.
                    if (daLeggere)
                        addView(android.widget.TextView(c).apply {
                            text = if (nonLetti > 0) "$nonLetti" else " "
                            textSize = 12f
                            gravity = Gravity.CENTER
                            setTypeface(android.graphics.Typeface.SANS_SERIF, android.graphics.Typeface.BOLD)
                            setTextColor(colore(R.color.froway_su_oro))
                            background = android.graphics.drawable.GradientDrawable().apply {
                                cornerRadius = Stile.dp(c, 11).toFloat(); setColor(colore(R.color.froway_oro))
                            }
                            minWidth = Stile.dp(c, 22)
                            setPadding(Stile.dp(c, 6), Stile.dp(c, 2), Stile.dp(c, 6), Stile.dp(c, 2))
                        })
                }
                addView(anteprima)
            }
            // Weight 1 with width 0 lets the text column take the row's width left over after the
            // avatar.
            addView(testi, android.widget.LinearLayout.LayoutParams(0, -2, 1f).apply {
                leftMargin = Stile.dp(c, 14)
            })
        }
    }

    /** Cosa si può fare di quella chat, fino a eliminarla da questo telefono. */
    private fun menuChat(persona: Rubrica.Persona, nonLetti: Int) {
        val id = persona.id
        // Ids starting with "g:" are groups here too: they get "Info gruppo" and no block item.
        val gruppo = id.startsWith("g:")
        val toccata = nonLetti > 0 || StatoChat.daLeggere(this, id)
        // The labels and actions share an index, so the order of the add calls is the order of the
        // dialog items.
        val voci = mutableListOf<Pair<String, () -> Unit>>().apply {
            // Si fissano al massimo 3 chat: quando sono piene lo si dice.
            add((if (StatoChat.fissataIl(this@CasaActivity, id) > 0L) "Togli dall'alto"
                else "Fissa in alto") to {
                // The second argument is true when the chat is not pinned, which asks to pin it. A
                // false result from fissa is taken as the pin limit being reached, and the toast
                // says 3 chats.
                if (!StatoChat.fissa(this@CasaActivity, id,
                        StatoChat.fissataIl(this@CasaActivity, id) == 0L))
                    Lingua.toast(this@CasaActivity, "Puoi fissare al massimo 3 chat.",
                        android.widget.Toast.LENGTH_LONG).show()
                disegna()
            })
            if (StatoChat.silenziata(this@CasaActivity, id)) {
                add("Riattiva le notifiche" to {
                    // A time of 0L is used to lift the mute.
                    StatoChat.silenzia(this@CasaActivity, id, 0L)
                    disegna()
                })
            } else {
                add("Silenzia" to {
                    // Per quanto tempo: -1 vuol dire per sempre.
                    val date = listOf(
                        "8 ore" to 8 * 3_600_000L,
                        "1 settimana" to 7 * 24 * 3_600_000L,
                        "Sempre" to -1L
                    )

                    Dialogo(this@CasaActivity).setTitle("Silenzia le notifiche")
                        .setItems(date.map { it.first }.toTypedArray()) { _, i ->
                            val ore = date[i].second
                            StatoChat.silenzia(this@CasaActivity, id,
                                if (ore < 0L) Long.MAX_VALUE
                                else System.currentTimeMillis() + ore)
                            // Muting also clears any notification already shown for this chat.
                            Avvisi.togli(this@CasaActivity, id)
                            disegna()
                        }.show()
                })
            }
            // L'archivio: la chat si sposta, non si cancella.
            add((if (StatoChat.archiviata(this@CasaActivity, id)) "Togli dall'archivio"
                else "Archivia") to {
                StatoChat.archivia(this@CasaActivity, id,
                    !StatoChat.archiviata(this@CasaActivity, id))
                disegna()
            })
            // Which item appears depends on toccata: a chat with something to read gets "Segna
            // come letta", any other gets "Segna come da leggere".
            if (toccata) add("Segna come letta" to {
                StatoChat.segnaDaLeggere(this@CasaActivity, id, false)
                Avvisi.togli(this@CasaActivity, id)
                // Il segno di lettura va anche alla posta, poi la riga si rifà.
                val app = applicationContext
                // The local mark and the notification are cleared at once. Posta.segnaLetti then
                // runs on a thread, its failure is ignored, and the redraw happens only if the
                // screen is still open.
                Thread {
                    runCatching { Posta.segnaLetti(app, persona) }
                    runOnUiThread { if (aperta) disegna() }
                }.start()
            })
            else add("Segna come da leggere" to {
                StatoChat.segnaDaLeggere(this@CasaActivity, id, true)
                disegna()
            })
            add((if (gruppo) "Info gruppo" else "Info contatto") to {
                // Il gruppo ha i suoi comandi, il resto è della persona.
                startActivity(Intent(this@CasaActivity,
                    if (gruppo) GruppoActivity::class.java else PersonaActivity::class.java)
                    .putExtra("persona", id))
            })
            // I gruppi non si bloccano.
            if (!gruppo) {
                // Unblocking needs no confirmation; blocking asks first and also clears the chat's
                // notification.
                if (StatoChat.bloccata(this@CasaActivity, id)) add("Sblocca" to {
                    StatoChat.blocca(this@CasaActivity, id, false)
                    disegna()
                })
                else add("Blocca" to {
                    Dialogo(this@CasaActivity).setMessage("Bloccare ${persona.nome}? " +
                        "I suoi messaggi non ti arriveranno più e non potrai scriverle. Non viene avvisata. " +
                        "Nei gruppi in comune vi leggete ancora.")
                        .setNegativeButton("Annulla", null)
                        .setPositiveButton("Blocca") { _, _ ->
                            StatoChat.blocca(this@CasaActivity, id, true)
                            Avvisi.togli(this@CasaActivity, id)
                            disegna()
                        }.show()
                })
            }
            add("Elimina chat" to {
                Dialogo(this@CasaActivity).setMessage("Eliminare la chat con ${persona.nome}? " +
                    "I messaggi si cancellano da questo telefono; sul suo restano.")
                    .setNegativeButton("Annulla", null)
                    .setPositiveButton("Elimina") { _, _ ->
                        PersonaChat.cambia(this@CasaActivity, id) { m ->
                            if (m.percorso.isNotBlank()) runCatching { File(m.percorso).delete() }
                            null
                        }
                        StatoChat.dimentica(this@CasaActivity, id); Avvisi.togli(this@CasaActivity, id); disegna()
                    }.show()
            })
        }
        // The dialog title is the contact name; choosing an item runs the action stored at that
        // index.
        Dialogo(this).setTitle(persona.nome).setItems(voci.map { it.first }.toTypedArray())
            { _, i -> voci[i].second() }.show()
    }

    /**
     * I tuoi campanelli, una riga ciascuno, e sotto chi ha suonato.
     */
    private fun disegnaCampanelli() {
        val c = this
        if (!forziere.haSoway()) {
            vuoto(R.drawable.ic_campanello, "I tuoi campanelli",
                "Per creare un campanello serve il tuo spazio SoWay: torna alle chat e completa l'account.")
            return
        }

        // A null list means never loaded: a waiting text is shown and a load starts.
        // caricaCampanelli ignores the call if one is already running, and redraws this tab when
        // it ends.
        val lista = campanelli
        if (lista == null) {
            vuoto(R.drawable.ic_campanello, "I tuoi campanelli", "Un momento...")
            caricaCampanelli()
            return
        }
        // An empty list, including the one set after a failed first load, shows the explanation
        // with a button to create the first doorbell.
        if (lista.isEmpty()) {
            vuoto(R.drawable.ic_campanello, "I tuoi campanelli",
                "Un campanello è un QR da attaccare alla porta, al citofono, al cancello. " +
                "Chi lo inquadra ti scrive dal suo browser, senza installare niente, e " +
                "a te suona il telefono.", "Crea il primo campanello") {
                startActivity(Intent(this, CampanelloNuovoActivity::class.java))
            }
            return
        }

        elenco.addView(Stile.etichetta(this, "I tuoi campanelli").apply {
            setPadding(Stile.dp(c, 16), Stile.dp(c, 14), Stile.dp(c, 16), Stile.dp(c, 2))
        })
        // Each subtitle takes the first case that holds: switched off, someone waiting (daLeggere
        // above 0), never rung, or the number of rings. The badge shows daLeggere only when above
        // 0.
        lista.forEach { campanello ->
            elenco.addView(rigaSemplice(R.drawable.ic_campanello, campanello.nome,
                when {
                    !campanello.attivo -> "Spento"
                    campanello.daLeggere > 0 -> "Qualcuno ti aspetta"
                    campanello.visite == 0 -> "Nessuno ha ancora suonato"
                    else -> "Hanno suonato ${campanello.visite} volte"
                },
                if (campanello.daLeggere > 0) "${campanello.daLeggere}" else "") {
                startActivity(Intent(this, CampanelloActivity::class.java).putExtra("id", campanello.id))
            })
            elenco.addView(Aspetto.filo(this, 76))
        }
        elenco.addView(rigaSemplice(R.drawable.ic_nuova_chat, "Nuovo campanello",
            "", "") {
            startActivity(Intent(this, CampanelloNuovoActivity::class.java))
        })

        // Chi ha suonato ai tuoi campanelli.
        if (visite.isNotEmpty()) {
            elenco.addView(Stile.etichetta(this, "Chi ha suonato").apply {
                setPadding(Stile.dp(c, 16), Stile.dp(c, 18), Stile.dp(c, 16), Stile.dp(c, 2))
            })
            visite.forEach { v ->
                elenco.addView(rigaSemplice(R.drawable.ic_persona, v.campanello,
                    "${v.ultimo.ifBlank { "Ha inquadrato il QR" }}  ·  " +
                        Aspetto.quando(Campanelli.momento(v.quando)),
                    if (v.nonLetti > 0) "${v.nonLetti}" else "") {
                    startActivity(Intent(this, VisitaActivity::class.java)
                        .putExtra("chat", v.chatId).putExtra("nome", v.campanello))
                })
                elenco.addView(Aspetto.filo(this, 76))
            }
        }
    }

    /** Una riga con icona, titolo, sotto-testo e un eventuale numero. */
    private fun rigaSemplice(icona: Int, titolo: String, sotto: String, numero: String, vai: () -> Unit): View {
        val c = this
        return LinearLayout(c).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            isClickable = true
            isFocusable = true
            setPadding(Stile.dp(c, 16), Stile.dp(c, 12), Stile.dp(c, 16), Stile.dp(c, 12))
            setOnClickListener { vai() }
            addView(ImageView(c).apply {
                setImageResource(icona)
                setColorFilter(colore(R.color.froway_oro))
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(colore(R.color.froway_card))
                    setStroke(Stile.dp(c, 1), colore(R.color.froway_bordo))
                }
                // The 11 dp padding on every side shrinks the icon inside its 46 dp circle.
                val bordo = Stile.dp(c, 11)
                setPadding(bordo, bordo, bordo, bordo)
            }, LinearLayout.LayoutParams(Stile.dp(c, 46), Stile.dp(c, 46)))
            addView(LinearLayout(c).apply {
                orientation = LinearLayout.VERTICAL
                addView(TextView(c).apply {
                    text = titolo
                    textSize = 16f
                    setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
                    setTextColor(colore(R.color.froway_testo))
                })
                if (sotto.isNotBlank()) addView(Stile.nota(c, sotto).apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                })
            }, LinearLayout.LayoutParams(0, -2, 1f).apply {
                leftMargin = Stile.dp(c, 14)
            })
            if (numero.isNotEmpty()) addView(TextView(c).apply {
                text = numero
                textSize = 12f
                gravity = Gravity.CENTER
                setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
                setTextColor(colore(R.color.froway_su_oro))
                background = GradientDrawable().apply {
                    cornerRadius = Stile.dp(c, 11).toFloat()
                    setColor(colore(R.color.froway_oro))
                }
                minWidth = Stile.dp(c, 22)
                setPadding(Stile.dp(c, 6), Stile.dp(c, 2), Stile.dp(c, 6), Stile.dp(c, 2))
            })
        }
    }

    /** Carica i campanelli e, se ce ne sono, chi ha suonato. */
    private fun caricaCampanelli() {
        if (campanelliInCorso) return
        if (!forziere.haSoway()) return
        campanelliInCorso = true
        val app = applicationContext
        Thread {
            // A failure gives a null list, which the UI block below tells apart from an empty one.
            val lista = runCatching { Campanelli.elenco(app, forziere) }.getOrNull()
            val lette = if (!lista.isNullOrEmpty())
                // Visits are fetched only for a non-empty list; a failure there gives an empty
                // list without touching the doorbells.
                runCatching { Campanelli.visite(forziere) }.getOrDefault(emptyList())
            else emptyList()
            runOnUiThread {
                campanelliInCorso = false
                // A failure keeps the previous doorbells and visits. If nothing was ever loaded,
                // the list becomes empty so the page stops waiting and shows its empty state.
                if (lista != null) {
                    campanelli = lista
                    visite = lette
                } else if (campanelli == null) {
                    campanelli = emptyList()
                }
                if (aperta && !isFinishing && scheda == CAMPANELLI) disegna()
                // The tab bar is redrawn whatever the current tab, because the Strumenti badge
                // counts unread visits.
                if (aperta && !isFinishing) disegnaSchede()
            }
        }.start()
    }

    /** Il riquadro di una scheda vuota: icona, titolo, testo e un bottone facoltativo. */
    private fun vuoto(icona: Int, titolo: String, testo: String, bottone: String? = null, vai: (() -> Unit)? = null) {
        val c = this
        val riquadro = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(Stile.dp(c, 36), Stile.dp(c, 64), Stile.dp(c, 36), Stile.dp(c, 24))
            addView(ImageView(c).apply {
                setImageResource(icona)
                setColorFilter(colore(R.color.froway_bordo))
            }, LinearLayout.LayoutParams(Stile.dp(c, 72), Stile.dp(c, 72)).apply {
                bottomMargin = Stile.dp(c, 18)
            })
            addView(Stile.sottotitolo(c, titolo).apply { gravity = Gravity.CENTER }, Stile.margineSotto(c, 8))
            addView(Stile.nota(c, testo).apply { gravity = Gravity.CENTER }, Stile.margineSotto(c, 20))
            if (bottone != null && vai != null) addView(Stile.bottoneOro(c, bottone, vai))
        }
        elenco.addView(riquadro)
    }

    /** I filtri delle chat: tutte, non lette, gruppi e, se ce ne sono, le archiviate. */
    private fun disegnaFiltri() {
        val c = this
        filtri.removeAllViews()
        val mostra = scheda == CHAT && puoChattare() && Rubrica.haIlPermesso(c)
        filtri.visibility = if (mostra) View.VISIBLE else View.GONE
        // The search field always takes the filter row's visibility, so it shows only where the
        // chip row shows.
        campoCerca.visibility = filtri.visibility
        if (!mostra) return
        // Only archived conversations that have messages are counted, the same test disegnaChat
        // uses. A count of 0 leaves out the archived chip.
        val archiviate = Rubrica.conversazioni(c).count {
            StatoChat.archiviata(c, it.id) && PersonaChat.messaggi(c, it.id).isNotEmpty()
        }
        val voci = mutableListOf("Tutte" to 0, "Non lette" to 1, "Gruppi" to 3)
        // Added last, with its count in the label, for example "Archiviate · 4".
        if (archiviate > 0) voci.add("Archiviate · $archiviate" to 2)
        // If more than one flag were set the order would decide; a chip click always sets exactly
        // one, or none for "Tutte".
        val scelto = when {
            soloArchiviate -> 2
            soloGruppi -> 3
            soloNonLette -> 1
            else -> 0
        }
        voci.forEach { (nome, valore) ->
            val attivo = valore == scelto
            filtri.addView(TextView(c).apply {
                text = nome
                textSize = 14f
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                setTextColor(colore(if (attivo) R.color.froway_oro else R.color.froway_testo_tenue))
                background = GradientDrawable().apply {
                    cornerRadius = Stile.dp(c, 18).toFloat()
                    setColor(if (attivo) 0x33F6A823 else colore(R.color.froway_card))
                    if (attivo) setStroke(Stile.dp(c, 1), colore(R.color.froway_oro))
                }
                setPadding(Stile.dp(c, 14), Stile.dp(c, 7), Stile.dp(c, 14), Stile.dp(c, 7))
                // All three flags come from the chip's value, so choosing a chip turns the other
                // filters off.
                setOnClickListener {
                    soloArchiviate = valore == 2
                    soloGruppi = valore == 3
                    soloNonLette = valore == 1
                    disegna()
                }
            }, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = Stile.dp(c, 8) })
        }
    }

    /**
     * Le voci della scheda Strumenti: il wallet, i campanelli, le note, i
     * documenti e i crediti.
     */
    private fun disegnaStrumenti() {
        val c = this
        elenco.addView(Stile.etichetta(c, "Strumenti").apply {
            setPadding(Stile.dp(c, 16), Stile.dp(c, 14), Stile.dp(c, 16), Stile.dp(c, 2))
        })
        elenco.addView(rigaSemplice(R.drawable.ic_wallet, "Wallet",
            "Link di pagamento con carta, PayPal e MetaMask", "") {
            // The load starts before the redraw; disegnaWalletStripe would start it anyway while
            // walletConto is null, and walletInCorso stops a second thread.
            scheda = WALLET; caricaWallet(); disegna()
        })
        val daLeggere = visite.sumOf { it.nonLetti }
        elenco.addView(rigaSemplice(R.drawable.ic_campanello, "Campanelli",
            "I tuoi QR: chi li inquadra ti suona",
            if (daLeggere > 0) "$daLeggere" else "") {
            scheda = CAMPANELLI; disegna()
        })
        elenco.addView(rigaSemplice(R.drawable.ic_file, "Note",
            "Le tue note, i post salvati e la storia di mi piace e commenti", "") {
            startActivity(Intent(c, NoteActivity::class.java))
        })
        elenco.addView(rigaSemplice(R.drawable.ic_file, "Documenti",
            "Apri e modifica i file del telefono col tuo Euro Office", "") {
            startActivity(Intent(c, DocumentiActivity::class.java))
        })
        elenco.addView(Aspetto.filo(c, 0))
        elenco.addView(rigaSemplice(R.drawable.ic_stella, "Informazioni e crediti",
            "Chi fa FroWay, e con cosa", "") {
            startActivity(Intent(c, CreditiActivity::class.java))
        })
    }

    /**
     * La scheda dei pagamenti: carta con Stripe, poi PayPal, poi MetaMask.
     */
    private fun disegnaWallet() {
        val c = this
        elenco.addView(Stile.etichetta(this, "Pagamenti con carta").apply {
            setPadding(Stile.dp(c, 16), Stile.dp(c, 14), Stile.dp(c, 16), Stile.dp(c, 2))
        })
        disegnaWalletStripe()
        elenco.addView(Aspetto.filo(this, 0))
        disegnaPayPal()
        elenco.addView(Aspetto.filo(this, 0))
        disegnaMetaMask()
    }

    /**
     * PayPal per amici e familiari: si salva il proprio nome paypal.me, poi ogni
     * richiesta è un link pronto da mandare.
     */
    private fun disegnaPayPal() {
        val c = this
        elenco.addView(Stile.etichetta(this, "PayPal (amici e familiari)").apply {
            setPadding(Stile.dp(c, 16), Stile.dp(c, 14), Stile.dp(c, 16), Stile.dp(c, 2))
        })

        // Se l'app PayPal manca, si installa da qui.
        if (!PayPal.installata(this)) {
            elenco.addView(rigaSemplice(R.drawable.ic_wallet, "Installa PayPal",
                "Per pagare e vedere i soldi ricevuti: tocca per installarla", "") {
                // The PayPal package name is passed to MetaMask.installa, which is used for both
                // apps.
                MetaMask.installa(this, "com.paypal.android.p2pmobile")
            })
        }

        // An empty name from PayPal.nome means none is saved, and the section stops after the
        // connect row.
        val profilo = PayPal.nome(this)
        if (profilo.isEmpty()) {
            elenco.addView(rigaSemplice(R.drawable.ic_invia, "Collega il tuo PayPal.me",
                "Il tuo nome PayPal.me, per esempio paypal.me/mario", "") { chiediPayPalMe() })
            return
        }

        elenco.addView(rigaSemplice(R.drawable.ic_wallet, "paypal.me/$profilo",
            "Tocca per cambiarlo o scollegarlo", "") {
            // Item 0 asks for a new name; item 1 disconnects and redraws, which brings back the
            // connect row.
            Dialogo(this).setTitle("paypal.me/$profilo")
                .setItems(arrayOf("Cambia", "Scollega")) { _, i ->
                    if (i == 0) chiediPayPalMe() else { PayPal.scollega(this); disegna() }
                }.setNegativeButton("Chiudi", null).show()
        })
        elenco.addView(rigaSemplice(R.drawable.ic_nuova_chat, "Chiedi soldi con PayPal",
            "Un link con l'importo: chi lo apre paga dal suo PayPal", "") {
            nuovaRichiestaPayPal(profilo)
        })
        elenco.addView(Stile.nota(this,
            "Fra amici e familiari, non per vendere: per le vendite PayPal chiede il " +
            "pagamento di beni e servizi. Il pagamento va dritto da PayPal a PayPal: " +
            "FroWay non trattiene niente e non vede se è arrivato, lo vedi nell'app PayPal.").apply {
            setPadding(Stile.dp(c, 16), Stile.dp(c, 4), Stile.dp(c, 16), Stile.dp(c, 12))
        })
    }

    /** Si chiede il proprio nome PayPal.me e lo si salva. */
    private fun chiediPayPalMe() {
        val c = this
        val campo: android.widget.EditText = android.widget.EditText(c).apply {
            hint = "paypal.me/…"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_URI
        }
        Dialogo(c).setTitle("Il tuo PayPal.me")
            .setMessage("Lo trovi nell'app PayPal, alla voce PayPal.me del tuo profilo. " +
                "Se non ce l'hai, lo crei lì in un minuto.")
            .setView(campo).setNegativeButton("Annulla", null)
            .setPositiveButton("Salva") { _, _ ->
                val pulito = PayPal.pulisci(campo.text.toString())
                if (pulito == null) Lingua.toast(c, "Non sembra un nome PayPal.me.", android.widget.Toast.LENGTH_LONG).show()
                else { PayPal.salva(c, pulito); disegna() }
            }.show()
    }

    /** Una richiesta a pagamento: importo intero o con i centesimi, causale libera. */
    private fun nuovaRichiestaPayPal(nome: String) {
        val c = this
        val importo = android.widget.EditText(c).apply {
            hint = "Importo in euro"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        val causale = android.widget.EditText(c).apply {
            hint = "Causale (facoltativa)"
            inputType = android.text.InputType.TYPE_CLASS_TEXT
        }
        val box = android.widget.LinearLayout(c).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(Stile.dp(c, 20), Stile.dp(c, 8), Stile.dp(c, 20), 0)
            addView(importo); addView(causale)
        }
        Dialogo(c).setTitle("Chiedi soldi con PayPal").setView(box)
            .setNegativeButton("Annulla", null)
            .setPositiveButton("Crea") { _, _ ->
                val euro = importo.text.toString().trim().replace(',', '.')
                    .toBigDecimalOrNull()
                if (euro == null || euro <= java.math.BigDecimal.ZERO) {
                    Lingua.toast(c, "Scrivi un importo.", android.widget.Toast.LENGTH_LONG).show()
                    return@setPositiveButton
                }
                // The link is built from the saved name and the amount; the chat and share choices
                // send the message text, and copying takes only the link.
                val link = PayPal.link(nome, euro)
                condividiRichiesta("Richiesta pronta: ${Wallet.euro(euro.toDouble())}",
                    link, PayPal.messaggio(euro, causale.text.toString().trim(), link))
            }.show()
    }

    /** Come mandare una richiesta di pagamento: in chat, condivisa o copiata. */
    private fun condividiRichiesta(titolo: String, link: String, testo: String) {
        val c = this
        val voci = listOf<Pair<String, () -> Unit>>(
            "Manda in una chat" to { mandaTestoInChat(testo) },
            "Condividi (WhatsApp, email…)" to {
                startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND)
                    .setType("text/plain").putExtra(Intent.EXTRA_TEXT, testo),
                    "Manda la richiesta di pagamento"))
            },
            "Copia il link" to {
                (c.getSystemService(CLIPBOARD_SERVICE) as android.content.ClipboardManager)
                    .setPrimaryClip(android.content.ClipData.newPlainText("Richiesta di pagamento", link))
                Lingua.toast(c, "Link copiato.", android.widget.Toast.LENGTH_SHORT).show()
            },
        )
        Dialogo(c).setTitle(titolo).setItems(voci.map { it.first }.toTypedArray())
            { _, i -> voci[i].second() }
            .setNegativeButton("Chiudi", null).show()
    }

    /**
     * La sezione MetaMask della scheda dei pagamenti. Controlla che sia installato,
     * collega l'indirizzo, mostra i saldi e permette di chiedere pagamenti in USDC.
     */
    private fun disegnaMetaMask() {
        val c = this
        elenco.addView(Stile.etichetta(c, "MetaMask (crypto)").apply {
            setPadding(Stile.dp(c, 16), Stile.dp(c, 14), Stile.dp(c, 16), Stile.dp(c, 2))
        })
        if (!MetaMask.installata(c)) {
            elenco.addView(rigaSemplice(R.drawable.ic_wallet, "Installa MetaMask",
                "Serve per ricevere e mandare pagamenti in crypto: tocca per installarla", "") {
                MetaMask.installa(c)
            })
            return
        }
        val indirizzo = MetaMask.indirizzo(c)
        if (indirizzo.isEmpty()) {
            elenco.addView(rigaSemplice(R.drawable.ic_wallet, "Collega MetaMask",
                "MetaMask ti chiede di condividere l'indirizzo: le chiavi restano lì", "") {
                // Se MetaMask non si apre, lo si dice.
                val partito = runCatching { MetaMask.collega(c) }.isSuccess
                if (!partito) Lingua.toast(c, "Non riesco ad aprire MetaMask.", android.widget.Toast.LENGTH_LONG).show()
            })
            // L'indirizzo si può anche scrivere a mano.
            elenco.addView(rigaSemplice(R.drawable.ic_invia, "Inserisci un indirizzo",
                "Se l'hai copiato da MetaMask", "") {
                val campo = android.widget.EditText(c).apply {
                    hint = "0x…"; inputType = android.text.InputType.TYPE_CLASS_TEXT
                }
                Dialogo(c).setTitle("Il tuo indirizzo MetaMask").setView(campo)
                    .setNegativeButton("Annulla", null)
                    .setPositiveButton("Salva") { _, _ ->
                        val scritto = campo.text.toString().trim()
                        // A valid address is saved and mmSaldi cleared, so the next drawing reads
                        // the balances of the new address.
                        if (MetaMask.valido(scritto)) {
                            MetaMask.salva(c, scritto); mmSaldi = null; disegna()
                        } else Lingua.toast(c, "Non è un indirizzo valido (0x e 40 caratteri).",
                            android.widget.Toast.LENGTH_LONG).show()
                    }.show()
            })
            return
        }

        // Collegato: l'indirizzo corto, i saldi e la richiesta di pagamento in USDC.
        elenco.addView(rigaSemplice(R.drawable.ic_wallet,
            "Portafoglio ${MetaMask.corto(indirizzo)}", "Tocca per copiare l'indirizzo o scollegarlo", "") {
            menuMetaMask(indirizzo)
        })
        // Null balances show a placeholder and start a read. After a failed read the list is empty
        // rather than null, so no lines are shown and no new read starts until "Aggiorna i saldi"
        // clears it.
        val saldi = mmSaldi
        if (saldi == null) {
            elenco.addView(Stile.nota(c, "Leggo i saldi…").apply { setPadding(Stile.dp(c, 16), 0, Stile.dp(c, 16), Stile.dp(c, 8)) })
            caricaSaldi(indirizzo)
        } else saldi.forEach { s ->
            elenco.addView(Stile.nota(c,
                "${s.rete.nome}: ${MetaMask.mostra(s.usdc, 2)} USDC · ${MetaMask.mostra(s.moneta, 5)} ${s.rete.moneta}")
                .apply { setPadding(Stile.dp(c, 16), 0, Stile.dp(c, 16), Stile.dp(c, 4)) })
        }
        elenco.addView(rigaSemplice(R.drawable.ic_nuova_chat, "Chiedi un pagamento in USDC",
            "Chi lo apre paga con MetaMask, sul tuo indirizzo", "") { nuovaRichiestaCrypto(indirizzo) })
        elenco.addView(rigaSemplice(R.drawable.ic_invia, "Apri MetaMask",
            "Per mandare, ricevere e vedere i movimenti", "") {
            // If the system finds no launch intent for that package, the tap does nothing.
            packageManager.getLaunchIntentForPackage("io.metamask")?.let { startActivity(it) }
        })
        elenco.addView(Stile.nota(c,
            "I pagamenti in crypto vanno da portafoglio a portafoglio: FroWay non li tocca " +
            "e non può mandare niente da sola, ogni invio lo confermi tu in MetaMask.")
            .apply { setPadding(Stile.dp(c, 16), Stile.dp(c, 4), Stile.dp(c, 16), Stile.dp(c, 16)) })
    }

    /** Si leggono i saldi del portafoglio in un filo. */
    private fun caricaSaldi(indirizzo: String) {
        if (mmInCorso) return
        mmInCorso = true
        Thread {
            val letti = runCatching { MetaMask.saldi(indirizzo) }.getOrDefault(emptyList())
            runOnUiThread {
                mmInCorso = false
                mmSaldi = letti
                if (aperta && !isFinishing && scheda == WALLET) disegna()
            }
        }.start()
    }

    /** Su cosa si agisce toccando l'indirizzo mostrato nella sezione MetaMask. */
    private fun menuMetaMask(indirizzo: String) {
        Dialogo(this).setTitle(MetaMask.corto(indirizzo))
            .setItems(arrayOf("Copia l'indirizzo", "Aggiorna i saldi", "Scollega")) { _, i ->
                when (i) {
                    0 -> {
                        (getSystemService(CLIPBOARD_SERVICE) as android.content.ClipboardManager)
                            .setPrimaryClip(android.content.ClipData.newPlainText("Indirizzo", indirizzo))
                        Lingua.toast(this, "Indirizzo copiato.", android.widget.Toast.LENGTH_SHORT).show()
                    }
                    1 -> { mmSaldi = null; disegna() }
                    else -> { MetaMask.scollega(this); mmSaldi = null; disegna() }
                }
            }.setNegativeButton("Chiudi", null).show()
    }

    /** Una richiesta di USDC: si sceglie la rete, l'importo e la causale. */
    private fun nuovaRichiestaCrypto(indirizzo: String) {
        val c = this
        val reti = MetaMask.RETI
        var rete = reti.first()

        val selettore = android.widget.Spinner(c).apply {
            adapter = android.widget.ArrayAdapter(c, android.R.layout.simple_spinner_dropdown_item,
                reti.map { "${it.nome} (USDC)" })
            onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p: android.widget.AdapterView<*>?, v: android.view.View?, pos: Int, id: Long) { rete = reti[pos] }
                override fun onNothingSelected(p: android.widget.AdapterView<*>?) {}
            }
        }
        val importo = android.widget.EditText(c).apply {
            hint = "Importo in USDC (1 USDC ≈ 1 dollaro)"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        val causale = android.widget.EditText(c).apply {
            hint = "Causale (facoltativa)"; inputType = android.text.InputType.TYPE_CLASS_TEXT
        }
        val box = android.widget.LinearLayout(c).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(Stile.dp(c, 20), Stile.dp(c, 8), Stile.dp(c, 20), 0)
            addView(selettore); addView(importo); addView(causale)
            addView(Stile.nota(c, "Polygon e Base costano pochi centesimi a chi paga; Ethereum anche qualche dollaro."))
        }
        Dialogo(c).setTitle("Chiedi un pagamento in USDC").setView(box)
            .setNegativeButton("Annulla", null)
            .setPositiveButton("Crea") { _, _ ->
                val euro = importo.text.toString().trim().replace(',', '.')
                    .toBigDecimalOrNull()
                if (euro == null || euro <= java.math.BigDecimal.ZERO) {
                    Lingua.toast(c, "Scrivi un importo.", android.widget.Toast.LENGTH_LONG).show(); return@setPositiveButton
                }
                val link = MetaMask.linkRichiesta(rete, indirizzo, euro)
                condividiRichiesta("Richiesta pronta: ${euro.toPlainString()} USDC su ${rete.nome}", link,
                    MetaMask.messaggio(rete, euro, causale.text.toString().trim(), link))
            }.show()
    }

    /** La sezione "Incassa con un link" della scheda dei pagamenti. */
    private fun disegnaWalletStripe() {
        if (!forziere.haSoway()) {
            vuoto(R.drawable.ic_wallet, "Il Wallet",
                "Per incassare con un link serve il tuo spazio SoWay.")
            return
        }
        // A null account means never loaded; a wait text is shown and caricaWallet starts unless
        // it is already running.
        val conto = walletConto
        if (conto == null) {
            vuoto(R.drawable.ic_wallet, "Il Wallet", "Un momento...")
            caricaWallet()
            return
        }
        val c = this

        // Conto non ancora pronto: si spiega come funziona e, se si può, si collega.
        if (!conto.pronto) {
            vuoto(R.drawable.ic_wallet, "Incassa con un link",
                "Crei un link con l'importo e la causale, lo mandi in chat o su WhatsApp, " +
                "e chi lo apre paga con carta. I soldi arrivano sul tuo conto Stripe, meno " +
                "il costo di Stripe (${conto.stripeUe}) e il " +
                String.format("%.1f", conto.percentuale).removeSuffix(",0").removeSuffix(".0") +
                "% della piattaforma.\n\n" + conto.perche,
                if (conto.puoCollegare) "Collega il conto Stripe" else null) {
                collegaConto()
            }
            return
        }

        elenco.addView(rigaSemplice(R.drawable.ic_nuova_chat, "Nuovo link di pagamento",
            "Importo e causale: chi lo apre paga con carta", "") { nuovoLink() })

        elenco.addView(Stile.nota(c,
            "Su ogni pagamento paghi il costo vero di Stripe (${conto.stripeUe}) e il " +
            "${String.format("%.1f", conto.percentuale).removeSuffix(",0").removeSuffix(".0")}% " +
            "della piattaforma: il resto va sul conto Stripe di ${conto.azienda}. Si paga da " +
            Wallet.euro(conto.minimo) + " in su." +
            if (conto.prova) " (Modalità di prova: nessun pagamento è vero.)" else "")
            .apply { setPadding(Stile.dp(c, 16), Stile.dp(c, 2), Stile.dp(c, 16), Stile.dp(c, 8)) })

        val link = walletLink ?: emptyList()
        if (link.isNotEmpty()) {
            elenco.addView(Stile.etichetta(c, "I tuoi link").apply {
                setPadding(Stile.dp(c, 16), Stile.dp(c, 14), Stile.dp(c, 16), Stile.dp(c, 2))
            })
            link.forEach { l ->
                elenco.addView(rigaSemplice(R.drawable.ic_wallet,
                    "${Wallet.euro(l.importo)} · ${l.causale}",
                    Wallet.nomeStato(l.stato) +
                        if (l.stato == "pagato") " · a te " +
                            (if (l.stripeDefinitivo) "" else "circa ") + Wallet.euro(l.netto) else "",
                    "") { azioniLink(l) })
            }
        }
    }

    /** Carica il conto e, se è pronto, i link del wallet, in un filo. */
    private fun caricaWallet() {
        if (walletInCorso) return
        if (!forziere.haSoway()) return
        walletInCorso = true
        Thread {
            val contoRes = runCatching { Wallet.conto(forziere) }
            val conto = contoRes.getOrNull()
            val linkRes = if (conto != null && conto.pronto) runCatching { Wallet.elenco(forziere) }
                          else null
            runOnUiThread {
                walletInCorso = false
                walletConto = if (contoRes.isSuccess) conto
                              else walletConto ?: Wallet.Conto(
                    false, false, "Non riesco a raggiungere il tuo spazio SoWay: riprova fra poco.",
                    "", 5.0, false
                )
                if (linkRes != null && linkRes.isSuccess) walletLink = linkRes.getOrNull()
                if (aperta && !isFinishing && scheda == WALLET) disegna()
            }
        }.start()
    }

    /** Apre nel browser il collegamento del conto Stripe. */
    private fun collegaConto() {
        Lingua.toast(this, "Apro Stripe…", android.widget.Toast.LENGTH_SHORT).show()
        Thread {
            val res = runCatching { Wallet.collega(forziere) }
            runOnUiThread {
                res.getOrNull()?.let { url ->
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
                res.exceptionOrNull()?.let {
                    Lingua.toast(this, it.message ?: "Non riuscito.",
                        android.widget.Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }

    /** Raccoglie importo e causale e crea il link. */
    private fun nuovoLink() {
        val c = this
        val importo = android.widget.EditText(c).apply {
            hint = "Importo in euro (da ${Wallet.euro(walletConto?.minimo ?: 2.0)} in su)"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                        android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        val causale = android.widget.EditText(c).apply {
            hint = "Causale: per cosa paga"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                        android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        }
        val box = android.widget.LinearLayout(c).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(Stile.dp(c, 20), Stile.dp(c, 8), Stile.dp(c, 20), 0)
            addView(importo); addView(causale)
        }
        Dialogo(c).setTitle("Nuovo link di pagamento").setView(box)
            .setNegativeButton("Annulla", null)
            .setPositiveButton("Crea") { _, _ ->
                val importoTesto = importo.text.toString().trim()
                val causaleTesto = causale.text.toString().trim()
                Thread {
                    val res = runCatching { Wallet.crea(forziere, importoTesto, causaleTesto, null) }
                    runOnUiThread {
                        res.getOrNull()?.let { l ->
                            walletLink = listOf(l) + (walletLink ?: emptyList())
                            if (scheda == WALLET) disegna()
                            azioniLink(l, appenaCreato = true)
                        }
                        res.exceptionOrNull()?.let {
                            Lingua.toast(c, it.message ?: "Non riuscito.",
                                android.widget.Toast.LENGTH_LONG).show()
                        }
                    }
                }.start()
            }.show()
    }

    /**
     * Cosa si fa con un link di pagamento: mandarlo in una chat di FroWay,
     * condividerlo, copiarlo, aprirne la pagina o annullarlo.
     */
    private fun azioniLink(l: Wallet.Link, appenaCreato: Boolean = false) {
        val c = this
        val voci = mutableListOf<Pair<String, () -> Unit>>()
        if (l.stato == "attesa") {
            voci.add("Manda in una chat" to { mandaInChat(l) })
            voci.add("Condividi (WhatsApp, email…)" to {
                startActivity(Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, Wallet.messaggio(l)),
                    "Manda il link di pagamento"
                ))
            })
            voci.add("Copia il link" to {
                (getSystemService(CLIPBOARD_SERVICE) as android.content.ClipboardManager)
                    .setPrimaryClip(android.content.ClipData.newPlainText("Link di pagamento", l.url))
                Lingua.toast(c, "Link copiato.", android.widget.Toast.LENGTH_SHORT).show()
            })
        }
        voci.add("Apri la pagina" to { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(l.url))) })
        if (l.stato == "attesa") {
            voci.add("Annulla il link" to {
                Dialogo(c).setTitle("Annullare il link?")
                    .setMessage("Chi lo apre non potrà più pagare.")
                    .setNegativeButton("No", null)
                    .setPositiveButton("Annulla il link") { _, _ ->
                        Thread {
                            val res = runCatching { Wallet.annulla(forziere, l.id) }
                            runOnUiThread {
                                res.getOrNull()?.let { agg ->
                                    walletLink = (walletLink ?: emptyList()).map {
                                        if (it.id == agg.id) agg else it
                                    }
                                    if (scheda == WALLET) disegna()
                                }
                                res.exceptionOrNull()?.let {
                                    Lingua.toast(c, it.message ?: "Non riuscito.",
                                        android.widget.Toast.LENGTH_LONG).show()
                                }
                            }
                        }.start()
                    }.show()
            })
        }
        // With appenaCreato the title starts with "Link creato: ", followed by the amount and the
        // causale.
        val titolo = (if (appenaCreato) "Link creato: " else "") +
                     Wallet.euro(l.importo) + " · " + l.causale
        Dialogo(c).setTitle(titolo)
            .setMessage(Wallet.nomeStato(l.stato) + ".\n" +
                (if (l.stripeDefinitivo) "Stripe: ${Wallet.euro(l.stripe)}\n"
                 else "Stripe: circa ${Wallet.euro(l.stripe)} (con una carta europea)\n") +
                "Piattaforma: ${Wallet.euro(l.commissione)}\n" +
                (if (l.stripeDefinitivo) "A te: " + Wallet.euro(l.netto)
                 else "A te: circa " + Wallet.euro(l.netto)))
            .setItems(voci.map { it.first }.toTypedArray()) { _, i -> voci[i].second() }
            .setNegativeButton("Chiudi", null).show()
    }

    /** Sceglie una chat e ci manda il messaggio del link. */
    private fun mandaInChat(l: Wallet.Link) {
        mandaTestoInChat(Wallet.messaggio(l))
    }

    /** Sceglie una chat e ci apre una bozza con un testo già pronto. */
    private fun mandaTestoInChat(testo: String) {
        val c = this
        val chat = Rubrica.conversazioni(c)
            .filter { !it.ai && !StatoChat.bloccata(c, it.id) }
            .sortedBy { it.nome }
        if (chat.isEmpty()) {
            Lingua.toast(c, "Non hai ancora conversazioni.",
                android.widget.Toast.LENGTH_LONG).show()
            return
        }
        Dialogo(c).setTitle("A chi lo mandi?")
            .setItems(chat.map { it.nome }.toTypedArray()) { _, i ->
                startActivity(Intent(this, ConversazioneActivity::class.java)
                    .putExtra("persona", chat[i].id)
                    .putExtra("bozza", testo))
            }.setNegativeButton("Annulla", null).show()
    }

    /** Carica i canali che segui, in un filo. */
    private fun caricaCanali() {
        // Channels are loaded only when chat is possible. Otherwise canali stays null and the tab
        // explains what is missing.
        if (canaliInCorso || !puoChattare()) return
        canaliInCorso = true
        val app = applicationContext
        Thread {
            // Deposito.pronto and Canali.miei share one runCatching, so a failure in either gives
            // a null list.
            val lista = runCatching {
                Deposito.pronto(app)
                Canali.miei(app)
            }.getOrNull()
            runOnUiThread {
                canaliInCorso = false
                // A failed load keeps the previous channels; with none before, the empty list ends
                // the page's waiting state.
                canali = lista ?: canali ?: emptyList()
                if (aperta && !isFinishing && scheda == CANALI) disegna()
                if (aperta && !isFinishing) disegnaSchede()  // per il badge del numero
            }
        }.start()
    }

    /** Quando è stato aperto il registro l'ultima volta, per il puntino. */
    private fun chiamateVisteIl() =
        getSharedPreferences("froway_stato", MODE_PRIVATE).getLong("chiamate_viste", 0L)

    /** La scheda delle chiamate: il registro, uno per riga. */
    private fun disegnaChiamate() {
        val c = this
        val storico = Chiamate.registro(c)
        if (storico.isEmpty()) {
            vuoto(R.drawable.ic_telefono, "Nessuna chiamata",
                "Per chiamare qualcuno apri la sua chat e tocca la cornetta o la " +
                "videocamera in alto. Le chiamate sono cifrate da capo a fondo, come i messaggi.")
            return
        }
        elenco.addView(Stile.etichetta(c, "Recenti").apply {
            setPadding(Stile.dp(c, 16), Stile.dp(c, 14), Stile.dp(c, 16), Stile.dp(c, 2))
        })
        storico.forEach { voce ->
            val persona = Rubrica.personaVera(c, voce.persona)
            elenco.addView(android.widget.LinearLayout(c).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                isClickable = true
                isFocusable = true
                setPadding(Stile.dp(c, 16), Stile.dp(c, 10), Stile.dp(c, 8), Stile.dp(c, 10))
                if (persona != null) setOnClickListener {
                    startActivity(Intent(this@CasaActivity, ConversazioneActivity::class.java)
                        .putExtra("persona", persona.id))
                }
                addView(Aspetto.tondo(c, persona ?: Rubrica.Persona(
                    voce.persona, "+${voce.persona}", "+${voce.persona}", emptyList()), 50))
                addView(android.widget.LinearLayout(c).apply {
                    orientation = android.widget.LinearLayout.VERTICAL
                    // Only missed calls ("persa") get the error colour on the name.
                    val male = voce.esito == "persa"
                    val nome: android.widget.TextView = android.widget.TextView(c).apply {
                        text = persona?.nome ?: "+${voce.persona}"
                        textSize = 17f
                        maxLines = 1
                        ellipsize = android.text.TextUtils.TruncateAt.END
                        typeface = android.graphics.Typeface.create(
                            "sans-serif-medium", android.graphics.Typeface.NORMAL)
                        setTextColor(colore(if (male) R.color.froway_errore else R.color.froway_testo))
                    }
                    addView(nome)
                    val frecce = if (voce.inArrivo) "↙ " else "↗ "
                    // A "parlato" call shows durata as minutes and seconds, so 125 becomes "2:05".
                    // Any outcome not listed shows "Nessuna risposta".
                    val esito = when (voce.esito) {
                        "persa" -> "Persa"
                        "rifiutata" -> if (voce.inArrivo) "Rifiutata" else "Ha rifiutato"
                        "occupato" -> "Era al telefono"
                        "parlato" -> "%d:%02d".format(voce.durata / 60, voce.durata % 60)
                        else -> "Nessuna risposta"
                    }
                    val riga: android.widget.TextView = Stile.nota(c,
                        "$frecce$esito  ·  ${Aspetto.quando(voce.quando)}").apply {
                        maxLines = 1
                    }
                    addView(riga)
                }, android.widget.LinearLayout.LayoutParams(0, -2, 1f).apply {
                    leftMargin = Stile.dp(c, 14)
                })
                if (persona != null) addView(Aspetto.icona(c,
                    if (voce.video) R.drawable.ic_video else R.drawable.ic_telefono,
                    R.color.froway_oro
                ) {
                    // Senza permessi si rimanda alla chat.
                    if (!Chiamate.haIPermessi(c, voce.video)) {
                        Lingua.toast(c, "Apri la chat e chiama da lì la prima volta: " +
                            "serve dare i permessi.", android.widget.Toast.LENGTH_LONG).show()
                        return@icona
                    }
                    startActivity(Intent(c, ChiamataActivity::class.java)
                        .putExtra("persona", persona.id)
                        .putExtra("video", voce.video))
                },
                    android.widget.LinearLayout.LayoutParams(Stile.dp(c, 48), Stile.dp(c, 48)))
            })
        }
    }

    /** Le schede in basso: chat, chiamate, canali e strumenti, ognuna col suo numero. */
    private fun disegnaSchede() {
        schede.removeAllViews()
        val c = this
        // Le chat non archiviate con qualcosa da leggere.
        val chatDaLeggere = if (!puoChattare()) 0 else
            Rubrica.conversazioni(c).count {
                !StatoChat.archiviata(c, it.id) &&
                (PersonaChat.nonLetti(c, it.id).isNotEmpty() || StatoChat.daLeggere(c, it.id))
            }
        // Only missed calls newer than the saved time are counted; opening the calls tab moves
        // that time to now.
        val perse = Chiamate.registro(c).count { it.esito == "persa" && it.quando > chiamateVisteIl() }
        listOf(
            Triple(CHAT, "Chat", R.drawable.ic_chat),
            Triple(CHIAMATE, "Chiamate", R.drawable.ic_telefono),
            Triple(CANALI, "Canali", R.drawable.ic_canale),
            Triple(STRUMENTI, "Strumenti", R.drawable.ic_menu),
        ).forEach { (id, nome, icona) ->
            val attiva = scheda == id || (id == STRUMENTI && (scheda == WALLET || scheda == CAMPANELLI))
            val numero = when (id) {
                CHAT -> chatDaLeggere
                CHIAMATE -> perse
                CANALI -> canali?.sumOf { it.daLeggere } ?: 0
                WALLET -> 0
                else -> visite.sumOf { it.nonLetti }
            }
            schede.addView(android.widget.LinearLayout(c).apply {
                orientation = android.widget.LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(0, Stile.dp(c, 10), 0, Stile.dp(c, 10))
                // A tap only sets scheda and redraws. The data for each tab is loaded or refreshed
                // by the tab's own drawing code.
                setOnClickListener { scheda = id
                    if (id == CHIAMATE)
                        // Aperto, il registro smette di avvisare delle perse.
                        c.getSharedPreferences("froway_stato", MODE_PRIVATE).edit()
                            .putLong("chiamate_viste", System.currentTimeMillis()).apply()
                    disegna() }
                addView(android.widget.FrameLayout(c).apply {
                    addView(android.widget.ImageView(c).apply {
                        setImageResource(icona)
                        setColorFilter(colore(if (attiva) R.color.froway_oro else R.color.froway_testo))
                        setPadding(0, Stile.dp(c, 4), 0, Stile.dp(c, 4))
                        if (attiva) background = android.graphics.drawable.GradientDrawable().apply {
                            cornerRadius = Stile.dp(c, 16).toFloat(); setColor(0x33F6A823)
                        }
                    }, android.widget.FrameLayout.LayoutParams(Stile.dp(c, 64), Stile.dp(c, 32)))
                    if (numero > 0) addView(android.widget.TextView(c).apply {
                        text = if (numero > 99) "99+" else "$numero"
                        textSize = 10f; gravity = Gravity.CENTER
                        setTypeface(android.graphics.Typeface.SANS_SERIF, android.graphics.Typeface.BOLD)
                        setTextColor(colore(R.color.froway_su_oro))
                        background = android.graphics.drawable.GradientDrawable().apply {
                            cornerRadius = Stile.dp(c, 9).toFloat(); setColor(colore(R.color.froway_oro))
                        }
                        minWidth = Stile.dp(c, 18); setPadding(Stile.dp(c, 4), 0, Stile.dp(c, 4), 0)
                    }, android.widget.FrameLayout.LayoutParams(-2, Stile.dp(c, 18)).apply {
                        gravity = Gravity.END or Gravity.TOP; rightMargin = Stile.dp(c, 6)
                    })
                }, android.widget.LinearLayout.LayoutParams(Stile.dp(c, 64), Stile.dp(c, 32)))
                addView(android.widget.TextView(c).apply {
                    text = nome; textSize = 12f; gravity = Gravity.CENTER
                    setPadding(0, Stile.dp(c, 4), 0, 0)
                    setTypeface(android.graphics.Typeface.SANS_SERIF,
                        if (attiva) android.graphics.Typeface.BOLD else android.graphics.Typeface.NORMAL)
                    setTextColor(colore(R.color.froway_testo))
                })
            }, android.widget.LinearLayout.LayoutParams(0, -2, 1f))
        }
    }

    /**
     * I canali che segui; se non ne hai, come crearne uno o entrare con un link.
     */
    private fun disegnaCanali() {
        val c = this
        if (!puoChattare()) {
            vuoto(R.drawable.ic_canale, "I canali",
                "Per seguire i canali servono il tuo spazio SoWay e la chiave di questo telefono: torna alle chat per sapere cosa manca.")
            return
        }
        val lista = canali
        if (lista == null) {
            vuoto(R.drawable.ic_canale, "I canali", "Un momento...")
            caricaCanali()
            return
        }
        // Il link d'invito a un canale, incollato a mano.
        fun incolla() {
            val campo = android.widget.EditText(this).apply {
                hint = "https://…/k/…"
                inputType = android.text.InputType.TYPE_CLASS_TEXT or
                    android.text.InputType.TYPE_TEXT_VARIATION_URI
            }
            Dialogo(this).setTitle("Entra con un link").setView(campo)
                .setMessage("Incolla il link d'invito che ti hanno mandato.")
                .setNegativeButton("Annulla", null)
                .setPositiveButton("Apri") { _, _ ->
                    val link = campo.text.toString().trim()
                    if (!link.contains("/k/")) {
                        Lingua.toast(this, "Non è un link di un canale.",
                            android.widget.Toast.LENGTH_LONG).show()
                    } else startActivity(Intent(this, CanaleActivity::class.java).setData(Uri.parse(link)))
                }.show()
        }
        if (lista.isEmpty()) {
            vuoto(R.drawable.ic_canale, "I canali",
                "Un canale porta a chi lo segue i nuovi articoli di una categoria di un sito, " +
                "con la notifica. Creane uno dal tuo sito, o entra in uno con il link che ti hanno mandato.",
                "Crea un canale") {
                startActivity(Intent(this, CanaleNuovoActivity::class.java))
            }
            // Anche senza canali, il link si può incollare.
            elenco.addView(rigaSemplice(R.drawable.ic_invia, "Entra con un link", "", "") { incolla() })
            return
        }
        elenco.addView(Stile.etichetta(this, "I canali che segui").apply {
            setPadding(Stile.dp(c, 16), Stile.dp(c, 14), Stile.dp(c, 16), Stile.dp(c, 2))
        })
        lista.forEach { canale ->
            elenco.addView(rigaSemplice(R.drawable.ic_canale,
                canale.nome + if (canale.silenzioso) "  🔇" else "",
                canale.ultimoTitolo.ifBlank { canale.sito },
                if (canale.daLeggere > 0) "${canale.daLeggere}" else "") {
                startActivity(Intent(this, CanaleActivity::class.java).putExtra("id", canale.id))
            })
        }
        elenco.addView(Aspetto.filo(this, 0))
        elenco.addView(rigaSemplice(R.drawable.ic_nuova_chat, "Nuovo canale",
            "Dai una categoria del tuo sito a chi vuole seguirla", "") {
            startActivity(Intent(this, CanaleNuovoActivity::class.java))
        })
        elenco.addView(rigaSemplice(R.drawable.ic_invia,
            "Entra con un link", "", "") { incolla() })
    }

    /**
     * Only the contacts request is handled. An empty result array, as when the request is
     * cancelled, is read as a denial, because firstOrNull then gives null.
     */
    override fun onRequestPermissionsResult(codice: Int, permessi: Array<String>, esiti: IntArray) {
        super.onRequestPermissionsResult(codice, permessi, esiti)
        if (codice != CHIEDI_CONTATTI) return

        // Granted: the old message is cleared, the screen is redrawn and the first sync starts.
        if (esiti.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            avvisoRubrica = ""
            disegna()
            aggiornaRubrica()
            return
        }

        // Negato: la schermata resta con il pulsante per riprovare.
        avvisoRubrica = "Senza i contatti non posso dirti chi usa FroWay. Se cambi idea, tocca " +
            "di nuovo il bottone o dai il permesso dalle impostazioni del telefono."
        disegna()
    }

    /** Allinea il server con la rubrica del telefono, senza far aspettare nessuno. */
    private fun aggiornaRubrica() {
        if (rubricaInCorso) return
        rubricaInCorso = true
        val app = applicationContext
        Thread {
            val risultato = Rubrica.aggiorna(app, forziere)

            if (!risultato.riuscito) Log.w("FroWay", "rubrica non aggiornata: ${risultato.messaggio}")

            runOnUiThread {
                rubricaInCorso = false
                avvisoRubrica = if (risultato.riuscito) "" else risultato.messaggio

                if (aperta && !isFinishing) disegna()
            }
        }.start()
    }

    /** Guarda al più una volta al minuto, o subito, se c'è una richiesta di debug da mostrare. */
    private fun guardaDebug(ctx: android.content.Context, subito: Boolean = false) {
        val ora = System.currentTimeMillis()
        if (!subito && ora - ultimoDebug < 60_000L) return
        ultimoDebug = ora
        val richiesta = RichiestaDebug.controlla(ctx) ?: return
        runOnUiThread {
            if (aperta && !isFinishing) RichiestaDebug.mostra(
                this,
                forziere,
                richiesta
            )
        }
    }

    /** Ogni 15 secondi guarda se sono arrivati messaggi in sospeso. */
    private fun giro() {
        if (!aperta) return
        if (!puoChattare()) {
            // Senza chat si manda comunque la diagnosi, e si riprova dopo.
            Diagnosi.nota("giro: non posso chattare (chiave pronta $chiavePronta, " +
                "SoWay ${forziere.haSoway()})")
            // Without chat only the diagnostics and the debug check run. The next round is posted
            // straight away; onPause's removeCallbacksAndMessages cancels it.
            val app = applicationContext
            Thread { Diagnosi.invia(app); guardaDebug(app) }.start()
            orologio.postDelayed({ giro() }, OGNI_MS)
            return
        }

        val app = applicationContext
        // Captures the current round number; onPause changes giroCorrente, which makes this
        // round's callback stop without rescheduling.
        val turno = giroCorrente
        Thread {
            // A failed fetch gives -1 after being recorded in Diagnosi, so it never counts as new
            // messages below.
            val ritirati = runCatching { Posta.ritira(app, forziere) }
                .onFailure { Diagnosi.errore("giro: ritiro", it) }
                .getOrDefault(-1)
            Diagnosi.invia(app)
            guardaDebug(app)
            // Si controllano le consegne e si riprovano gli invii: se qualcosa
            // è cambiato si ridisegna l'elenco.
            val accadde = runCatching {
                // map, not any, so controllaConsegna runs on every conversation even after one
                // returns true. riprovaTutti then runs once, and a failure anywhere counts as
                // nothing changed.
                Rubrica.conversazioni(app).map { Posta.controllaConsegna(app, it) }.any { it }
                    .also { Posta.riprovaTutti(app) }
            }.getOrDefault(false)
            // C'è stata un'attività nuova in un campanello?
            val nuovi = runCatching { Campanelli.avvisaNovita(app, forziere) }.getOrDefault(0)
            val nuoviCanali = runCatching { Canali.avvisaNovita(app) }.getOrDefault(0)

            runOnUiThread {
                // Stops the chain when the screen closed, is finishing, or a newer round took over
                // since this one started.
                if (!aperta || isFinishing || turno != giroCorrente) return@runOnUiThread
                // The channels and doorbells are reloaded when there is news, or every round while
                // their page is showing. Their loaders ignore a call while a load is running.
                if (nuoviCanali > 0 || scheda == CANALI) caricaCanali()
                if (nuovi > 0 || scheda == CAMPANELLI) caricaCampanelli()
                // The list is redrawn only when messages arrived or a delivery changed; the reload
                // callbacks redraw their own pages.
                if (ritirati > 0 || accadde) disegna()
                orologio.postDelayed({ giro() }, OGNI_MS)
            }
        }.start()
    }

    /** Pubblica la chiave di questo telefono sul tenant del forziere, in un filo. */
    private fun pubblicaChiave() {
        val app = applicationContext
        Thread {
            val esito = ChiaviDispositivo.pubblicaSulTenant(app, Build.MODEL ?: "telefono") { strumento, argomenti ->
                Spazio.chiama(forziere, strumento, argomenti)
            }
            val z = (esito.getOrNull() as? org.json.JSONObject)?.optBoolean("ok") == true
            if (!z) Log.w("FroWay", "chiave non pubblicata", esito.exceptionOrNull())
            app.getSharedPreferences("froway_stato", MODE_PRIVATE).edit()
                .putBoolean("chiave_pubblicata", z).apply()
            // Pubblicata la chiave, si registrano le notifiche push.
            if (z) Avvisi.registraPush(app, forziere)
        }.start()
    }

    /**
     * setIntent makes the new intent the one onResume reads, for the wallet extra and for the
     * debug action. onResume follows and redraws, and with scheda set to WALLET it also reloads
     * the account and links. Clearing mmSaldi makes the MetaMask balances read again.
     */
    override fun onNewIntent(nuovo: Intent) {
        super.onNewIntent(nuovo)
        setIntent(nuovo)
        // Chi chiede il wallet lo trova aperto.
        if (nuovo.getBooleanExtra(APRI_WALLET, false)) {
            scheda = WALLET
            mmSaldi = null
        }
    }
}
