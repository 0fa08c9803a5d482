/*
 * Shows a web page inside the app in a WebView. The page is either an https link from a chat or a
 * personal-space path under /mio or /my, and other links go to an outside app through fuori.
 * onCreate checks the intent extras, builds a top bar and the WebView, and in landscape puts a
 * ChatAccanto pane beside the page when a chat can be found. The WebViewClient decides for each
 * navigation whether the URL stays in the WebView; in space mode it compares the host with casa,
 * which is set only once the start address is known. A /my path loads straight from the SITO
 * extra, while /mio fetches its address on a background thread and loads it back on the UI thread.
 */
package eu.taldevo.froway

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import eu.taldevo.accesso.Forziere

import org.json.JSONObject

/**
 * Apre dentro l'app i link `https` toccati in una chat e le pagine del
 * proprio spazio SoWay (`/mio`, `/my`). In orizzontale, quando c'è una chat
 * da mostrare, la pagina si apre accanto alla chat invece di coprirla.
 *
 * Solo `https`, niente file://; la richiesta dell'indirizzo di `/mio` passa
 * dal Forziere in un thread a parte.
 */
class PaginaGruppoActivity : Activity() {

	/**
	 * Shared by the browser button, the back key and onDestroy; it is null until the WebView is
	 * created and again after it is destroyed.
	 */
	private var web: WebView? = null
	/**
	 * Host of the start address in space mode, compared case-insensitively with each navigation's
	 * host; while it is still empty, no https link counts as internal.
	 */
	private var casa = ""

	/** Chat accanto, quando la pagina è aperta in affiancamento (o null). */
	private var accanto: ChatAccanto? = null

	@SuppressLint("SetJavaScriptEnabled")
	override fun onCreate(salvato: Bundle?) {
		super.onCreate(salvato)
		// A missing extra becomes empty, which fails the https check below, so the activity closes
		// unless a valid space path was given.
		val indirizzo = intent.getStringExtra(INDIRIZZO) ?: ""
		// Percorso dello spazio SoWay (/mio o /my): accettato solo se rispetta
		// il formato, altrimenti null.
		val spazio = intent.getStringExtra(SPAZIO)
			?.takeIf { it.matches(Regex("^/(mio|my)(/[A-Za-z0-9_-]{1,40}){0,3}$")) }
		// Senza spazio si apre solo https; altrimenti si chiude.
		if (spazio == null && !indirizzo.startsWith("https://", ignoreCase = true)) { finish(); return }

		// Vertical root: the top bar first, then an area with weight 1 that takes the rest of the
		// height for the page or for the chat-and-page row.
		val contenuto = LinearLayout(this).apply {
			orientation = LinearLayout.VERTICAL
			setBackgroundColor(ContextCompat.getColor(this@PaginaGruppoActivity, R.color.froway_sfondo))
			fitsSystemWindows = true
		}
		// Barra superiore: freccia indietro, titolo e, fuori dallo spazio,
		// il bottone per il browser.
		contenuto.addView(
			LinearLayout(this).apply {
				orientation = LinearLayout.HORIZONTAL
				gravity = Gravity.CENTER_VERTICAL
				setBackgroundColor(ContextCompat.getColor(this@PaginaGruppoActivity, R.color.froway_card))
				setPadding(Stile.dp(this@PaginaGruppoActivity, 2), 0, Stile.dp(this@PaginaGruppoActivity, 8), 0)
				addView(
					Aspetto.icona(this@PaginaGruppoActivity, R.drawable.ic_indietro,
						R.color.froway_testo) { finish() }
						.apply {
							setPadding(Stile.dp(this@PaginaGruppoActivity, 4), Stile.dp(this@PaginaGruppoActivity, 4),
								Stile.dp(this@PaginaGruppoActivity, 4), Stile.dp(this@PaginaGruppoActivity, 4))
						},
					LinearLayout.LayoutParams(Stile.dp(this@PaginaGruppoActivity, 28),
						Stile.dp(this@PaginaGruppoActivity, 28)),
				)
				addView(
					TextView(this@PaginaGruppoActivity).apply {
						// An absent or blank title falls back to a fixed label; apriLink already
						// passes the URL's host when its caller gives no title.
						text = intent.getStringExtra(TITOLO)
							?.takeIf { it.isNotBlank() } ?: "Pagina del gruppo"
						textSize = 13f
						maxLines = 1
						ellipsize = TextUtils.TruncateAt.END
						setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
						setTextColor(ContextCompat.getColor(this@PaginaGruppoActivity, R.color.froway_testo))
						setPadding(Stile.dp(this@PaginaGruppoActivity, 4), 0, 0, 0)
					},
					LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
				)
				// Apre la pagina corrente nel browser; sullo spazio SoWay non c'è.
				if (spazio == null) addView(
					TextView(this@PaginaGruppoActivity).apply {
						text = "Nel browser"
						textSize = 12f
						setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
						setTextColor(ContextCompat.getColor(this@PaginaGruppoActivity, R.color.froway_oro))
						setPadding(Stile.dp(this@PaginaGruppoActivity, 10), Stile.dp(this@PaginaGruppoActivity, 6),
							Stile.dp(this@PaginaGruppoActivity, 4), Stile.dp(this@PaginaGruppoActivity, 6))
						// Uses the address currently shown, after any in-page navigation, and
						// falls back to the start address while the WebView has no URL yet.
						setOnClickListener { fuori(web?.url ?: indirizzo) }
					},
				)
			},
			LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT),
		)

