package eu.taldevo.froway

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.VideoView
import android.webkit.WebView
import eu.taldevo.accesso.Forziere
import eu.taldevo.stubs.FeedFinti
import eu.taldevo.stubs.Finti
import eu.taldevo.stubs.KarakeepFinto
import eu.taldevo.stubs.Schermo
import eu.taldevo.stubs.SpazioFeedFinto
import eu.taldevo.stubs.SpazioFinto
import org.json.JSONArray
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Waits (at most 10 s) until [fatto], running the main looper meanwhile. */
internal fun attendiH(fatto: () -> Boolean) {
    // Si contano i giri: sotto Robolectric l'orologio di sistema è finto.
    for (i in 0 until 330) { ShadowLooper.idleMainLooper(); if (fatto()) return; Thread.sleep(30) }
    fail("non è successo in 10 s")
}

/** A signed-in phone with its SoWay space, as sign-in leaves it. */
internal fun entratoH() = Forziere(RuntimeEnvironment.getApplication()).apply {
    email = "anna@esempio.it"; nome = "Anna"; wpToken = "t"
    sowaySito = SpazioFinto.apri("U1", "tk"); sowayToken = "tk"; sowayUserCode = "U1"
}

internal fun dialogoH() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

/** Types into the [n]-th field of [v], then presses the dialog's button [bottone]. */
internal fun rispondiH(d: AlertDialog, vararg testi: String, bottone: Int = AlertDialog.BUTTON_POSITIVE) {
    fun campi(v: View): List<EditText> = if (v is EditText) listOf(v)
        else if (v is ViewGroup) (0 until v.childCount).flatMap { campi(v.getChildAt(it)) } else emptyList()
    campi(d.window!!.decorView).zip(testi).forEach { (c, t) -> c.setText(t) }
    d.getButton(bottone).performClick(); ShadowLooper.idleMainLooper()
}

internal fun avvioH(a: android.app.Activity) = shadowOf(a).nextStartedActivity

/** The first view of [v] (itself or inside) that [vale]. */
internal fun vistaH(v: View, vale: (View) -> Boolean): View? = if (vale(v)) v
    else if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { vistaH(v.getChildAt(it), vale) } else null

