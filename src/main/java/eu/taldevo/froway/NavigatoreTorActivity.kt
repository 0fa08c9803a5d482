/*
 * Shows one web page inside the app, routed through Tor by pointing the WebView's proxy at the
 * local SOCKS port that Cipolla reports. onCreate checks the address, builds the views and starts
 * a background thread that waits for Cipolla, then devia sets the proxy override and only its
 * completion listener calls apri to create the WebView and load the page. The chiusa flag is set
 * in onDestroy, and every callback that comes back later checks it before touching the views. The
 * aperti counter is shared by all instances; when the last one closes, it wipes cookies and web
 * storage and removes the proxy override.
 */
package eu.taldevo.froway

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

/**
 * Navigatore che apre pagine web passando da Tor: il WebView viene dirottato
 * sul proxy SOCKS di Cipolla tramite ProxyController. JavaScript parte spento
 * e alla chiusura dell'ultimo navigatore non resta niente.
 */
class NavigatoreTorActivity : Activity() {

    /**
     * INDIRIZZO is the intent extra key for the starting address.
     */
    companion object {
        const val INDIRIZZO = "indirizzo"
        /**
         * Counts the instances that got past the address check and built their views, across the
         * whole process. onDestroy decrements it and, when it reaches zero, does the global
         * cleanup.
         */
        private var aperti = 0
    }

    /**
     * Holds the status text and, once apri runs, the WebView stacked underneath it.
     */
    private lateinit var cornice : FrameLayout
    private lateinit var avanza : ProgressBar
    /**
     * Read-only address line, updated on every page start; the copy menu item copies its text.
     */
    private lateinit var riga : TextView
    /**
     * Shows connection progress and error messages; it is hidden while a page is on screen and
     * shown again on a main-frame error.
     */
    private lateinit var stato : TextView
    /**
     * Stays null until the proxy override is applied and apri runs, so every use must tolerate
     * null.
     */
    private var web : WebView? = null
    /**
     * Set first thing in onDestroy; the background thread and the proxy listener check it so that
     * they do not update views or create a WebView after the activity is gone.
     */
    private var chiusa = false
    /**
     * Tracks whether the user turned JavaScript on, so the menu can offer the opposite action.
     */
    private var conScript = false

    private fun colore(id : Int) = ContextCompat.getColor(this, id)

