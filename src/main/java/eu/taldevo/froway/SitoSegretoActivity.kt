package eu.taldevo.froway

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import android.app.Activity
import java.io.ByteArrayInputStream

// Pannello del sito: il sito acceso sul telefono si apre qui dentro, in una WebView che non esce da 127.0.0.1.
// Con un sito di stanza si sceglie una pagina da mettere nella stanza; con il sito web lo si mette online o lo si spegne.
class SitoSegretoActivity : Activity() {

    /**
     * Room id from the "stanza" extra, empty when the extra is missing; nomeStanza is filled only
     * in room mode and passed to SitoSegreto.usa.
     */
    private var stanza = ""
    private var nomeStanza = ""

    // Id del sito acceso.
    private var sito = ""
    /**
     * Kept so that onActivityResult can offer each result to the profile screen first; every tap
     * on "Profilo" replaces it.
     */
    private var profilo: ProfiloSito? = null

    // Vero se si guarda il sito web, invece del sito di una stanza.
    private var sitoWeb = false

    // Il bottone "Metti online": c'è soltanto con il sito web.
    private var interruttore: TextView? = null

    /**
     * Zero means no server is ready. It is set only when the latest start succeeds and reset to
     * zero when switching sites, and both scegliPagina and the WebViewClient origin check read it.
     */
    private var porta = 0

    // Cresce a ogni accensione: conta soltanto il thread dell'ultima.
    private var giro = 0

    private lateinit var titolo: TextView
    private lateinit var cornice: FrameLayout
    private lateinit var stato: TextView
    private var web: WebView? = null
    /**
     * Pending file-chooser callback from the WebView; the code answers each one, with null when it
     * is cancelled, replaced or the activity is destroyed.
     */
    private var scelta: ValueCallback<Array<Uri>>? = null

    private fun colore(id: Int) = ContextCompat.getColor(this, id)

    override fun onCreate(salvato: Bundle?) {
        super.onCreate(salvato)

        // Niente schermate né anteprime fra le app recenti.
        val finestra = window
        finestra.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        // With no extra the page is in room mode.
        sitoWeb = intent.getBooleanExtra(WEB, false)
        stanza = intent.getStringExtra("stanza").orEmpty()

        if (!sitoWeb) {
            // A room is accepted only if its session exists, it is `mia` and its `apertura` is not
            // blank; otherwise the activity finishes before any view is built, and the return
            // stops onCreate there.
            val stanzaOk = Stanze.sessione(stanza)?.stanza?.takeIf { it.mia && it.apertura.isNotBlank() }
            if (stanzaOk == null) {
                finish()
                return
            }
            nomeStanza = stanzaOk.nome
        } else if (SitoSegreto.indirizzoWeb(this).isBlank()) {
            finish()
            return
        }

        val radice = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(colore(R.color.froway_sfondo))
            fitsSystemWindows = true
        }