@RunWith(RobolectricTestRunner::class)
class MyWayTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before fun prima() { Finti.avvia(); entratoH() }

    @Test fun ilFeedMostraIGruppiEIlMioSitoEDiscoverCercaSulWeb() {
        FeedFinti.sito("amici.example", "Gli amici")
        FeedFinti.sito("amica.pagine.example", "Amica")
        FeedFinti.pubblica("amici.example", "Cena sabato", "Da Gino alle otto")
        FeedFinti.pubblica("amica.pagine.example", "Il mio orto", "Pomodori e basilico")
        Gruppi.salva(ctx, Gruppi.Gruppo("g1", "Amici", "+39333", emptyList(), spazioSito = "https://amici.example"))
        SitoSegreto.impostaWeb(ctx, "amica", "https://amica.pagine.example")
        val a = Robolectric.buildActivity(MyWayActivity::class.java).setup().get()
        attendiH { "Cena sabato" in Schermo.testi(a) && "Il mio orto" in Schermo.testi(a) }
        assertEquals(setOf("https://amici.example", "https://amica.pagine.example"), MyWay.inCache(ctx).map { it.fonteSito }.toSet())
        vistaH(a.window.decorView) { it is ImageView && it.drawable != null && shadowOf(it.drawable).createdFromResId == R.drawable.ic_discover }!!.performClick()
        Schermo.scrivi(a, "Cerca nel feed", "basilico")
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        attendiH { "Dal web" in Schermo.testi(a) }
        assertEquals("basilico", a.cercatoDiscover)
        assertTrue(Schermo.testi(a).any { it.contains("Il mio orto") })
    }

    @Test fun loScrollInfinitoVaNegliArchiviECommentiSulSito() {
        FeedFinti.sito("amica.pagine.example", "Amica")
        val ids = (1..65).map { FeedFinti.pubblica("amica.pagine.example", "Voce $it", "testo", quando = it * 60_000L) }
        val giro = MyWay.Tocche.di(listOf("https://amica.pagine.example" to "Amica"))
        val pagine = listOf(giro.prossima(ctx)!!, giro.prossima(ctx)!!).map { p -> p.map { it.titolo } }
        assertEquals(40, pagine[0].size)
        assertEquals((5 downTo 1).map { "Voce $it" }, pagine[1].takeLast(5))
        assertNull(giro.prossima(ctx))
        // I commenti: quello mandato compare quando il sito lo accetta.
        val p = MyWay.Post("Amica", "https://amica.pagine.example", "post", "Voce 1", "", "", "", "", 0, "", idPost = ids[0])
        assertNull(MyWay.commenta(p, "Anna", "anna@esempio.it", "Bello!"))
        assertEquals(0, MyWay.commenti(p)!!.first.size)
        FeedFinti.approva("amica.pagine.example", ids[0])
        assertEquals(listOf("Bello!"), MyWay.commenti(p)!!.first.map { it.testo })
        FeedFinti.chiudiCommenti("amica.pagine.example")
        assertFalse(MyWay.commenti(p)!!.second)
        assertEquals("Il sito non ha accettato il commento.", MyWay.commenta(p, "Anna", "anna@esempio.it", "Ancora"))
    }

    @Test fun condividereVaSulMioSitoSoloSeCeIlSito() {
        val p = MyWay.Post("Amica", "https://amica.pagine.example", "post", "Orto", "", "", "", "https://amica.pagine.example/o/", 0, "")
        assertEquals("Prima prendi il tuo sito (nelle info di un gruppo: «Sito sul tuo telefono»).", MyWay.condividi(ctx, p, "Guarda"))
        SitoSegreto.impostaWeb(ctx, "anna", "https://anna.pagine.example")
        // Il motore libpresstatic.so non è nel repository: l'app lo dice.
        assertEquals("Su questo telefono il sito della stanza non c'è.", MyWay.condividi(ctx, p, "Guarda"))
    }

    private fun post(titolo: String, link: String, vararg media: String) = MyWay.Post("Amica", "https://amica.pagine.example",
        "post", titolo, "", "", "", link, 0, "", media = media.map { MyWay.Media(it.endsWith(".mp4"), it) })

    @Test fun leStorieApronoIlReelEIlSito() {
        val reel = post("Gita", "", "https://amica.pagine.example/a.jpg", "https://amica.pagine.example/v.mp4")
        val testo = post("Ricetta", "https://amica.pagine.example/ricetta/")
        val i = Intent(ctx, StorieActivity::class.java).putExtra(StorieActivity.POST, JSONArray(listOf(reel.json(), testo.json())).toString())
        val a = Robolectric.buildActivity(StorieActivity::class.java, i).setup().get()
        Schermo.tocca(a, "▶")
        val r = avvioH(a)
        assertEquals(ReelActivity::class.java.name, r.component!!.className)
        assertEquals(reel, MyWay.Post.da(org.json.JSONObject(r.getStringExtra("post")!!)))
        Schermo.tocca(a, "Leggi ›")
        assertEquals("https://amica.pagine.example/ricetta/", avvioH(a).getStringExtra("indirizzo"))
    }

    @Test fun ilReelMostraIMediaInFila() {
        val reel = post("Gita", "", "https://amica.pagine.example/a.jpg", "https://amica.pagine.example/v.mp4")
        val c = Robolectric.buildActivity(ReelActivity::class.java, Intent(ctx, ReelActivity::class.java).putExtra("post", reel.json().toString())).setup()
        val palco = { vistaH(c.get().window.decorView) { it is ImageView || it is VideoView } }
        assertTrue(palco() is ImageView)
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        val v = palco() as VideoView
        assertEquals("https://amica.pagine.example/v.mp4", shadowOf(v).videoURIString)
        shadowOf(v).onCompletionListener.onCompletion(null)
        assertTrue(c.get().isFinishing)
    }

    @Test fun ilVideoSiApreDentroOFuori() {
        fun apri(url: String) = Robolectric.buildActivity(VideoLinkActivity::class.java,
            Intent(ctx, VideoLinkActivity::class.java).putExtra(VideoLinkActivity.URL, url)).setup().get()
        val yt = apri("https://www.youtube.com/watch?v=abcdefghijk")
        assertTrue(shadowOf(vistaH(yt.window.decorView) { it is WebView } as WebView).lastLoadDataWithBaseURL.data.contains("https://www.youtube-nocookie.com/embed/abcdefghijk?autoplay=1"))
        Schermo.tocca(yt, "Apri in YouTube")
        assertEquals(Intent.ACTION_VIEW, avvioH(yt).action)
        val altro = apri("https://amica.pagine.example/pagina")
        assertTrue(altro.isFinishing)
        assertEquals(Uri.parse("https://amica.pagine.example/pagina"), avvioH(altro).data)
    }

    @Test fun leImmaginiDelFeedSiScaricanoUnaVoltaSola() {
        FeedFinti.sito("amici.example", "Gli amici")
        val png = java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(java.awt.image.BufferedImage(64, 48, 1), "png", it) }
        val url = FeedFinti.foto("amici.example", "${java.util.UUID.randomUUID()}.png", png.toByteArray())
        val a = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        val viste = List(2) { ImageView(a) }
        a.setContentView(android.widget.LinearLayout(a).apply { viste.forEach { addView(it) } })
        ImmaginiFeed.metti(viste[0], url, 200)
        Thread.sleep(3000); ShadowLooper.idleMainLooper(); println("DBG img " + FeedFinti.scaricate(url) + " " + File(ctx.filesDir, "myway/img").list()?.toList() + " " + viste[0].drawable + " " + viste[0].tag)
        attendiH { viste[0].drawable != null }
        ImmaginiFeed.metti(viste[1], url, 200)
        assertNotNull(viste[1].drawable)
        assertEquals(1, FeedFinti.scaricate(url))
    }

    @Test fun leImpostazioniCambianoIlFeed() {
        val a = Robolectric.buildActivity(MyWayImpostazioniActivity::class.java).setup().get()
        Schermo.tocca(a, "TikTok")
        Schermo.tocca(a, "Prodotti")
        Schermo.scrivi(a, "es. politica", "calcio")
        assertEquals(MyWay.Tema.TIKTOK, MyWay.tema(ctx))
        val p = { tipo: String, t: String -> MyWay.Post("A", "https://a.example", tipo, t, "", "", "", "", 0, "") }
        assertEquals(listOf("Orto"), MyWay.filtra(ctx, listOf(p("post", "Orto"), p("prodotto", "Vaso"), p("post", "Il calcio"))).map { it.titolo })
        Schermo.tocca(a, "Importa da Facebook")
        assertEquals(ImportaFacebookActivity::class.java.name, avvioH(a).component!!.className)
    }

    @Test fun karakeepSiCollegaAllIndirizzoScrittoEIlCloudRestaDaPagare() {
        val chiave = KarakeepFinto.utente("Anna", "anna@esempio.it")
        val a = Robolectric.buildActivity(DiscoverImpostazioniActivity::class.java).setup().get()
        Schermo.tocca(a, "Ho già comprato")
        attendiH { ShadowToast.getTextOfLatestToast() == "Non c'è ancora un Karakeep attivo per il tuo account." }
        Schermo.tocca(a, "Attiva nel cloud")
        attendiH { SpazioFeedFinto.casseAperte("U1") == 1 }
        attendiH { avvioH(a)?.getStringExtra("indirizzo")?.startsWith("https://spazio.example/karakeep/cassa/") == true }
        Schermo.tocca(a, "Collega il mio Karakeep")
        rispondiH(dialogoH(), "https://127.0.0.1/", chiave)
        attendiH { ShadowToast.getTextOfLatestToast() == "Collegato: account «Anna»." }
        assertTrue("Scollega" in Schermo.testi(a))
        // Il ♥ di MyWay e il cerca di Discover.
        Karakeep.salva(ctx, "https://amica.pagine.example/orto/", "Il mio orto")
        assertEquals(listOf("https://amica.pagine.example/orto/"), KarakeepFinto.segnalibri(chiave))
        assertEquals(listOf("Il mio orto"), Karakeep.cerca(ctx, "orto").map { it.titolo })
    }

    @Test fun importaDaFacebookLeggeLEsportazione() {
        val zip = File(ctx.cacheDir, "facebook.zip")
        ZipOutputStream(zip.outputStream()).use { z ->
            z.putNextEntry(ZipEntry("your_activity_across_facebook/posts/your_posts__check_ins__photos_and_videos_1.json"))
            // Facebook scrive l'UTF-8 come Latin-1: "Città" arriva come "CittÃ\u00a0".
            z.write("""[{"timestamp":1600000000,"data":[{"post":"Vecchio"}]},
                {"timestamp":1700000000,"data":[{"post":"Citt\u00c3\u00a0 nuova"}],"attachments":[{"data":[{"media":{"uri":"posts/media/a.jpg"}}]}]}]""".toByteArray())
        }
        val a = Robolectric.buildActivity(ImportaFacebookActivity::class.java).setup().get()
        Schermo.tocca(a, "Scegli il file")
        shadowOf(a).receiveResult(avvioH(a), android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(zip)))
        attendiH { "2 post trovati" in Schermo.testi(a) }
        val righe = Schermo.testi(a).filter { "·" in it }
        assertTrue(righe[0].endsWith("Città nuova  📷 1")); assertTrue(righe[1].endsWith("Vecchio"))
        SitoSegreto.impostaWeb(ctx, "anna", "https://anna.pagine.example")
        Schermo.tocca(a, "Importali tutti")
        dialogoH().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        attendiH { Schermo.testi(a).any { it.startsWith("Pubblicati 0, poi si è fermato:") } }
    }
}
