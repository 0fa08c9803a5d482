/*
 * Plays a video link inside the app. The URL arrives as an intent extra, and `di` sorts it by
 * regex into YouTube, Vimeo, a live page or a direct media file. Anything it does not recognise is
 * handed to `apriFuori`, which launches an external viewer and always finishes this activity.
 * Direct files play in a native `VideoView`. The other kinds use the `WebView` built by
 * `lettoreWeb`, kept in `web` so the lifecycle callbacks can pause, resume and tear it down. The
 * screen is a black column: the video area at a computed height, then a bar with two buttons.
 */
package eu.taldevo.froway

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import java.net.URLEncoder

/**
 * Scheda video DENTRO l'app.
 * youtube/vimeo -> WebView col player ufficiale (embed); diretta -> WebView con la pagina live;
 * diretto (mp4/webm/m3u8/mov) -> player nativo.
 * Se non si riconosce il video, si apre fuori.
 */
class VideoLinkActivity : Activity() {
    /**
     * Set only for web-based kinds; it stays null for direct files, which is why the lifecycle
     * methods use safe calls.
     */
    private var web: WebView? = null

    class Video(val tipo: String, val id: String, val url: String) {
        /**
         * Only the original URL is checked, so a youtu.be link to a short is treated as landscape.
         */
        val verticale get() = url.contains("/shorts/")
    }

    companion object {
        const val URL = "url"
        private val YT = Regex("""(?i)(?:youtube(?:-nocookie)?\.com/(?:watch\?(?:.*&)?v=|shorts/|embed/|live/)|youtu\.be/)([A-Za-z0-9_-]{11})""")
        private val VIMEO = Regex("""(?i)vimeo\.com/(?:video/)?(\d{6,12})""")
        /**
         * Anchored at both ends, with lowercase hex only, so a live link carrying a query string
         * does not match here.
         */
        private val LIVE = Regex("""^https://live-video\.example/l/([0-9a-f]{16})$""")
        /**
         * The extension must sit right before an optional query, so ".../clip.MP4?t=3" matches,
         * but any "#fragment" makes the whole URL fail.
         */
        private val DIRETTO = Regex("""(?i)^https://[^\s?#]+\.(mp4|webm|m3u8|mov)(\?[^\s#]*)?$""")

        /** I file /media/ del sito, se il sito gira sul telefono, si leggono dalla porta locale. */
        fun sulTelefono(ctx: Context, url: String): String {
            // If either value is missing (blank address or non-positive port), the URL is returned
            // untouched.
            val sito = SitoSegreto.indirizzoWeb(ctx).trimEnd('/')
            val porta = SitoSegreto.portaPubblica("web")
            if (sito.isBlank() || porta <= 0) return url
            val u = Uri.parse(url)
            return if (u.host.equals(Uri.parse(sito).host, true) &&
                (u.path ?: "").startsWith("/media/")
            ) "http://127.0.0.1:$porta${u.encodedPath}"
            else url
        }

        /**
         * Checks run in a fixed order and the first match wins; a direct file gets an empty id
         * because only `url` is used for it.
         */
        fun di(url: String): Video? {
            YT.find(url)?.let { return Video("youtube", it.groupValues[1], url) }
            VIMEO.find(url)?.let { return Video("vimeo", it.groupValues[1], url) }
            LIVE.find(url)?.let { return Video("diretta", it.groupValues[1], url) }
            if (DIRETTO.matches(url)) return Video("diretto", "", url)
            return null
        }

        /** WebView col player di UNA scheda; con muto=true il player parte senza audio.
         *  I link che escono dal player vanno a [fuori]. */
        fun lettoreWeb(c: Context, v: Video, muto: Boolean = false, fuori: (String) -> Unit): WebView {
            val w = WebView(c)
            w.settings.javaScriptEnabled = true
            w.settings.domStorageEnabled = true
            w.settings.mediaPlaybackRequiresUserGesture = false
            w.webChromeClient = WebChromeClient()
            w.webViewClient = object : WebViewClient() {
                // Returning false lets the WebView keep the navigation; returning true means it
                // was passed to `fuori` instead.
                override fun shouldOverrideUrlLoading(v2: WebView?, r: WebResourceRequest?): Boolean {
                    val u = r?.url?.toString() ?: ""
                    // i player dentro la pagina restano qui; qualunque altro click esce
                    if (u.contains("/embed/") || u.contains("player.vimeo.com")) return false
                    // A prefix match keeps the live page's own reloads and query variants inside
                    // the view.
                    if (v.tipo == "diretta" && u.startsWith(v.url)) return false
                    fuori(u)
                    return true
                }
            }
            if (v.tipo == "diretta") {
                // la diretta si carica come pagina, col nome di chi guarda
                w.setBackgroundColor(0xFF000000.toInt())
                // The LIVE regex forbids a query in `v.url`, so "?" starts the query string here.
                // The viewer's name is URL-encoded before it is appended.
                w.loadUrl(v.url + "?nome=" + URLEncoder.encode(MyWay.firma(c).first, "UTF-8"))
                return w
            }
            // Both embed URLs already contain "?", so the flag is appended with "&": "&mute=1" for
            // YouTube and "&muted=1" for Vimeo.
            val muso = if (muto) (if (v.tipo == "youtube") "&mute=1" else "&muted=1") else ""
            val embed = when (v.tipo) {
                "youtube" -> "https://www.youtube-nocookie.com/embed/${v.id}" +
                                "?autoplay=1&playsinline=1&rel=0&modestbranding=1$muso"
                else      -> "https://player.vimeo.com/video/${v.id}?autoplay=1$muso"
            }
            val html = "<!doctype html><html><head><meta name='viewport' content='width=device-width," +
                    "initial-scale=1'><style>html,body{margin:0;height:100%;background:#000}iframe{border:0;" +
                    "width:100%;height:100%}</style></head><body><iframe src='$embed' allow='autoplay; " +
                    "encrypted-media; picture-in-picture; fullscreen' allowfullscreen></iframe></body></html>"
            // The wrapper page holding the iframe gets a fixed https base URL rather than loading
            // as bare data.
            w.loadDataWithBaseURL("https://player-base.example/", html, "text/html", "utf-8", null)
            return w
        }
    }