		// Creating a WebView can throw; the failure is caught here and the link goes to an outside
		// app instead of crashing the activity.
		val pagina = runCatching { WebView(this) }.getOrNull()
		if (pagina == null) { // WebView assente: si apre fuori.
			fuori(indirizzo)
			finish(); return
		}
		web = pagina
		pagina.settings.apply {
			javaScriptEnabled = true
			domStorageEnabled = true
			allowFileAccess = false
			allowContentAccess = false
			setSupportMultipleWindows(false)
		}
		// Sullo spazio restano dentro solo le pagine del sito di casa (spazio
		// e accesso); il resto si apre fuori come ogni altro link.
		pagina.webViewClient = object : WebViewClient() {
			override fun shouldOverrideUrlLoading(
				vista: WebView,
				richiesta: WebResourceRequest,
			): Boolean {
				val verso = richiesta.url.toString()
				if (spazio != null) {
					val interni = richiesta.url.scheme == "https" &&
						richiesta.url.host.equals(casa, ignoreCase = true) &&
						(richiesta.url.path.orEmpty()).let { p ->
							listOf("/mio", "/my", "/www-sso", "/web/login",
								"/web/signup", "/web/reset_password")
								.any { p == it || p.startsWith("$it/") }
						}
					if (!interni) fuori(verso)
					// True cancels the load in the WebView after the URL was handed to fuori;
					// false lets the WebView load it.
					return !interni
				}
				// Fuori dallo spazio: https resta qui, http viene bloccato,
				// gli altri schemi si aprono fuori.
				if (verso.startsWith("https://", ignoreCase = true)) return false
				// Outside space mode, plain http returns true without opening anything, while
				// other schemes such as mailto or tel are passed to fuori.
				if (!verso.startsWith("http://", ignoreCase = true)) fuori(verso)
				return true
			}
		}
		// Video del sito a schermo intero: la vista del video va sopra la
		// finestra e si toglie quando il video chiude lo schermo intero.
		pagina.settings.mediaPlaybackRequiresUserGesture = false
		// Captured by both callbacks below: the fullscreen view on screen and the callback that
		// tells the WebView it was dismissed.
		var schermoPieno: View? = null
		var chiudiPieno: WebChromeClient.CustomViewCallback? = null
		pagina.webChromeClient = object : WebChromeClient() {
			override fun onShowCustomView(v: View, cb: CustomViewCallback) {
				// Only one fullscreen view at a time; a second request is declined at once through
				// its own callback.
				if (schermoPieno != null) { cb.onCustomViewHidden(); return }
				schermoPieno = v
				chiudiPieno = cb
				(window.decorView as FrameLayout).addView(v, FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
			}

			override fun onHideCustomView() {
				// Removes the view before notifying the WebView, and clears both references so a
				// later video can go fullscreen again.
				schermoPieno?.let { (window.decorView as FrameLayout).removeView(it) }
				schermoPieno = null
				chiudiPieno?.onCustomViewHidden()
				chiudiPieno = null
			}
		}

		// In orizzontale la chat resta visibile e la pagina si apre accanto.
		// In verticale la pagina occupa tutto lo spazio.
		val gruppo = intent.getStringExtra(GRUPPO)?.let { Gruppi.gruppo(this, it) }
		val persona = intent.getStringExtra(PERSONA)?.let { Rubrica.persona(this, it) }
		// A group extra wins unless that group is marked fuori; otherwise the person is used, with
		// the third argument telling whether a group exists with the person's id.
		val chat = if (gruppo != null && !gruppo.fuori) ChatAccanto(this, gruppo)
			else persona?.let { ChatAccanto(this, it, Gruppi.gruppo(this, it.id) != null) }
		// Orientation is read once, so the layout follows the orientation the activity was created
		// in.
		val orizzontale = resources.configuration.orientation ==
			android.content.res.Configuration.ORIENTATION_LANDSCAPE
		if (chat != null && orizzontale) {
			// Set only in this branch, so onDestroy stops the chat only when it was actually
			// shown.
			accanto = chat
			contenuto.addView(LinearLayout(this).apply {
				orientation = LinearLayout.HORIZONTAL
				// Weights split the width into one quarter for the chat and three quarters for the
				// page, with a 1 dp divider between them.
				addView(chat.vista(), LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.MATCH_PARENT, 0.25f))
				addView(View(this@PaginaGruppoActivity).apply {
					setBackgroundColor(ContextCompat.getColor(this@PaginaGruppoActivity,
						R.color.froway_bordo))
				}, LinearLayout.LayoutParams(Stile.dp(this@PaginaGruppoActivity, 1),
					ViewGroup.LayoutParams.MATCH_PARENT))
				addView(pagina, LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.MATCH_PARENT, 0.75f))
			}, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
		} else {
			contenuto.addView(pagina,
				LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
		}
		setContentView(contenuto)
		// Link mode loads at once; everything after this runs only for a valid space path.
		if (spazio == null) {
			pagina.loadUrl(indirizzo)
			return
		}
		// Cookies are accepted before any space page loads, so the session set by the space and
		// login pages can carry across navigations.
		CookieManager.getInstance().setAcceptCookie(true)
		if (spazio.startsWith("/my")) {
			// /my si apre direttamente sul sito del gruppo, solo se il suo
			// indirizzo è valido; altrimenti si chiude.
			val base = (intent.getStringExtra(SITO) ?: "").trimEnd('/')
			if (!base.matches(Regex("^https://[A-Za-z0-9.-]{3,200}$"))) {
				finish()
				return
			}
			casa = Uri.parse(base).host ?: ""
			pagina.loadUrl("$base$spazio?app=1")
			return
		}
		// Per /mio l'indirizzo dello spazio si chiede al server, in un thread
		// a parte; se non arriva si avvisa e si chiude.
		Thread {
			// Any network or JSON failure gives null, which is handled below the same way as a
			// refused answer.
			val risposta = runCatching {
				JSONObject(
					Spazio.chiama(
						Forziere(applicationContext), "chat_mio_accesso",
						JSONObject().put("percorso", spazio),
					),
				)
			}.getOrNull()
			// The WebView and the activity may only be touched on the UI thread.
			runOnUiThread {
				// Drops the result if the activity is already closing while the request ran.
				if (isFinishing) return@runOnUiThread
				val link = risposta?.optString("url").orEmpty()
				// Loads only when ok is true and url starts with https; otherwise the server's
				// errore text, or a fixed message, is shown before closing.
				if (risposta != null && risposta.optBoolean("ok") && link.startsWith("https://")) {
					// casa is set before loading, so links followed from the space page are judged
					// against its host.
					casa = Uri.parse(link).host ?: ""
					pagina.loadUrl(link)
				} else {
					Lingua.toast(
						this,
						risposta?.optString("errore")?.takeIf { it.isNotBlank() }
							?: "Non riesco a raggiungere il tuo spazio SoWay.",
						Toast.LENGTH_LONG,
					).show()
					finish()
				}
			}
		}.start()
	}

