/*
 * Robolectric tests for the phone's own site: opening its panel from a group, the profile, going
 * online through the Deposito relay, the site tools an assistant calls, the in-app page viewer,
 * the block-built group page, the Casa link and QR scanning. pannelloH is the shared setup: it
 * stores the phone's number, saves a one-member group, answers the group screen's dialog and
 * returns the SitoSegretoActivity controller once a WebView exists. Before each test, prima starts
 * Finti, runs entratoH and requires Deposito.pronto to hold.
 */
package eu.taldevo.froway

import android.Manifest
import eu.taldevo.stubs.Schermo.aspetta
import android.content.Intent
import android.hardware.Camera
import android.view.SurfaceView
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Spinner
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import eu.taldevo.stubs.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/** A new user's site as a group's info gives it: the name [nome] taken at the deposit, the panel open. */
internal fun pannelloH(nome: String): ActivityController<SitoSegretoActivity> {
    val ctx = RuntimeEnvironment.getApplication()
    // The stored number matches the only member's number in the group saved next.
    ctx.getSharedPreferences("froway_rubrica", 0).edit().putString("mio_numero", "+393330000001").commit()
    val g = Gruppi.Gruppo("coro", "Coro", "393330000001", listOf(Gruppi.Membro("+393330000001", true, emptyList())))
    Gruppi.salva(ctx, g)
    val ga = Robolectric.buildActivity(GruppoActivity::class.java, Intent(ctx, GruppoActivity::class.java).putExtra("persona", g.filo)).setup().get()
    Schermo.tocca(ga, "Sito sul tuo telefono")
    // The tap opens its dialog asynchronously, so the test waits for it before answering with
    // nome.
    aspetta { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
    rispondiH(nome)
    // The group screen starts the site activity itself, and peek leaves that intent in place for
    // avvioH.
    aspetta { shadowOf(ga).peekNextStartedActivity() != null }
    // Returned as a controller so a caller can destroy it later; setup ends only once the panel
    // has added its WebView.
    return Robolectric.buildActivity(SitoSegretoActivity::class.java, avvioH(ga)).setup()
        .also { c -> aspetta { vistaH(c.get()) { it is WebView } != null } }
}

@RunWith(RobolectricTestRunner::class)
class SitiTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before fun prima() { Finti.avvia(); entratoH(); assertTrue(Deposito.pronto(ctx)) }

    private fun mioSito() = SitoSegreto.impostaWeb(ctx, "anna", "https://anna.pagine.example")

    @Test fun ilSitoSiPrendeDalGruppoEApreIlPannelloEIlProfilo() {
        val a = pannelloH("coro-sito").get()
        assertTrue(shadowOf(vistaH(a) { it is WebView } as WebView).lastLoadedUrl.matches(Regex("http://127\\.0\\.0\\.1:\\d+/admin")))
        assertTrue(shadowOf(a.window).getFlag(WindowManager.LayoutParams.FLAG_SECURE))
        // The first text on screen is the site address: nome followed by ".pagine.example".
        assertEquals("coro-sito.pagine.example", Schermo.testi(a)[0])
        Schermo.tocca(a, "Profilo")
        assertEquals("Come Instagram", visteH(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView).filterIsInstance<Spinner>().single().selectedItem)
        // The two answers become the first page's title and the profile bio, as the next two
        // checks show.
        rispondiH("Il coro", "Cantiamo il giovedì")
        aspetta { ShadowToast.getTextOfLatestToast() == "Profilo salvato." }
        assertEquals("Cantiamo il giovedì", ProfiloSito.leggi(ctx, SitoSegreto.WEB)!!.bio)
        assertEquals(listOf("Il coro"), SitoSegreto.pagine(ctx, SitoSegreto.WEB).map { it.titolo })
    }

    @Test fun ilSitoVaOnlineDalRelayDelDeposito() {
        val c = pannelloH("anna")
        val a = c.get()
        Schermo.tocca(a, "Metti online")
        assertTrue(SitoOnline.acceso(ctx)); assertTrue("● Online" in Schermo.testi(a))
        val servizio = shadowOf(ctx).nextStartedService
        assertEquals(ServizioSito::class.java.name, servizio.component!!.className)
        // The service is built from the captured intent, so it runs with exactly what the activity
        // sent.
        val s = Robolectric.buildService(ServizioSito::class.java, servizio).create().startCommand(0, 1)
        assertEquals("anna.pagine.example", shadowOf(s.get()).lastForegroundNotification.extras.getString("android.text"))
        // perSoway returns a pair whose first element is success; here it adds a post titled
        // "Prove aperte", served under the slug "prove-aperte".
        assertTrue(StrumentiFroWay.perSoway(ctx, "sito-crea", JSONObject().put("titolo", "Prove aperte")).first)
        val post = URL("https://anna.pagine.example/prove-aperte/")
        // Polled, because publishing through the relay happens asynchronously; a failed read
        // counts as not yet.
        aspetta { runCatching { post.readText() }.getOrNull()?.contains("<h1>Prove aperte</h1>") == true }
        s.destroy()
        Schermo.tocca(a, "● Online")
        rispondiH()
        assertFalse(SitoOnline.acceso(ctx))
        // spento, il relay dà l'ultima copia; una modifica del sito la svuota
        aspetta { runCatching { post.readText() }.getOrNull()?.contains("<h1>Prove aperte</h1>") == true }
        assertTrue(StrumentiFroWay.perSoway(ctx, "sito-crea", JSONObject().put("titolo", "Altre prove")).first)
        // Offline, and with the copy emptied by the change just made, the relay answers 503.
        assertEquals(503, (post.openConnection() as HttpURLConnection).responseCode)
        // svuotati counts emptied copies, and closing the panel must add at least one more.
        val prima = SitiFinti.svuotati.values.sum()
        a.finish(); c.destroy()
        aspetta { SitiFinti.svuotati.values.sum() > prima }
    }

    @Test fun gliStrumentiDelSitoElencanoLeggonoScrivonoECancellano() {
        val crea = JSONObject().put("titolo", "Ciao")
        // With no site yet the tool answers false with an error string.
        assertEquals(false to "errore: il telefono non ha un sito web", StrumentiFroWay.perSoway(ctx, "sito-crea", crea))
        mioSito()
        // Only the phone's web site is reachable from here, and a site such as "stanza1" is
        // refused.
        assertEquals(false to "errore: da qui si usa solo il sito web del telefono",
            StrumentiFroWay.perSoway(ctx, "sito-leggi", JSONObject().put("sito", "stanza1").put("id", 1)))
        // Il pannello non è mai stato aperto: il sito non ha ancora il suo archivio.
        assertEquals(false to "errore: sito sconosciuto: usa siti (froway_sito_elenco) per l'elenco", StrumentiFroWay.perSoway(ctx, "sito-crea", crea))
        pannelloH("strumenti")
        val ai = Assistenti.nuova("Ada")
        // Tools are called by their full name with the "froway_sito_" prefix and return JSON text
        // or an error string.
        fun sito(nome: String, a: JSONObject) = StrumentiFroWay.esegui(ctx, ai, "froway_sito_$nome", a)
        fun titoli() = SitoSegreto.pagine(ctx, SitoSegreto.WEB).map { it.titolo }
        assertEquals("web", JSONObject(sito("elenco", JSONObject())).getJSONArray("siti").getJSONObject(0).getString("sito"))
        // Created as a draft, the article gets an id but is not among the published page titles.
        val id = JSONObject(sito("crea", crea.put("testo", "<p>Prove &amp; concerti</p>").put("stato", "bozza"))).getLong("id")
        assertFalse("Ciao" in titoli())
        // Setting stato to "pubblicato" publishes it, and the tool returns the same id.
        assertEquals(id, JSONObject(sito("modifica", JSONObject().put("id", id).put("sommario", "Il calendario").put("stato", "pubblicato"))).getLong("id"))
        assertTrue("Ciao" in titoli())
        assertEquals(id, JSONObject(sito("cerca", JSONObject().put("q", "concerti"))).getJSONArray("risultati").getJSONObject(0).getLong("id"))
        val letto = JSONObject(sito("leggi", JSONObject().put("id", id)))
        // The text comes back with &amp; decoded to &, and stato comes back as "published".
        assertEquals(listOf("Ciao", "Prove & concerti", "Il calendario", "published"), listOf("titolo", "testo", "sommario", "stato").map(letto::getString))
        assertEquals(id, JSONObject(sito("elimina", JSONObject().put("id", id))).getLong("eliminato"))
        assertFalse("Ciao" in titoli())
        assertEquals("errore: articolo $id non trovato", sito("leggi", JSONObject().put("id", id)))
    }

    @Test fun laPaginaSiApreDentroELoSpazioConUnLinkSuo() {
        fun apri(i: Intent) = Robolectric.buildActivity(PaginaGruppoActivity::class.java, i.setClass(ctx, PaginaGruppoActivity::class.java)).setup().get()
        val web = { a: PaginaGruppoActivity -> shadowOf(vistaH(a) { it is WebView } as WebView) }
        val pagina = apri(Intent().putExtra("indirizzo", "https://amici.example/chi-siamo/").putExtra("titolo", "Amici"))
        assertEquals("https://amici.example/chi-siamo/", web(pagina).lastLoadedUrl)
        Schermo.tocca(pagina, "Nel browser")
        assertEquals(Intent.ACTION_VIEW, avvioH(pagina).action)
        // An http address closes the viewer at once, unlike the https one above.
        assertTrue(apri(Intent().putExtra("indirizzo", "http://amici.example/")).isFinishing)
        val spazio = apri(Intent().putExtra("spazio", "/mio/ordini"))
        // The spazio path is loaded later on the spazio host with an accesso query added.
        aspetta { web(spazio).lastLoadedUrl?.startsWith("https://spazio.example/mio/ordini?accesso=") == true }
    }

    @Test fun laPaginaDelGruppoSiComponeABlocchiEVaSulSito() {
        pannelloH("coro-pagina")
        val a = Robolectric.buildActivity(CostruttorePaginaActivity::class.java,
            Intent(ctx, CostruttorePaginaActivity::class.java).putExtra("gruppo", "coro")).setup().get()
        assertTrue("Coro" in Schermo.testi(a))
        Schermo.tocca(a, "+ Testo"); rispondiH("Prove il martedì")
        Schermo.tocca(a, "+ Pulsante"); rispondiH("Iscriviti", "coro.example/iscrizioni")
        assertTrue("Iscriviti → https://coro.example/iscrizioni" in Schermo.testi(a))
        Schermo.tocca(a, "Pubblica")
        aspetta { ShadowToast.getTextOfLatestToast() == "La pagina è sul tuo sito." }
        // The published address is the site named in pannelloH, "coro-pagina", with the group id
        // "coro" as its path.
        assertEquals("https://coro-pagina.pagine.example/coro/", Gruppi.gruppo(ctx, "coro")!!.pagina)
        assertTrue("Prove il martedì" in SitoSegreto.impacchetta(ctx, SitoSegreto.WEB, "/coro/"))
        assertTrue(Gruppi.foglioMio(ctx, "coro").isNotEmpty())
    }

    @Test fun laCasaSiProvaSiComandaERinnovaIlCodice() {
        // Built from the address, token, current code and renewal key that CasaFinta holds.
        val i = Casa.Impianto(daFuori = CasaFinta.SITO, token = CasaFinta.token, codice = CasaFinta.codice, rinnovo = CasaFinta.rinnovo)
        Casa.salva(ctx, "ai:casa", i)
        assertEquals("Collegata a «Casa Rossi»: la casa risponde.", Casa.collauda(ctx, "ai:casa", i))
        assertTrue(Casa.esegui(ctx, "ai:casa", JSONObject().put("action", "search").put("query", "cucina")).contains("light.cucina"))
        // Il codice cambia ogni giorno: la chiave di rinnovo lo riprende; quello del modello non conta.
        CasaFinta.nuovoGiorno()
        val accendi = JSONObject().put("action", "control-entity").put("domain", "light").put("service", "turn_on")
            .put("entity_id", "light.cucina").put("user_code", "altro")
        assertTrue(JSONObject(Casa.esegui(ctx, "ai:casa", accendi)).getBoolean("ok"))
        assertEquals("on", CasaFinta.stato("light.cucina"))
        assertEquals(CasaFinta.codice, Casa.di(ctx, "ai:casa")!!.codice)
        // With the renewal key blanked, the next daily change cannot be caught up, and the call
        // fails with a credentials error.
        Casa.salva(ctx, "ai:casa", Casa.di(ctx, "ai:casa")!!.copy(rinnovo = ""))
        CasaFinta.nuovoGiorno()
        assertTrue(Casa.esegui(ctx, "ai:casa", accendi).startsWith("errore: la casa ha rifiutato le credenziali."))
    }

    @Test fun ilQrInquadratoTornaAChiLoHaChiesto() {
        val senza = Robolectric.buildActivity(InquadraActivity::class.java).setup().get()
        // Without the permission the activity asks for CAMERA and nothing else.
        assertEquals(Manifest.permission.CAMERA, shadowOf(senza).lastRequestedPermission.requestedPermissions.single())
        shadowOf(ctx).grantPermissions(Manifest.permission.CAMERA)
        val a = Robolectric.buildActivity(InquadraActivity::class.java).setup().get()
        val schermo = shadowOf(vistaH(a) { it is SurfaceView } as SurfaceView).fakeSurfaceHolder
        // The callbacks are fired by hand so the activity acts as if its surface had just been
        // created.
        schermo.callbacks.forEach { it.surfaceCreated(schermo) }
        // camera is a private field, read by reflection to feed it a preview frame.
        val cam = InquadraActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(a) as Camera
        val m = cam.parameters.previewSize
        val qr = QRCodeWriter().encode("nodo:1234", BarcodeFormat.QR_CODE, m.width, m.height)
        // A frame of width*height*3/2 bytes: byte i below width*height is pixel (i % width, i /
        // width), 0 where the QR module is set and -1 elsewhere, and every later byte stays -1.
        // For 640x480 the frame has 460800 bytes, and byte 643 is pixel (3, 1).
        val luce = ByteArray(m.width * m.height * 3 / 2) { i -> if (i < m.width * m.height && qr[i % m.width, i / m.width]) 0 else -1 }
        shadowOf(cam).invokePreviewCallback(luce)
        // The activity finishes by itself once it reads the code, returning the text under
        // InquadraActivity.TESTO.
        aspetta { a.isFinishing }
        assertEquals("nodo:1234", shadowOf(a).resultIntent.getStringExtra(InquadraActivity.TESTO))
    }
}
