/*
 * Exercises the social feed, the discover search and the related screens under Robolectric with
 * fakes started before each test: feed pages drawn from group sites, the user's own site and
 * channels, infinite scrolling into archives, comments and sharing, stories and reels, video
 * hand-off, the image cache, feed settings, bookmark linking and import from a Facebook export.
 * The top-level helpers are shared with other tests: entratoH signs the phone in with space "U1",
 * visteH and vistaH walk the view tree, rispondiH fills the latest dialog and confirms it, avvioH
 * pops the next started activity, and iconaH finds an icon by its drawable resource.
 */
package eu.taldevo.froway

import android.app.Activity
import eu.taldevo.stubs.Schermo.aspetta
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.*
import eu.taldevo.accesso.Forziere
import eu.taldevo.stubs.*
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File
import java.util.concurrent.TimeUnit.SECONDS
import java.util.zip.*

/** Waits (at most 10 s) until [fatto], running the main looper meanwhile. */

/** A signed-in phone with its SoWay space, as sign-in leaves it. */
internal fun entratoH() = Forziere(RuntimeEnvironment.getApplication()).apply {
    // The same sign-in fields that are present after a real sign-in.
    email = "anna@esempio.it"; nome = "Anna"; wpToken = "t"
    // The space is opened for user code "U1", the code the bookmark test expects for checkout.
    sowaySito = SpazioFinto.apri("U1", "tk"); sowayToken = "tk"; sowayUserCode = "U1"
}