	/** Apre fuori dall'app (browser o app per l'URL). */
	private fun fuori(indirizzo: String) {
		// If no app can handle the URL, startActivity throws and a toast is shown instead of
		// crashing.
		runCatching {
			startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(indirizzo)))
		}.onFailure {
			Lingua.toast(this, "Su questo telefono non c'è un'app per aprirlo.",
				Toast.LENGTH_LONG).show()
		}
	}

	@Deprecated("Activity semplice")
	override fun onBackPressed() {
		// Back first walks the WebView's history and leaves the activity only when there is no
		// earlier page.
		val w = web
		if (w != null && w.canGoBack()) w.goBack() else super.onBackPressed()
	}

	override fun onDestroy() {
		accanto?.ferma()
		web?.let {
			try {
				(it.parent as? ViewGroup)?.removeView(it)
				it.destroy()
			} catch (_: Throwable) {}
		}
		web = null
		super.onDestroy()
	}

	companion object {
		/**
		 * Intent extra keys read in onCreate: SPAZIO and SITO select space mode, while GRUPPO or
		 * PERSONA select the chat shown beside the page.
		 */
		const val INDIRIZZO = "indirizzo"
		const val TITOLO = "titolo"
		const val GRUPPO = "gruppo"
		const val PERSONA = "persona"
		const val SPAZIO = "spazio"
		const val SITO = "sito"

		/** Apre un link di una chat: gli https dentro l'app, gli altri con
		 *  l'app del telefono che li gestisce (se c'è). */
		fun apriLink(a: Activity, url: String, persona: String,
			titolo: String = "") {
			// Non-https URLs, http included, never reach this activity: they go straight to an
			// outside app, and a failure is dropped without the toast that fuori shows.
			if (!url.startsWith("https://", ignoreCase = true)) {
				runCatching {
					a.startActivity(
						Intent(Intent.ACTION_VIEW, Uri.parse(url)),
					)
				}
				return
			}
			// The PERSONA extra lets onCreate show that person's chat beside the page in
			// landscape.
			a.startActivity(
				Intent(a, PaginaGruppoActivity::class.java)
					.putExtra(INDIRIZZO, url)
					// Senza titolo si mostra il nome di dominio.
					.putExtra(TITOLO, titolo.ifBlank { Uri.parse(url).host ?: "" })
					.putExtra(PERSONA, persona),
			)
		}
	}
}
