package eu.taldevo.froway

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import org.json.JSONObject

/**
 * Il reel: i media di un post ([MyWay.Post] nell'extra "post"), uno dopo
 * l'altro a tutto schermo. Le foto restano cinque secondi, i video finiscono
 * da soli; un tocco a destra va avanti, a sinistra torna indietro.
 */
class ReelActivity : Activity() {

    private var media: List<MyWay.Media> = emptyList()
    private var indice = 0
    private lateinit var palco: FrameLayout
    private lateinit var barre: LinearLayout
    private val orologio = Handler(Looper.getMainLooper())
    private var web: WebView? = null
    private var video: VideoView? = null
    private var fermo = false

    override fun onCreate(salvato: Bundle?) {
        super.onCreate(salvato)
        val post = runCatching { MyWay.Post.da(JSONObject(intent.getStringExtra("post") ?: "")) }.getOrNull()
        media = post?.media.orEmpty()
        if (post == null || media.isEmpty()) { finish(); return }
        val radice = FrameLayout(this).apply { setBackgroundColor(0xFF000000.toInt()) }
        palco = FrameLayout(this)
        radice.addView(palco, FrameLayout.LayoutParams(-1, -1))
        // Ai lati, due strisce per andare avanti e indietro; il centro resta al lettore.
        radice.addView(View(this).apply { setOnClickListener { if (indice > 0) mostra(indice - 1) } },
            FrameLayout.LayoutParams(resources.displayMetrics.widthPixels / 4, -1, Gravity.START))
        radice.addView(View(this).apply { setOnClickListener { avanti() } },
            FrameLayout.LayoutParams(resources.displayMetrics.widthPixels / 4, -1, Gravity.END))
        barre = LinearLayout(this).apply { setPadding(dp(10), dp(36), dp(10), 0) }
        media.indices.forEach { _ -> barre.addView(View(this), LinearLayout.LayoutParams(0, dp(3), 1f).apply { setMargins(dp(2), 0, dp(2), 0) }) }
        radice.addView(barre, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))
        radice.addView(TextView(this).apply {
            text = "✕"; textSize = 24f; setTextColor(0xFFFFFFFF.toInt()); setPadding(dp(16), dp(48), dp(16), dp(8))
            setOnClickListener { finish() }
        }, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END))
        radice.addView(TextView(this).apply {
            text = listOf(post.fonte, post.titolo).filter { it.isNotBlank() }.joinToString("\n")
            textSize = 15f; setTextColor(0xFFFFFFFF.toInt()); maxLines = 4
            setTypeface(Typeface.SANS_SERIF, Typeface.BOLD); setShadowLayer(6f, 0f, 1f, 0xFF000000.toInt())
            setPadding(dp(16), 0, dp(16), dp(32))
            if (post.link.isNotBlank()) setOnClickListener { MyWay.apriSito(this@ReelActivity, post.link, post.fonte) }
        }, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        setContentView(radice)
        mostra(0)
    }

    private fun dp(n: Int) = Stile.dp(this, n)

    private fun avanti() { if (indice < media.size - 1) mostra(indice + 1) else finish() }

    private fun mostra(i: Int) {
        ferma()
        indice = i
        for (b in 0 until barre.childCount)
            barre.getChildAt(b).setBackgroundColor(if (b <= i) 0xFFFFFFFF.toInt() else 0x66FFFFFF)
        val m = media[i]
        val v = VideoLinkActivity.di(m.url)
        when {
            !m.video -> {
                palco.addView(ImageView(this).apply {
                    scaleType = ImageView.ScaleType.FIT_CENTER; ImmaginiFeed.metti(this, m.url, 1080)
                }, FrameLayout.LayoutParams(-1, -1))
                orologio.postDelayed({ avanti() }, 5000)
            }
            v == null || v.tipo == "diretto" -> video = VideoView(this).apply {
                setVideoURI(Uri.parse(VideoLinkActivity.sulTelefono(this@ReelActivity, m.url)))
                setOnPreparedListener { it.start() }
                setOnCompletionListener { avanti() }
                // Un video che non si apre si salta.
                setOnErrorListener { _, _, _ -> avanti(); true }
            }.also { palco.addView(it, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER)) }
            else -> web = VideoLinkActivity.lettoreWeb(this, v) { u ->
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u))) }
            }.also { palco.addView(it, FrameLayout.LayoutParams(-1, -1)) }
        }
    }

    private fun ferma() {
        orologio.removeCallbacksAndMessages(null)
        video?.stopPlayback(); video = null
        web?.let { it.loadUrl("about:blank"); it.destroy() }; web = null
        palco.removeAllViews()
    }

    override fun onPause() {
        super.onPause(); fermo = true
        video?.pause(); web?.onPause(); orologio.removeCallbacksAndMessages(null)
    }

    override fun onResume() {
        super.onResume()
        if (!fermo) return
        fermo = false
        web?.onResume(); video?.start()
        // Una foto lasciata in pausa riparte col suo tempo.
        if (media.getOrNull(indice)?.video == false) orologio.postDelayed({ avanti() }, 5000)
    }

    override fun onDestroy() { if (::palco.isInitialized) ferma(); super.onDestroy() }
}