        radice.addView(
            LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setBackgroundColor(colore(R.color.froway_card))
                setPadding(Stile.dp(this@SitoSegretoActivity, 6), Stile.dp(this@SitoSegretoActivity, 8), Stile.dp(this@SitoSegretoActivity, 12), Stile.dp(this@SitoSegretoActivity, 8))
                addView(Aspetto.icona(this@SitoSegretoActivity, R.drawable.ic_indietro, R.color.froway_testo) { finish() }, LinearLayout.LayoutParams(Stile.dp(this@SitoSegretoActivity, 44), Stile.dp(this@SitoSegretoActivity, 44)))
                // titolo is lateinit and accendi writes to it, so it must be assigned here before
                // the accendi call near the end of onCreate.
                titolo = TextView(this@SitoSegretoActivity).apply {
                    text = "Sito della stanza"
                    textSize = 18f
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
                    setTextColor(colore(R.color.froway_testo))
                    setPadding(Stile.dp(this@SitoSegretoActivity, 8), 0, 0, 0)
                    // Col sito web il titolo apre il browser, altrimenti fa cambiare sito.
                    setOnClickListener { if (sitoWeb) apriNelBrowser() else scegliSito() }
                }
                addView(titolo, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

                addView(TextView(this@SitoSegretoActivity).apply {
                    text = "Profilo"
                    textSize = 15f
                    setTextColor(colore(R.color.froway_testo))
                    setPadding(Stile.dp(this@SitoSegretoActivity, 10), Stile.dp(this@SitoSegretoActivity, 10), Stile.dp(this@SitoSegretoActivity, 6), Stile.dp(this@SitoSegretoActivity, 10))
                    setOnClickListener {
                        // Does nothing until a site is running; after a profile change, the
                        // callback reloads whatever WebView is showing.
                        if (sito.isNotEmpty()) profilo = ProfiloSito(this@SitoSegretoActivity, sito) { web?.reload() }.also { it.apri() }
                    }
                })
                addView(TextView(this@SitoSegretoActivity).apply {
                    text = "Metti nella stanza"
                    textSize = 15f
                    setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
                    setTextColor(colore(R.color.froway_oro))
                    setPadding(Stile.dp(this@SitoSegretoActivity, 12), Stile.dp(this@SitoSegretoActivity, 10), Stile.dp(this@SitoSegretoActivity, 6), Stile.dp(this@SitoSegretoActivity, 10))
                    // The same button has two roles: in web mode its label is replaced by
                    // segnaOnline and it works as the online switch, while in room mode it keeps
                    // its label and opens scegliPagina.
                    if (sitoWeb) {
                        interruttore = this
                        segnaOnline()
                        setOnClickListener { cambiaOnline() }
                    } else setOnClickListener { scegliPagina() }
                })
            },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT),
        )

        cornice = FrameLayout(this)
        // The placeholder fills the frame until apri hides it, and it also shows start-up errors.
        stato = Stile.nota(this, "Accendo il sito della stanza…").apply {
            gravity = Gravity.CENTER
            setPadding(Stile.dp(this@SitoSegretoActivity, 28), Stile.dp(this@SitoSegretoActivity, 40), Stile.dp(this@SitoSegretoActivity, 28), Stile.dp(this@SitoSegretoActivity, 40))
        }
        cornice.addView(stato, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        radice.addView(cornice, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        setContentView(radice)

        // Without the site component the panel stays on this message and never starts a server.
        if (!SitoSegreto.disponibile(this)) {
            stato.text = "Su questo telefono il sito della stanza non c'è: serve un telefono a 64 bit."
            return
        }

        // Web mode always uses the id "web"; room mode reuses the site saved for the room, or asks
        // with scegliSito when there is none.
        if (sitoWeb) accendi("web")
        else SitoSegreto.sitoDi(this, stanza)?.let(::accendi) ?: scegliSito()
    }

    // Mostra sul bottone se il sito web è online.
    private fun segnaOnline() {
        // Reads the current state each time, so it is called again after every switch.
        interruttore?.text = if (SitoOnline.acceso(this)) "● Online" else "Metti online"
    }

    // Spegnere chiede conferma; accendere no, e mostra l'indirizzo.
    private fun cambiaOnline() {
        if (SitoOnline.acceso(this)) Dialogo(this)
            .setMessage("Spegnere il sito? Chi lo apre vedrà l'ultima copia delle pagine, finché non lo rimetti online.")
            .setNegativeButton("Annulla", null)
            .setPositiveButton("Spegni") { _, _ -> SitoOnline.spegni(this); segnaOnline() }
            .show()
        else {
            SitoOnline.accendi(this)
            segnaOnline()
            Lingua.toast(this, "Online: " + SitoSegreto.indirizzoWeb(this), Toast.LENGTH_LONG).show()
        }
    }

    // Apre l'indirizzo del sito web nel browser.
    private fun apriNelBrowser() = runCatching {
        // runCatching keeps the activity running when no app can open the address; the result is
        // ignored.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(SitoSegreto.indirizzoWeb(this))))
    }

    private fun scegliSito() {
        // The room's own site id, derived from the room id.
        val propria = SitoSegreto.pulito(stanza)
        // Builds id-and-label pairs, leaving out the site already running and avoiding a second
        // entry for the room's own site. Example: nothing running and two other sites gives three
        // choices (own site first).
        val scelte = buildList {
            if (sito != propria) add(propria to "Un sito solo per questa stanza")
            addAll(SitoSegreto.siti(this@SitoSegretoActivity).filter { it.id != sito && it.id != propria }
                .map { it.id to "Il sito di «${it.nome}»" })
        }
        // On the first open with no other sites, e.g. sito empty and siti() empty so scelte is
        // just the own site, that site starts without a dialog.
        if (sito.isEmpty() && scelte.size == 1) return accendi(propria)
        // Empty only when the own site is already running and there are no other sites.
        if (scelte.isEmpty()) {
            Lingua.toast(this, "Non hai altri siti da usare.", Toast.LENGTH_SHORT).show()
            return
        }

        // Choosing an item calls accendi, which sets sito before returning. If the dialog closes
        // while sito is still empty (cancel on first open), the activity finishes because there is
        // nothing to show.
        Dialogo(this)
            .setTitle("Quale sito usa questa stanza?")
            .setItems(scelte.map(Pair<String, String>::second).toTypedArray()) { _, i -> accendi(scelte[i].first) }
            .setNegativeButton("Annulla", null)
            .setOnDismissListener { if (sito.isEmpty()) finish() }
            .show()
    }

    // Ferma il sito di prima, se cambia, e accende quello scelto.
    private fun accendi(scelto: String) {
        // Stops the old server and drops its view only when switching to a different id.
        if (sito.isNotEmpty() && sito != scelto) {
            SitoSegreto.ferma(sito)
            // Via la pagina del sito di prima: con la porta a 0 "Metti nella stanza" non fa nulla finché il nuovo non è acceso.
            val vecchio = web
            // runCatching lets a failed teardown of the old view still go on to the switch.
            if (vecchio != null) runCatching { cornice.removeView(vecchio); vecchio.destroy() }
            web = null
            porta = 0
            stato.visibility = android.view.View.VISIBLE
            stato.text = "Accendo il sito…"
        }
        // Only room mode records which site the room uses.
        if (!sitoWeb) SitoSegreto.usa(this, stanza, scelto, nomeStanza)
        sito = scelto
        // Col sito web il titolo mostra l'indirizzo pubblico.
        titolo.text = if (sitoWeb) SitoSegreto.indirizzoWeb(this).removePrefix("https://").trimEnd('/')
        else "Sito: ${SitoSegreto.nome(this, sito)} ▾"

        // Each start takes a new number; a later accendi raises `giro`, so this thread's result is
        // then ignored.
        val giroMio = ++giro
        Thread {
            // avvia (which returns the port) and entra (which returns the login cookie) both run
            // off the UI thread, and a failure in either goes to onFailure.
            val pronto = runCatching {
                val p = SitoSegreto.avvia(this, scelto)
                p to SitoSegreto.entra(this, scelto, p)
            }
            runOnUiThread {
                // Skips results when the activity is closing or a newer start has begun, so stale
                // ports and destroyed views are never touched.
                if (isFinishing || giroMio != giro) return@runOnUiThread
                pronto.onSuccess { (p, cookie) ->
                    porta = p
                    apri(cookie)
                }
                pronto.onFailure { e ->
                    SitoSegreto.log("non si apre", e)
                    // Shows the exception message, or a generic one when it is null.
                    stato.text = e.message ?: "Il sito non si apre."
                }
            }
        }.start()
    }

    @android.annotation.SuppressLint("SetJavaScriptEnabled")
    private fun apri(cookie: String) {
        // The cookie origin and the WebView start address share this base, so the cookies apply to
        // every panel request.
        val home = "http://127.0.0.1:$porta"
        val biscotti = CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setCookie(home, cookie)
        }
        // La lingua dell'app è anche quella del pannello; il biscotto si riscrive soltanto quando cambia.
        val lingua = Lingua.attiva(this)
        val memoria = getSharedPreferences("froway_lingua", 0)
        // The key includes the port, so a new port writes the cookie again even if the language is
        // unchanged. The Max-Age of 31536000 seconds is 365 days.
        if (memoria.getString("pannello|$porta", null) != lingua) {
            biscotti.setCookie(home, "ps_lang=$lingua; Path=/admin; Max-Age=31536000; SameSite=Lax")
            memoria.edit().putString("pannello|$porta", lingua).apply()
        }
        // Flushed so that the cookies are stored before the first request.
        biscotti.flush()

        // Creating a WebView can throw when the component is missing; apri then returns with the
        // message in stato, and web stays null.
        web = runCatching { WebView(this) }.getOrElse {
            stato.text = "Su questo telefono non c'è il componente che mostra le pagine."
            return
        }.apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.setSupportMultipleWindows(false)

            webViewClient = object : WebViewClient() {
                // Matches scheme, host and port exactly. It reads porta at call time, so after a
                // site switch the old port no longer matches.
                private fun nostro(u: Uri) = u.scheme == "http" && u.host == "127.0.0.1" && u.port == porta

                override fun shouldOverrideUrlLoading(vista: WebView, richiesta: WebResourceRequest): Boolean {
                    // Returning false loads the page in place; any other address is cancelled with
                    // a toast.
                    if (nostro(richiesta.url)) return false
                    Lingua.toast(this@SitoSegretoActivity, "Dal pannello della stanza non si esce.", Toast.LENGTH_SHORT).show()
                    return true
                }

                override fun shouldInterceptRequest(vista: WebView, richiesta: WebResourceRequest): WebResourceResponse? {
                    // Null lets local, data: and blob: resources load as usual; everything else
                    // gets an empty 403, so nothing outside the local server reaches the page.
                    if (nostro(richiesta.url) || richiesta.url.scheme == "data" || richiesta.url.scheme == "blob") return null
                    return WebResourceResponse("text/plain", "utf-8", 403, "Bloccato", emptyMap(), ByteArrayInputStream(ByteArray(0)))
                }
            }

            webChromeClient = object : WebChromeClient() {
                override fun onShowFileChooser(vista: WebView, richiesta: ValueCallback<Array<Uri>>, parametri: FileChooserParams): Boolean {
                    // Any earlier pending callback is answered with null before the new one is
                    // stored.
                    scelta?.onReceiveValue(null)
                    scelta = richiesta
                    // When no app can handle the chooser intent, the callback is answered at once
                    // with null; returning true tells the WebView the chooser is handled here.
                    if (runCatching { startActivityForResult(parametri.createIntent(), SCEGLI) }.isFailure) {
                        scelta = null
                        richiesta.onReceiveValue(null)
                    }
                    return true
                }
            }
        }
        stato.visibility = android.view.View.GONE
        cornice.addView(web, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Opens /admin, the path the language cookie is scoped to.
        web!!.loadUrl("$home/admin")
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(codice: Int, esito: Int, dati: Intent?) {
        // The profile screen gets first claim on each result; true means it used it.
        if (profilo?.risultato(codice, esito, dati) == true) return
        if (codice == SCEGLI) {
            // parseResult gives the chosen Uris, or null on cancel, and the callback is then
            // cleared so it is not answered twice.
            scelta?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(esito, dati))
            scelta = null
            return
        }
        super.onActivityResult(codice, esito, dati)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val vista = web
        // Back moves through the WebView history before leaving the activity.
        if (vista != null && vista.canGoBack()) vista.goBack()
        else super.onBackPressed()
    }

    // Sceglie una pagina del sito aperto da mettere nella stanza; la home ha la casetta.
    private fun scegliPagina() {
        // Does nothing until a server is ready.
        if (porta == 0) return
        val pagine = SitoSegreto.pagine(this, sito)
        if (pagine.isEmpty()) {
            Lingua.toast(this, "Il sito non ha ancora pagine: scrivi un articolo e pubblicalo.", Toast.LENGTH_LONG).show()
            return
        }

        Dialogo(this)
            .setTitle("Quale pagina vedono nella stanza?")
            .setItems(pagine.map { (if (it.percorso == "/") "🏠 " else "") + it.titolo }.toTypedArray()) { _, i -> metti(pagine[i]) }
            .setNegativeButton("Annulla", null)
            .show()
    }

    // Mette la pagina nella stanza; se è troppo pesante riprova senza le foto.
    private fun metti(p: SitoSegreto.PaginaDelSito) {
        // Looks up the session again and returns silently if it is gone.
        val sessione = Stanze.sessione(stanza) ?: return
        Lingua.toast(this, "Metto «${p.titolo}» nella stanza…", Toast.LENGTH_SHORT).show()

        Thread {
            // cambiaFoglio returns null on success or an error text. An error containing "pesante"
            // triggers one retry with impacchetta's last argument set to false; any other error
            // text is passed on unchanged.
            val errore = runCatching {
                val completa = SitoSegreto.impacchetta(this, sito, p.percorso)
                sessione.cambiaFoglio(SitoSegreto.foglio(p.titolo, p.percorso, completa))?.let { errore ->
                    if ("pesante" in errore) {
                        val senzaFoto = SitoSegreto.impacchetta(this, sito, p.percorso, false)
                        val ancora = sessione.cambiaFoglio(SitoSegreto.foglio(p.titolo, p.percorso, senzaFoto))
                        // The second attempt ends either with a message that the page is too long
                        // or with a success message that notes the photos were left out.
                        if (ancora != null) "La pagina è troppo lunga anche senza foto: accorciala."
                        else "Messa nella stanza, ma senza le foto: erano troppo pesanti."
                    } else errore
                }
            }.getOrElse { e -> SitoSegreto.log("non impacchettata", e); "Non riuscito: ${e.message}" }

            runOnUiThread {
                // Null error means the first attempt worked.
                Lingua.toast(this, errore ?: "Fatto: nella stanza ora c'è «${p.titolo}».", Toast.LENGTH_LONG).show()
            }
        }.start()
    }

    override fun onDestroy() {
        val vista = web
        // Clearing the cache and destroying the view are wrapped in runCatching so that onDestroy
        // always continues to the server cleanup.
        if (vista != null) runCatching {
            cornice.removeView(vista)
            // Del sito non resta nulla nella cache.
            vista.clearCache(true)
            vista.destroy()
        }
        web = null
        // Releases a chooser left open.
        scelta?.onReceiveValue(null)
        // Uscendo si ferma il server del sito, salvo il sito web lasciato online.
        if (isFinishing && sitoWeb) {
            // In un altro thread, per non bloccare l'interfaccia.
            Thread { runCatching { Deposito.sito("svuota") } }.start()
            // In web mode the server keeps running while SitoOnline reports it online; in room
            // mode the branch below stops any site that was started. Neither branch runs when
            // isFinishing is false, as on a configuration change.
            if (!SitoOnline.acceso(this)) SitoSegreto.ferma(sito)
        }
        else if (isFinishing && sito.isNotEmpty()) SitoSegreto.ferma(sito)
        super.onDestroy()
    }

    companion object {
        /**
         * Intent extra key read in onCreate; true opens the web site instead of a room's site.
         */
        const val WEB = "sito_web"
        /**
         * Request code used by onShowFileChooser and checked in onActivityResult after the profile
         * screen declines the result.
         */
        private const val SCEGLI = 73
    }
}