    override fun onCreate(salvato : Bundle?) {
        super.onCreate(salvato)
        // FLAG_SECURE: niente schermate della pagina aperta.
        window.addFlags(8192)

        // A missing extra becomes an empty string, which fails permesso, so the activity closes at
        // once.
        val destinazione = intent.getStringExtra(INDIRIZZO) ?: ""

        // Solo pagine web: http e https.
        if (!permesso(destinazione)) {
            // This path returns before costruisci and aperti++, so cornice stays uninitialized and
            // onDestroy does not decrement the counter.
            avvisa("Qui si aprono solo pagine web.")
            finish()
            return
        }

        // The views must exist before the counter goes up and before any status text is set;
        // onDestroy checks cornice to decide whether to decrement.
        costruisci(destinazione)
        aperti++

        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
            // The activity stays open and only shows this message. It has already been counted in
            // aperti, so closing it still runs the cleanup.
            stato.text = "Su questo telefono il componente che mostra le pagine è troppo vecchio per passare da Tor: aggiorna «Android System WebView» dal Play Store. La pagina non è stata aperta."
            return
        }
        // Si aspetta Cipolla e, finito, si dirotta il componente e si apre
        // la pagina.
        val app                 = applicationContext
        // These locals are captured by the thread, so it does not read mutable fields until it is
        // back on the UI thread.
        val qui                 = this
        val indirizzoDaAprire   = destinazione
        // The wait happens off the main thread so the UI stays responsive while progress updates
        // arrive through runOnUiThread.
        Thread {
            // pronto is the boolean result of the wait. Each percentage the callback receives is
            // written to stato, unless the activity has closed in the meantime.
            val pronto = Cipolla.aspetta(app) { percento ->
                qui.runOnUiThread {
                    if (!qui.chiusa) qui.stato.text =
                        "Mi collego a Tor… $percento%"
                }
            }
            // The port is read only after the wait ends; a value of zero or less counts as
            // failure, the same as pronto being false.
            val porta = Cipolla.portaSocks()
            qui.runOnUiThread {
                // If the user left while Tor was starting, the page is not opened.
                if (qui.chiusa) return@runOnUiThread
                // If the connection fails, no WebView is created, so no request can go out without
                // the proxy.
                if (!pronto || porta <= 0) {
                    qui.stato.text =
                        "Non riesco a collegarmi a Tor. La pagina non è stata aperta."
                    return@runOnUiThread
                }
                // Runs on the UI thread; nothing is loaded until devia's listener fires.
                qui.devia(porta, indirizzoDaAprire)
            }
        }.start()
    }

    // ================= Aprire: solo pagine web =================

    private fun permesso(indirizzo : String)
        = indirizzo.startsWith("http://", true)
          || indirizzo.startsWith("https://", true)

    /** Fa passare il componente dal proxy di Cipolla, poi apre la pagina. */
    private fun devia(porta : Int, indirizzo : String) {
        val regola = ProxyConfig.Builder()
            .addProxyRule("socks://127.0.0.1:$porta")
            .build()
        try {
            val qui = this
            // The executor runs the listener directly on whatever thread delivers it, so the
            // listener hops to the UI thread itself. The page is opened only after the library
            // reports that the override is in place.
            ProxyController.getInstance().setProxyOverride(
                regola, { r -> r.run() }, {
                    // Checking chiusa again prevents a WebView from being created for an activity
                    // that was destroyed while the override was being applied.
                    qui.runOnUiThread {
                        if (qui.chiusa) return@runOnUiThread
                        try {
                            qui.apri(indirizzo)
                        } catch (errore : Throwable) {
                            // Senza il componente WebView non si apre niente.
                            qui.stato.text =
                                "Su questo telefono non c'è il componente che mostra le pagine."
                        }
                    }
                }
            )
        } catch (@Suppress("TooGenericExceptionCaught") errore : Throwable) {
            // If setting the override throws, apri is never called, so no page loads without Tor.
            stato.text =
                "Non riesco a far passare la pagina da Tor. Non è stata aperta."
        }
    }

    // ================= Disegno =================

    private fun costruisci(partenza : String) {
        // The layout is a vertical column made of a top bar, a thin progress bar, and a body frame
        // that takes all the remaining height.
        val radice = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(colore(R.color.froway_sfondo))
            fitsSystemWindows = true
        }

        // Barretta: indietro, l'indirizzo (sola lettura), il menu.
        val t = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setBackgroundColor(colore(R.color.froway_card))
            setPadding(Stile.dp(this@NavigatoreTorActivity, 6),
                Stile.dp(this@NavigatoreTorActivity, 8),
                Stile.dp(this@NavigatoreTorActivity, 6),
                Stile.dp(this@NavigatoreTorActivity, 8))
        }
        // The back icon closes the activity outright instead of navigating back through the page
        // history.
        t.addView(Aspetto.icona(
            this, R.drawable.ic_indietro, R.color.froway_testo) { finish() },
            LinearLayout.LayoutParams(Stile.dp(this, 44), Stile.dp(this, 44)))

        val colonna = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Stile.dp(this@NavigatoreTorActivity, 8), 0, 0, 0)
        }
        colonna.addView(TextView(this).apply {
            text = "Via Tor"; textSize = 13f
            setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
            setTextColor(colore(R.color.froway_oro))
        })
        // Middle ellipsis keeps both the scheme and host and the end of a long address visible on
        // a single line.
        riga = TextView(this).apply {
            text = partenza; textSize = 13f; maxLines = 1
            ellipsize = TextUtils.TruncateAt.MIDDLE
            setTextColor(colore(R.color.froway_testo))
        }
        colonna.addView(riga)
        t.addView(colonna, LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

        // The menu needs the icon itself as its anchor, so the real click handler is set in apply
        // after the view exists.
        val menuVoce : ImageView = (Aspetto.icona(
            this, R.drawable.ic_menu, R.color.froway_testo) { })
            .apply { setOnClickListener { apriMenu(this) } }
        t.addView(menuVoce,
            LinearLayout.LayoutParams(Stile.dp(this, 44), Stile.dp(this, 44)))
        radice.addView(t, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))

        // Barra di avanzamento, sottile.
        avanza = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            // The maximum of 100 matches the 0 to 100 range that onProgressChanged delivers.
            max = 100
            visibility = View.INVISIBLE
        }
        radice.addView(avanza, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, Stile.dp(this, 3)))

        // Corpo: intanto il messaggio di collegamento, poi il WebView.
        cornice = FrameLayout(this)
        stato = Stile.nota(this, "Mi collego a Tor…").apply {
            gravity = android.view.Gravity.CENTER
            setPadding(Stile.dp(this@NavigatoreTorActivity, 28),
                Stile.dp(this@NavigatoreTorActivity, 40),
                Stile.dp(this@NavigatoreTorActivity, 28),
                Stile.dp(this@NavigatoreTorActivity, 40))
        }
        // -1 is MATCH_PARENT, so the message fills the frame and stays centred.
        cornice.addView(stato, FrameLayout.LayoutParams(-1, -1))
        // A height of 0 with weight 1 makes the body take whatever space the bar and the progress
        // strip leave.
        radice.addView(cornice, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(radice)
    }

    // ================= Il WebView =================

    private fun apri(partenza : String) {
        // Runs only on the UI thread, after the proxy override is active.
        val vista = WebView(this)
        web = vista

        vista.settings.apply {
            // Senza script di partenza: il menu li accende solo per i siti
            // di fiducia.
            javaScriptEnabled          = false
            // DOM storage is switched together with JavaScript in script, so it starts off as
            // well.
            domStorageEnabled          = false
            cacheMode                  = WebSettings.LOAD_NO_CACHE
            allowFileAccess            = false
            allowContentAccess         = false
            setGeolocationEnabled(false)
            setSaveFormData(false)
            mediaPlaybackRequiresUserGesture = true
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
            mixedContentMode           = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            safeBrowsingEnabled        = false
            builtInZoomControls        = true
            displayZoomControls        = false
            // User agent generico di Chrome per Android, con la versione
            // principale del componente (124 se non si trova).
            val versione = Regex("Chrome/(\\d+)")
                .find(userAgentString ?: "")?.groupValues?.get(1) ?: "124"
            userAgentString            = "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/" +
                versione + ".0.0.0 Mobile Safari/537.36"
        }
        // An empty allow list means no origin gets the X-Requested-With header. If the call
        // throws, the page still opens without this setting.
        if (WebViewFeature.isFeatureSupported(
                WebViewFeature.REQUESTED_WITH_HEADER_ALLOW_LIST)) {
            try {
                WebSettingsCompat.setRequestedWithHeaderOriginAllowList(
                    vista.settings, emptySet())
            } catch (@Suppress("TooGenericExceptionCaught") errore : Throwable) {
                // niente
            }
        }

        // The CookieManager is shared by the whole app: first-party cookies are accepted so sites
        // work, third-party ones are refused, and all of them are removed when the last instance
        // closes.
        val biscotti = CookieManager.getInstance()
        biscotti.setAcceptCookie(true)
        biscotti.setAcceptThirdPartyCookies(vista, false)

        val qui = this
        // Every download is refused; the user only sees a toast.
        vista.setDownloadListener { _, _, _, _, _ ->
            avvisa("Da qui non si scarica niente sul telefono.")
        }

        vista.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                v : WebView, richiesta : WebResourceRequest) : Boolean {
                // Only navigations the WebView passes here are checked; returning true cancels the
                // navigation.
                val indirizzo = richiesta.url.toString()
                // Any scheme other than http or https, such as intent or mailto, is blocked so
                // that no other app is launched.
                if (!permesso(indirizzo)) {
                    qui.avvisa("Questo link apre un'altra app: da qui non si esce.")
                    return true
                }
                // Solo https, tranne i siti .onion: e' gia' cifrato da Tor.
                if (indirizzo.startsWith("http://", true)
                    && richiesta.url.host
                        ?.endsWith(".onion", true) != true) {
                    if (richiesta.isForMainFrame) {
                        v.loadUrl("https://" + indirizzo.substring(
                            "http://".length))
                    }
                    return true
                }
                return false
            }

            override fun onPageStarted(
                v : WebView, url : String?, icona : Bitmap?) {
                // Each page start updates the address line, including the https reload that
                // follows a rewrite.
                qui.riga.text = url ?: ""
                qui.stato.visibility = View.GONE
                v.visibility = View.VISIBLE
            }

            override fun onReceivedError(v : WebView,
                richiesta : WebResourceRequest, errore : WebResourceError) {
                // Failed subresources are ignored; only a main-frame failure replaces the page
                // with a message.
                if (!richiesta.isForMainFrame) return
                v.visibility = View.GONE
                qui.stato.visibility = View.VISIBLE
                // Connection, lookup, timeout and proxy-auth codes are treated as Tor or site
                // unreachability. Any other code is told apart by the text of its description.
                qui.stato.text = when (errore.errorCode) {
                    WebViewClient.ERROR_HOST_LOOKUP,
                    WebViewClient.ERROR_CONNECT,
                    WebViewClient.ERROR_TIMEOUT,
                    WebViewClient.ERROR_PROXY_AUTHENTICATION ->
                        "La pagina non risponde attraverso Tor. Può essere spenta, o il giro è lento: riprova dal menu."
                    else -> {
                        // A description that mentions CLEARTEXT, in any case, gets the explanation
                        // about unencrypted pages; otherwise the raw description is shown.
                        if (errore.description?.contains("CLEARTEXT", true) == true)
                            "Questa pagina non è cifrata (http). Fuori dagli indirizzi .onion non la apro: la leggerebbe chiunque sta fra Tor e il sito."
                        else
                            "La pagina non si apre (${errore.description})."
                    }
                }
            }

            // Returning true tells the WebView the crash was handled; the activity closes instead
            // of reusing the dead view, and onDestroy does the cleanup.
            override fun onRenderProcessGone(v : WebView,
                dettaglio : RenderProcessGoneDetail) : Boolean {
                qui.finish()
                return true
            }
        }
        vista.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(v : WebView, quanto : Int) {
                qui.avanza.progress = quanto
                // At 1 to 99 percent the bar is visible; at 0 or 100 it is hidden, so a finished
                // page shows no bar.
                qui.avanza.visibility =
                    if (quanto in 1..99) View.VISIBLE else View.INVISIBLE
            }

            // Microfono, videocamera e simili: sempre negati.
            override fun onPermissionRequest(richiesta : PermissionRequest) {
                richiesta.deny()
            }

            override fun onGeolocationPermissionsShowPrompt(origine : String?,
                risposta : GeolocationPermissions.Callback) {
                // Both flags are false, so location is denied for this origin and the denial is
                // not remembered.
                risposta.invoke(origine, false, false)
            }
        }
        // The WebView stays hidden until onPageStarted, so the status message remains visible
        // while Tor is slow.
        vista.visibility = View.INVISIBLE
        // Index 0 places the WebView under stato in the frame, so the message covers it when both
        // are visible.
        cornice.addView(vista, 0, FrameLayout.LayoutParams(-1, -1))
        stato.text = "Apro la pagina via Tor: ci vuole un po'…"
        vista.loadUrl(partenza)
    }

    /**
     * Builds a fresh menu on every tap, so the JavaScript item always reflects conScript.
     */
    private fun apriMenu(ancora : View) {
        val m = PopupMenu(this, ancora)
        Lingua.voce(m.menu, "Ricarica")
        Lingua.voce(m.menu, if (conScript) "Spegni JavaScript" else "Accendi JavaScript")
        Lingua.voce(m.menu, "Copia l'indirizzo")
        Lingua.voce(m.menu, "Cosa protegge")
        val qui = this
        // The when compares the same label strings that were given to Lingua.voce. The Accendi
        // label matches none of the named branches and falls to else.
        m.setOnMenuItemClickListener { voce ->
            when (Lingua.originale(voce)) {
                "Ricarica" -> { qui.web?.reload(); true }
                "Copia l'indirizzo" -> {
                    val appunti = getSystemService(
                        Context.CLIPBOARD_SERVICE) as ClipboardManager
                    appunti.setPrimaryClip(ClipData.newPlainText(
                        "indirizzo", qui.riga.text))
                    qui.avvisa("Indirizzo copiato.")
                    true
                }
                "Spegni JavaScript" -> {
                    // Turning JavaScript off needs no confirmation; only turning it on goes
                    // through a dialog.
                    qui.script(false); true
                }
                "Cosa protegge" -> {
                    Dialogo(this)
                        .setTitle("Cosa protegge")
                        .setMessage(
                            "La pagina passa da Tor: il sito non vede l'indirizzo "
                                + "del tuo telefono, e chi ti dà la rete non vede che "
                                + "sito apri. Alla chiusura non resta niente: né "
                                + "cronologia né dati del sito.\n\n"
                                + "Non è Tor Browser. Con JavaScript acceso un sito "
                                + "può riconoscere che è lo stesso telefono di un'altra "
                                + "visita, e in certi casi scoprire qualcosa della tua "
                                + "rete. Non scrivere in una pagina chi sei, e non "
                                + "entrare con un tuo account. Se rischi davvero, usa "
                                + "Tor Browser.")
                        .setPositiveButton("Ho capito", null)
                        .show()
                    true
                }
                else -> {
                    // «Accendi JavaScript»: prima si chiede conferma.
                    Dialogo(this)
                        .setTitle("Accendere JavaScript?")
                        .setMessage(
                            "Molte pagine senza non funzionano. Ma con JavaScript "
                                + "una pagina può riconoscere il tuo telefono fra una "
                                + "visita e l'altra, e in certi casi scoprire qualcosa "
                                + "della tua rete. Accendilo solo per i siti di cui ti "
                                + "fidi; si rispegne quando chiudi.")
                        .setNegativeButton("Annulla", null)
                        .setPositiveButton("Accendi") { _, _ -> qui.script(true) }
                        .show()
                    // Returning true marks the click as handled; script(true) runs only if the
                    // dialog's positive button is pressed.
                    true
                }
            }
        }
        m.show()
    }

    /**
     * JavaScript and DOM storage are always switched together, and the reload makes the new
     * settings apply to the page already on screen. Before apri runs, web is null and only the
     * flag changes.
     */
    private fun script(acceso : Boolean) {
        conScript = acceso
        web?.settings?.apply {
            javaScriptEnabled = acceso
            domStorageEnabled = acceso
        }
        web?.reload()
    }

    /**
     * All user messages go through this helper as long toasts.
     */
    private fun avvisa(t : String) = Lingua.toast(this, t, Toast.LENGTH_LONG).show()

    // ================= Chiudere: niente deve restare =================

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Back first walks the WebView history; only when there is no history left does it close
        // the activity.
        val vista = web
        if (vista != null && vista.canGoBack()) vista.goBack()
        else super.onBackPressed()
    }

    override fun onDestroy() {
        // Set before anything else, so callbacks that are still pending see the activity as
        // closed.
        chiusa = true
        // Loading is stopped and the view is detached from the frame before destroy, and history,
        // form data and cache are cleared first. Any error is swallowed so the shared cleanup
        // below still runs.
        web?.let {
            try {
                it.stopLoading()
                cornice.removeView(it)
                it.clearHistory()
                it.clearFormData()
                it.clearCache(true)
                it.destroy()
            } catch (@Suppress("TooGenericExceptionCaught") errore : Throwable) { /* chiusura */ }
        }
        // Clearing the reference keeps reload and script from touching a destroyed WebView.
        web = null
        // Only instances that built their views were counted, so only they decrement. maxOf keeps
        // the counter from going below zero.
        if (::cornice.isInitialized) {
            // Alla chiusura dell'ultimo navigatore il componente torna
            // com'era, e con lui biscotti e magazzino.
            aperti = maxOf(0, aperti - 1)
            // Cookies, web storage and the proxy override are shared by every WebView in the
            // process, so they are reset only when no other instance is still open.
            if (aperti == 0) {
                try {
                    CookieManager.getInstance().removeAllCookies(null)
                    CookieManager.getInstance().flush()
                    WebStorage.getInstance().deleteAllData()
                    if (WebViewFeature.isFeatureSupported(
                            WebViewFeature.PROXY_OVERRIDE))
                        // The override is cleared only when the feature exists, matching the check
                        // in onCreate; the listener is a no-op.
                        ProxyController.getInstance().clearProxyOverride(
                            { r -> r.run() }, { })
                } catch (@Suppress("TooGenericExceptionCaught") errore : Throwable) {
                    // chiusura
                }
            }
        }
        super.onDestroy()
    }
}