    override fun onCreate(stato: Bundle?) {
        super.onCreate(stato)
        // A missing extra becomes "", which `di` rejects, so the activity just tries to open it
        // externally and closes.
        val url = intent.getStringExtra(URL).orEmpty()
        val v = di(url)
        if (v == null) { apriFuori(url); return }   // non e' un video noto: si apre fuori e basta

        val larga = resources.displayMetrics.widthPixels
        // Worked example: a 1080 px wide screen gives 1080*9/16 = 607 px for landscape. A vertical
        // video wants 1920 px, capped at 80% of screen height, so 2400 px yields 1920.
        val altezza = if (v.verticale) (larga * 16 / 9).coerceAtMost((resources.displayMetrics.heightPixels * 0.8).toInt())
                      else larga * 9 / 16

        val radice = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF000000.toInt())
        }
        val area = FrameLayout(this)
        if (v.tipo == "diretto") {
            val vistaVideo = VideoView(this).apply {
                setMediaController(MediaController(this@VideoLinkActivity).also { it.setAnchorView(this) })
                setVideoURI(Uri.parse(sulTelefono(this@VideoLinkActivity, v.url)))
                // Playback starts as soon as the file is prepared. On error the URL is logged and
                // opened externally, and returning true marks the error as handled.
                setOnPreparedListener { it.start() }
                setOnErrorListener { _, what, extra ->
                    Log.w("MyWay", "scheda video in errore ($what/$extra): ${v.url}")
                    apriFuori(v.url); true
                }
            }
            area.addView(vistaVideo, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        } else {
            // `muto` keeps its default, so the player starts with sound.
            web = lettoreWeb(this, v, fuori = { apriFuori(it) })
            area.addView(web, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        radice.addView(area, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, altezza))

        val barra = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.END or Gravity.CENTER_VERTICAL
            setPadding(Stile.dp(this@VideoLinkActivity, 12), Stile.dp(this@VideoLinkActivity, 8), Stile.dp(this@VideoLinkActivity, 12), Stile.dp(this@VideoLinkActivity, 8)) }
        val etichetta = if (v.tipo == "youtube") "Apri in YouTube" else "Apri fuori"
        barra.addView(pulsante(this, etichetta) { apriFuori(v.url) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { rightMargin = Stile.dp(this@VideoLinkActivity, 8) })
        barra.addView(pulsante(this, "Chiudi") { finish() })
        radice.addView(barra, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

        setContentView(radice)
        // Applied after `setContentView`: full width, height wrapping the video plus the bar,
        // centred in the window.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.CENTER)
    }

    private fun pulsante(ctx: Context, t: String, click: () -> Unit) = TextView(ctx).apply {
        text = t; textSize = 14f; setTextColor(0xFFFFFFFF.toInt())
        setPadding(Stile.dp(ctx, 14), Stile.dp(ctx, 8), Stile.dp(ctx, 14), Stile.dp(ctx, 8))
        background = GradientDrawable().apply { cornerRadius = Stile.dp(ctx, 16).toFloat(); setColor(0x33FFFFFF) }
        setOnClickListener { click() }
    }

    private fun apriFuori(url: String) {
        // `runCatching` swallows a failed launch, for example when no app handles the URL, and
        // `finish` runs either way.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        finish()
    }

    // Ciclo di vita della WebView: in pausa si ferma, alla chiusura si svuota e si distrugge
    override fun onPause() { super.onPause(); web?.onPause() }
    override fun onResume() { super.onResume(); web?.onResume() }
    override fun onDestroy() {
        // Loading a blank page first stops any playing media before the view is destroyed, and
        // clearing the field afterwards keeps `onPause` and `onResume` from touching a destroyed
        // view.
        web?.let { it.loadUrl("about:blank"); it.destroy() }
        web = null
        super.onDestroy()
    }
}
