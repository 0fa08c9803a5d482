/*
 * Builds a vertical story viewer from the JSON array of posts passed in the POST extra. Each post
 * that parses becomes a full-screen FrameLayout page, and all pages are stacked in a LinearLayout
 * inside a ScrollView. Every page layers a cover image or a gradient title card, an optional play
 * button, a top bar with progress bars, source and close, and a bottom caption with a link button.
 * Releasing the finger snaps the scroll to the nearest page. Taps hand off to ReelActivity,
 * VideoLinkActivity or MyWay.apriSito depending on the post.
 */
package eu.taldevo.froway

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.format.DateUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import org.json.JSONArray

/**
 * Le storie: una pagina a tutto schermo per ogni [MyWay.Post] del JSON
 * nell'extra [POST], impilate in verticale. Se il JSON non si legge o non
 * contiene post validi, l'activity si chiude.
 */
class StorieActivity : Activity() {

    override fun onCreate(salvato: Bundle?) {
        super.onCreate(salvato)
        // A missing extra, or text that is not a JSON array, gives an empty list. Inside the
        // array, each object that Post.da cannot read is dropped on its own, so one bad entry does
        // not hide the others.
        val pagine: List<MyWay.Post> =
            runCatching { JSONArray(intent.getStringExtra(POST) ?: "") }
                .getOrNull()
                ?.let { array ->
                    (0 until array.length()).mapNotNull { i ->
                        runCatching { MyWay.Post.da(array.getJSONObject(i)) }.getOrNull()
                    }
                } ?: emptyList()
        // With nothing to show, the activity closes before any view is built.
        if (pagine.isEmpty()) { finish(); return }

        // Screen height in pixels, used at the end of the loop as each page's fixed height, so one
        // story fills the display.
        val altezza = resources.displayMetrics.heightPixels
        // Impilate verticalmente: ogni pagina a tutto schermo, si scorre su/giù.
        val pila = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF000000.toInt())
        }

        // Children of each page are added back to front: background, then play button, top bar and
        // caption, so later ones draw over the cover.
        pagine.forEachIndexed { indice, post ->
            val pagina = FrameLayout(this).apply { setBackgroundColor(0xFF000000.toInt()) }

            // Sfondo: la copertina se c'è; altrimenti un gradiente col titolo.
            if (post.copertina().isNotBlank()) {
                // Centre-crop fills the whole page with the cover, cutting its edges instead of
                // leaving empty bands.
                val sfondo = ImageView(this).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
                pagina.addView(sfondo, FrameLayout.LayoutParams(-1, -1))
                ImmaginiFeed.metti(sfondo, post.copertina(), 1080)
            } else {
                pagina.background = GradientDrawable(
                    GradientDrawable.Orientation.TL_BR,
                    intArrayOf(0xFF833AB4.toInt(), 0xFFE1306C.toInt())
                )
                pagina.addView(TextView(this).apply {
                    // With a blank title, the card shows post.inizio(200) instead.
                    text = post.titolo.ifBlank { post.inizio(200) }
                    textSize = 26f
                    setTextColor(0xFFFFFFFF.toInt())
                    setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
                    gravity = Gravity.CENTER
                    setPadding(dp(32), 0, dp(32), 0)
                }, FrameLayout.LayoutParams(-1, -1))
            }

            // Video: il Play al centro apre il Reel se ha almeno due media,
            // altrimenti il video da solo.
            if (post.haVideo) {
                pagina.addView(TextView(this).apply {
                    text = "▶"
                    textSize = 40f
                    setTextColor(0xFFFFFFFF.toInt())
                    gravity = Gravity.CENTER
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(0x99000000.toInt())
                    }
                }, FrameLayout.LayoutParams(dp(88), dp(88), Gravity.CENTER))
                // The listener sits on the whole page, not only on the round button, so a tap
                // anywhere on a video story opens it; pages without video get no listener here.
                pagina.setOnClickListener {
                    // Both conditions are needed for the Reel: a reel post with a single media
                    // item still goes to VideoLinkActivity with videoDaAprire().
                    if (post.reel && post.media.size >= 2) {
                        startActivity(Intent(this, ReelActivity::class.java)
                            .putExtra("post", post.json().toString()))
                    } else {
                        startActivity(Intent(this, VideoLinkActivity::class.java)
                            .putExtra("url", post.videoDaAprire()))
                    }
                }
            }

            // Barretta superiore: barre di progresso + chi + quando + chiudi.
            pagina.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(10), dp(36), dp(10), dp(24))
                background = GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(0x99000000.toInt(), 0x00000000)
                )

                // Una barra per pagina: piena fino alla corrente, chiara poi.
                addView(LinearLayout(this@StorieActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    // One bar per post, each with width 0 and weight 1, so the bars split the row
                    // evenly; bars up to and including this page's index are solid white. Example:
                    // three posts, second page (indice 1): bars 0 and 1 solid, bar 2 translucent.
                    pagine.indices.forEach { i ->
                        addView(View(this@StorieActivity).apply {
                            background = GradientDrawable().apply {
                                cornerRadius = 4f
                                setColor(if (i <= indice) 0xFFFFFFFF.toInt() else 0x66FFFFFF)
                            }
                        }, LinearLayout.LayoutParams(0, dp(3), 1f).apply {
                            setMargins(dp(2), 0, dp(2), 0)
                        })
                    }
                })

                addView(LinearLayout(this@StorieActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(0, dp(10), 0, 0)
                    addView(TextView(this@StorieActivity).apply {
                        // The avatar letter is the first character of fonte in upper case; an
                        // empty fonte leaves a plain pink circle.
                        text = post.fonte.take(1).uppercase()
                        textSize = 14f
                        setTextColor(0xFFFFFFFF.toInt())
                        gravity = Gravity.CENTER
                        setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
                        background = GradientDrawable().apply {
                            shape = GradientDrawable.OVAL; setColor(0xFFE1306C.toInt())
                        }
                    }, LinearLayout.LayoutParams(dp(34), dp(34)))
                    addView(TextView(this@StorieActivity).apply {
                        // The relative time is appended only when quando is positive; otherwise
                        // just the source name shows.
                        text = "  " + post.fonte +
                            if (post.quando > 0) "  ·  " +
                                DateUtils.getRelativeTimeSpanString(post.quando) else ""
                        textSize = 14f
                        setTextColor(0xFFFFFFFF.toInt())
                        setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
                        setShadowLayer(4f, 0f, 1f, 0xFF000000.toInt())
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                    addView(TextView(this@StorieActivity).apply {
                        text = "✕"
                        textSize = 24f
                        setTextColor(0xFFFFFFFF.toInt())
                        setPadding(dp(12), 0, dp(6), 0)
                        // Closes the whole viewer, not only this page.
                        setOnClickListener { finish() }
                    })
                })
            }, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))

            // Didascalia in basso + pulsante che apre il link del post.
            pagina.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(16), dp(48), dp(16), dp(32))
                background = GradientDrawable(
                    GradientDrawable.Orientation.BOTTOM_TOP,
                    intArrayOf(0xCC000000.toInt(), 0x00000000)
                )
                // The caption appears only over a cover image; without one, the title already
                // fills the gradient card, so it is not repeated here.
                if (post.copertina().isNotBlank()) {
                    addView(TextView(this@StorieActivity).apply {
                        // Title and excerpt, with the excerpt length taken from MyWay.anteprima,
                        // are joined by a newline after blank ones are dropped, so a missing title
                        // leaves only the excerpt.
                        text = listOf(post.titolo,
                            post.inizio(MyWay.anteprima(this@StorieActivity)))
                            .filter { it.isNotBlank() }.joinToString("\n")
                        textSize = 15f
                        setTextColor(0xFFFFFFFF.toInt())
                        maxLines = 6
                    })
                }
                if (post.link.isNotBlank()) {
                    addView(TextView(this@StorieActivity).apply {
                        // Product, service and rental posts get a purchase label; every other tipo
                        // gets a read label. Both open post.link through MyWay.apriSito.
                        text = if (post.tipo in setOf("prodotto", "servizio", "noleggio")) "Acquista ›" else "Leggi ›"
                        textSize = 15f
                        setTextColor(0xFF000000.toInt())
                        setTypeface(Typeface.SANS_SERIF, Typeface.BOLD)
                        gravity = Gravity.CENTER
                        setPadding(dp(20), dp(10), dp(20), dp(10))
                        background = GradientDrawable().apply {
                            cornerRadius = dp(22).toFloat(); setColor(0xFFFFFFFF.toInt())
                        }
                        setOnClickListener { MyWay.apriSito(this@StorieActivity, post.link, post.fonte) }
                    }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(12) })
                }
            }, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))

            // An explicit pixel height is needed because the ScrollView measures its content
            // without a height limit, so a page would otherwise shrink to its children.
            pila.addView(pagina, LinearLayout.LayoutParams(-1, altezza))
        }

        // Pila a scorrimento, ma MAGNETICA: al rilascio del dito scatta sulla
        // storia più vicina.
        val scorrimento = ScrollView(this).apply {
            isVerticalScrollBarEnabled = false
            addView(pila)
            // Returning false lets the ScrollView handle every touch as usual; this listener only
            // adds the snap after a release or cancel.
            setOnTouchListener { v, evento ->
                if (evento.action == android.view.MotionEvent.ACTION_UP ||
                    evento.action == android.view.MotionEvent.ACTION_CANCEL) {
                    // Posted so that the snap runs after the ScrollView has processed the release
                    // itself.
                    v.post {
                        val h = altezza.coerceAtLeast(1)
                        // Rounds scrollY to the nearest multiple of the page height, and
                        // coerceAtLeast(1) avoids dividing by zero. Example: with h
                        // 2000, scrollY 2900 gives (2900+1000)/2000 = 1 and snaps to 2000, while
                        // scrollY 3100 gives 2 and snaps to 4000.
                        smoothScrollTo(0, ((scrollY + h / 2) / h) * h)
                    }
                }
                false
            }
        }
        setContentView(scorrimento)
    }

    private fun dp(n: Int) = Stile.dp(this, n)

    companion object {
        // Intent extra key under which callers pass the JSON array of posts read in onCreate.
        const val POST = "post"
    }
}