/** [v] and every view inside it. */
internal fun visteH(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { visteH(v.getChildAt(it)) } else emptyList()

/**
 * Searches the whole tree depth first from the decor view and returns the first view that matches,
 * or null.
 */
internal fun vistaH(a: Activity, vale: (View) -> Boolean) = visteH(a.window.decorView).firstOrNull(vale)

/** Types [testi] into the fields of the latest dialog, then presses its OK button. */
internal fun rispondiH(vararg testi: String) {
    val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    // Fills EditTexts in tree order; zip stops at the shorter list, so rispondiH() with no texts
    // just presses OK.
    visteH(d.window!!.decorView).filterIsInstance<EditText>().zip(testi).forEach { (c, t) -> c.setText(t) }
    // Runs the main looper so that work posted by the click handler happens before the caller
    // checks anything.
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper()
}

/**
 * Pops the next started activity from Robolectric's queue; a later call returns the one after it,
 * or null.
 */
internal fun avvioH(a: Activity) = shadowOf(a).nextStartedActivity

/**
 * Finds the ImageView whose drawable was created from the resource; !! makes the test fail if
 * there is none.
 */
internal fun iconaH(a: Activity, res: Int) = vistaH(a) { it is ImageView && it.drawable != null && shadowOf(it.drawable).createdFromResId == res }!!

@RunWith(RobolectricTestRunner::class)
class MyWayTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Every test starts with the fakes running and the phone signed in.
     */
    @Before fun prima() { Finti.avvia(); entratoH() }

    @Test fun ilFeedMostraIGruppiEIlMioSitoEDiscoverCercaSulWeb() {
        FeedFinti.sito("amici.example", "Gli amici")
        FeedFinti.sito("amica.pagine.example", "Amica")
        FeedFinti.pubblica("amici.example", "Cena sabato", "Da Gino alle otto")
        FeedFinti.pubblica("amica.pagine.example", "Il mio orto", "Pomodori e basilico")
        // A group linked to a site, whose posts should reach the feed.
        Gruppi.salva(ctx, Gruppi.Gruppo("g1", "Amici", "+39333", emptyList(), spazioSito = "https://amici.example"))
        SitoSegreto.impostaWeb(ctx, "amica", "https://amica.pagine.example")
        // The channel is created by another user; this phone joins it with the last path segment
        // of the invite, after registering at the deposit.
        val k = CanaliFinti.gestisci("altro", "crea", JSONObject().put("nome", "Quartiere")).getJSONObject("canale")
        CanaliFinti.pubblica(k.getInt("id"), "Festa in piazza", "https://amici.example/festa/")
        assertTrue(Deposito.pronto(ctx)); Canali.entra(ctx, k.getString("invito").substringAfterLast('/'))
        val a = Robolectric.buildActivity(MyWayActivity::class.java).setup().get()
        // Posts from the group site, the user's own site and the channel all appear on one screen.
        aspetta { Schermo.testi(a).containsAll(listOf("Cena sabato", "Il mio orto", "Festa in piazza")) }
        iconaH(a, R.drawable.ic_discover).performClick()
        Schermo.scrivi(a, "Cerca nel feed", "basilico")
        // Advances 1 s so that the delayed search can run.
        ShadowLooper.idleMainLooper(1, SECONDS)
        // cercatoDiscover records the last query that was searched.
        aspetta { "Dal web" in Schermo.testi(a) && a.cercatoDiscover == "basilico" }
    }

    @Test fun loScrollInfinitoVaNegliArchiviECommentiSulSito() {
        FeedFinti.sito("amica.pagine.example", "Amica")
        // Post i is timestamped i minutes, so "Voce 65" is the newest and "Voce 1" the oldest.
        val ids = (1..65).map { FeedFinti.pubblica("amica.pagine.example", "Voce $it", "testo", quando = it * 60_000L) }
        val giro = MyWay.Tocche.di(listOf("https://amica.pagine.example" to "Amica"))
        // Pages come newest first: 40 posts, then the remaining 25, which end with Voce 5 down to
        // Voce 1; a third call returns null.
        val pagine = listOf(giro.prossima(ctx)!!, giro.prossima(ctx)!!).map { p -> p.map { it.titolo } }
        assertEquals(40, pagine[0].size)
        assertEquals((5 downTo 1).map { "Voce $it" }, pagine[1].takeLast(5))
        assertNull(giro.prossima(ctx))
        // I commenti: quello mandato compare quando il sito lo accetta.
        val p = MyWay.Post("Amica", "https://amica.pagine.example", "post", "Voce 1", "", "", "", "", 0, "", idPost = ids[0])
        // commenta returns null on success and an error message otherwise.
        assertNull(MyWay.commenta(p, "Anna", "anna@esempio.it", "Bello!"))
        // A comment is not listed until the site approves it.
        assertEquals(0, MyWay.commenti(p)!!.first.size)
        FeedFinti.approva("amica.pagine.example", ids[0])
        assertEquals(listOf("Bello!"), MyWay.commenti(p)!!.first.map { it.testo })
        FeedFinti.chiudiCommenti("amica.pagine.example")
        // The second value of the pair tells whether comments are still open.
        assertFalse(MyWay.commenti(p)!!.second)
        assertEquals("Il sito non ha accettato il commento.", MyWay.commenta(p, "Anna", "anna@esempio.it", "Ancora"))
    }

    @Test fun condividereVaSulMioSitoSoloSeCeIlSito() {
        val p = MyWay.Post("Amica", "https://amica.pagine.example", "post", "Orto", "", "", "", "https://amica.pagine.example/o/", 0, "")
        // Without the user's own site, condividi returns an explanation instead of sharing.
        assertEquals("Prima prendi il tuo sito (nelle info di un gruppo: «Sito sul tuo telefono»).", MyWay.condividi(ctx, p, "Guarda"))
        SitoSegreto.impostaWeb(ctx, "anna", "https://anna.pagine.example")
        assertTrue(Deposito.pronto(ctx))
        assertNull(MyWay.condividi(ctx, p, "Guarda"))
        // The shared page at "/guarda/" links to the original post through data-link.
        assertTrue("data-link=\"https://amica.pagine.example/o/\"" in SitoSegreto.impacchetta(ctx, SitoSegreto.WEB, "/guarda/"))
        // Exactly one publication is counted for this device's id.
        assertEquals(1, SitiFinti.pubblicati[eu.taldevo.chat.ChiaviDispositivo.id(ctx)])
    }

    private fun post(titolo: String, link: String, vararg media: String) = MyWay.Post("Amica", "https://amica.pagine.example",
        "post", titolo, "", "", "", link, 0, "", media = media.map { MyWay.Media(it.endsWith(".mp4"), it) })

    @Test fun leStorieApronoIlReelEIlSito() {
        FeedFinti.sito("amica.pagine.example", "Amica")
        // A small 64×48 PNG created in memory, so the fake site serves a real image.
        val png = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(java.awt.image.BufferedImage(64, 48, 1), "png", it) }
        val foto = FeedFinti.foto("amica.pagine.example", "gita.png", png.toByteArray())
        val video = "https://amica.pagine.example/v.mp4"
        val gita = FeedFinti.pubblica("amica.pagine.example", "Gita", "In montagna", media = listOf("immagine" to foto, "video" to video))
        SitoSegreto.impostaWeb(ctx, "amica", "https://amica.pagine.example")
        val m = Robolectric.buildActivity(MyWayActivity::class.java).setup().get()
        aspetta { "Gita" in Schermo.testi(m) }
        // Tapping the site's name opens its stories; the intent started for that is used to build
        // the next screen.
        Schermo.tocca(m, "Amica")
        val a = Robolectric.buildActivity(StorieActivity::class.java, avvioH(m)).setup().get()
        Schermo.tocca(a, "▶")
        val r = avvioH(a)
        assertEquals(ReelActivity::class.java.name, r.component!!.className)
        // The reel receives the post as JSON, with its media kept in order: the image, then the
        // video.
        assertEquals(listOf(MyWay.Media(false, foto), MyWay.Media(true, video)), MyWay.Post.da(JSONObject(r.getStringExtra("post")!!)).media)
        Schermo.tocca(a, "Leggi ›")
        // "Leggi ›" opens the post's own address on the site.
        assertEquals("https://amica.pagine.example/articolo-$gita/", avvioH(a).getStringExtra("indirizzo"))
    }

    @Test fun ilReelMostraIMediaInFila() {
        val reel = post("Gita", "", "https://amica.pagine.example/a.jpg", "https://amica.pagine.example/v.mp4")
        val c = Robolectric.buildActivity(ReelActivity::class.java, Intent(ctx, ReelActivity::class.java).putExtra("post", reel.json().toString())).setup()
        val palco = { vistaH(c.get()) { it is ImageView || it is VideoView } }
        // The image is shown first.
        assertTrue(palco() is ImageView)
        // After 5 s the reel has moved on to the video.
        ShadowLooper.idleMainLooper(5, SECONDS)
        val v = palco() as VideoView
        assertEquals("https://amica.pagine.example/v.mp4", shadowOf(v).videoURIString)
        shadowOf(v).onCompletionListener.onCompletion(null)
        // When the last media item finishes, the reel closes.
        assertTrue(c.get().isFinishing)
    }

    @Test fun ilVideoSiApreDentroOFuori() {
        fun apri(url: String) = Robolectric.buildActivity(VideoLinkActivity::class.java,
            Intent(ctx, VideoLinkActivity::class.java).putExtra(VideoLinkActivity.URL, url)).setup().get()
        val yt = apri("https://www.youtube.com/watch?v=abcdefghijk")
        // A watch link plays in the app, in an embedded privacy-enhanced player with autoplay.
        assertTrue(shadowOf(vistaH(yt) { it is WebView } as WebView).lastLoadDataWithBaseURL.data.contains("https://www.youtube-nocookie.com/embed/abcdefghijk?autoplay=1"))
        Schermo.tocca(yt, "Apri in YouTube")
        // The button hands the link to an outside app with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, avvioH(yt).action)
        val altro = apri("https://amica.pagine.example/pagina")
        // Any other link is handed off at once, and the activity finishes.
        assertTrue(altro.isFinishing)
        assertEquals(Uri.parse("https://amica.pagine.example/pagina"), avvioH(altro).data)
    }

    @Test fun leImmaginiDelFeedSiScaricanoUnaVoltaSola() {
        FeedFinti.sito("amici.example", "Gli amici")
        val png = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(java.awt.image.BufferedImage(64, 48, 1), "png", it) }
        // A fresh random file name, so the download count below belongs to this test alone.
        val url = FeedFinti.foto("amici.example", "${java.util.UUID.randomUUID()}.png", png.toByteArray())
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        val viste = List(2) { ImageView(a) }
        a.setContentView(LinearLayout(a).apply { viste.forEach { addView(it) } })
        ImmaginiFeed.metti(viste[0], url, 200)
        aspetta { viste[0].drawable != null }
        ImmaginiFeed.metti(viste[1], url, 200)
        // The second view gets its image at once, with no waiting.
        assertNotNull(viste[1].drawable)
        // The fake served the image only once.
        assertEquals(1, FeedFinti.scaricate(url))
    }

    @Test fun leImpostazioniCambianoIlFeed() {
        val a = Robolectric.buildActivity(MyWayImpostazioniActivity::class.java).setup().get()
        Schermo.tocca(a, "TikTok")
        Schermo.tocca(a, "Prodotti")
        Schermo.scrivi(a, "es. politica", "calcio")
        assertEquals(MyWay.Tema.TIKTOK, MyWay.tema(ctx))
        val p = { tipo: String, t: String -> MyWay.Post("A", "https://a.example", tipo, t, "", "", "", "", 0, "") }
        // Only "Orto" remains: the product is filtered out, and so is the post whose title
        // contains the blocked word.
        assertEquals(listOf("Orto"), MyWay.filtra(ctx, listOf(p("post", "Orto"), p("prodotto", "Vaso"), p("post", "Il calcio"))).map { it.titolo })
        Schermo.tocca(a, "Importa da Facebook")
        assertEquals(ImportaFacebookActivity::class.java.name, avvioH(a).component!!.className)
    }

    @Test fun karakeepSiCollegaAllIndirizzoScrittoEIlCloudRestaDaPagare() {
        val chiave = KarakeepFinto.utente("Anna", "anna@esempio.it")
        val a = Robolectric.buildActivity(DiscoverImpostazioniActivity::class.java).setup().get()
        Schermo.tocca(a, "Ho già comprato")
        // Without an active instance for the account, "Ho già comprato" only shows a toast.
        aspetta { ShadowToast.getTextOfLatestToast() == "Non c'è ancora un Karakeep attivo per il tuo account." }
        Schermo.tocca(a, "Attiva nel cloud")
        aspetta { SpazioFeedFinto.casseAperte("U1") == 1 }
        // Cloud activation opens a checkout for space "U1" and launches a page whose address lies
        // under the checkout path.
        aspetta { avvioH(a)?.getStringExtra("indirizzo")?.startsWith("https://spazio.example/karakeep/cassa/") == true }
        Schermo.tocca(a, "Collega il mio Karakeep")
        // Links with the typed address and the key issued by the fake; success shows the account's
        // name and a disconnect option.
        rispondiH("https://127.0.0.1/", chiave)
        aspetta { ShadowToast.getTextOfLatestToast() == "Collegato: account «Anna»." && "Scollega" in Schermo.testi(a) }
        // Il ♥ di MyWay e il cerca di Discover.
        Karakeep.salva(ctx, "https://amica.pagine.example/orto/", "Il mio orto")
        assertEquals(listOf("https://amica.pagine.example/orto/"), KarakeepFinto.segnalibri(chiave))
        // A saved bookmark reaches the fake server and can be found again by searching for a word
        // in its title.
        assertEquals(listOf("Il mio orto"), Karakeep.cerca(ctx, "orto").map { it.titolo })
    }

    @Test fun importaDaFacebookLeggeLEsportazione() {
        val zip = File(ctx.cacheDir, "facebook.zip")
        ZipOutputStream(zip.outputStream()).use { z ->
            z.putNextEntry(ZipEntry("your_activity_across_facebook/posts/your_posts__check_ins__photos_and_videos_1.json"))
            // Facebook scrive l'UTF-8 come Latin-1: "Città" arriva come "CittÃ\u00a0".
            z.write("""[{"timestamp":1600000000,"data":[{"post":"Vecchio"}]},
                {"timestamp":1700000000,"data":[{"post":"Citt\u00c3\u00a0 nuova"}],"attachments":[{"data":[{"media":{"uri":"posts/media/a.jpg"}}]}]}]""".toByteArray())
            // Three bytes FF D8 FF, the start of a JPEG file, which Base64-encode to "/9j/".
            z.putNextEntry(ZipEntry("posts/media/a.jpg")); z.write(byteArrayOf(-1, -40, -1))
        }
        val a = Robolectric.buildActivity(ImportaFacebookActivity::class.java).setup().get()
        Schermo.tocca(a, "Scegli il file")
        shadowOf(a).receiveResult(avvioH(a), Activity.RESULT_OK, Intent().setData(Uri.fromFile(zip)))
        aspetta { "2 post trovati" in Schermo.testi(a) }
        val righe = Schermo.testi(a).filter { "·" in it }
        // The newest post comes first, with its text decoded back to proper UTF-8 and a count of
        // one photo.
        assertTrue(righe[0].endsWith("Città nuova  📷 1")); assertTrue(righe[1].endsWith("Vecchio"))
        pannelloH("facebook")
        Schermo.tocca(a, "Importali tutti")
        // Confirms the dialog without typing anything.
        rispondiH()
        aspetta { "Fatto: 2 post sul tuo sito." in Schermo.testi(a) }
        // drop(1) leaves out the site's first page, so only the imported posts are compared,
        // newest first.
        assertEquals(listOf("Città nuova", "Vecchio"), SitoSegreto.pagine(ctx, SitoSegreto.WEB).drop(1).map { it.titolo })
        // The page address is made from the title with the accent removed, and the photo is
        // embedded as a JPEG data URI.
        assertTrue("<img src=\"data:image/jpeg;base64,/9j/\"" in SitoSegreto.impacchetta(ctx, SitoSegreto.WEB, "/citta-nuova/"))
    }
}
