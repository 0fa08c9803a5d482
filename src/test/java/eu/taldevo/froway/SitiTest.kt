package eu.taldevo.froway

import android.Manifest
import eu.taldevo.stubs.Schermo.aspetta
import android.content.Intent
import android.hardware.Camera
import android.view.SurfaceView
import android.view.WindowManager
import android.webkit.WebView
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SitiTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before fun prima() { Finti.avvia(); entratoH(); assertTrue(Deposito.pronto(ctx)) }

    private fun mioSito() = SitoSegreto.impostaWeb(ctx, "anna", "https://anna.pagine.example")

    @Test fun ilSitoWebSenzaMotoreLoDiceEVaOnline() {
        mioSito()
        val c = Robolectric.buildActivity(SitoSegretoActivity::class.java,
            Intent(ctx, SitoSegretoActivity::class.java).putExtra(SitoSegretoActivity.WEB, true)).setup()
        val a = c.get()
        // libpresstatic.so non è nel repository: la schermata lo dice.
        assertTrue("Su questo telefono il sito della stanza non c'è: serve un telefono a 64 bit." in Schermo.testi(a))
        assertTrue(shadowOf(a.window).getFlag(WindowManager.LayoutParams.FLAG_SECURE))
        Schermo.tocca(a, "Metti online")
        assertTrue(SitoOnline.acceso(ctx)); assertTrue("● Online" in Schermo.testi(a))
        val servizio = shadowOf(ctx).nextStartedService
        assertEquals(ServizioSito::class.java.name, servizio.component!!.className)
        val s = Robolectric.buildService(ServizioSito::class.java, servizio).create().startCommand(0, 1)
        assertEquals("anna.pagine.example", shadowOf(s.get()).lastForegroundNotification.extras.getString("android.text"))
        s.destroy()
        Schermo.tocca(a, "● Online")
        rispondiH()
        assertFalse(SitoOnline.acceso(ctx))
        val prima = SitiFinti.svuotati.values.sum()
        a.finish(); c.destroy()
        aspetta { SitiFinti.svuotati.values.sum() > prima }
    }

    @Test fun gliStrumentiDelSitoDiconoPercheNonScrivono() {
        val crea = JSONObject().put("titolo", "Ciao")
        assertEquals(false to "errore: il telefono non ha un sito web", StrumentiFroWay.perSoway(ctx, "sito-crea", crea))
        mioSito()
        assertEquals("https://anna.pagine.example", JSONObject(StrumentiFroWay.perSoway(ctx, "sito-siti", JSONObject()).second)
            .getJSONArray("siti").getJSONObject(0).getString("nome"))
        assertEquals(false to "errore: da qui si usa solo il sito web del telefono",
            StrumentiFroWay.perSoway(ctx, "sito-leggi", JSONObject().put("sito", "stanza1").put("id", 1)))
        // Il motore non c'è mai stato: il sito non ha ancora il suo archivio.
        assertEquals(false to "errore: sito sconosciuto: usa siti (froway_sito_elenco) per l'elenco", StrumentiFroWay.perSoway(ctx, "sito-crea", crea))
    }

    @Test fun laPaginaSiApreDentroELoSpazioConUnLinkSuo() {
        fun apri(i: Intent) = Robolectric.buildActivity(PaginaGruppoActivity::class.java, i.setClass(ctx, PaginaGruppoActivity::class.java)).setup().get()
        val web = { a: PaginaGruppoActivity -> shadowOf(vistaH(a) { it is WebView } as WebView) }
        val pagina = apri(Intent().putExtra("indirizzo", "https://amici.example/chi-siamo/").putExtra("titolo", "Amici"))
        assertEquals("https://amici.example/chi-siamo/", web(pagina).lastLoadedUrl)
        Schermo.tocca(pagina, "Nel browser")
        assertEquals(Intent.ACTION_VIEW, avvioH(pagina).action)
        assertTrue(apri(Intent().putExtra("indirizzo", "http://amici.example/")).isFinishing)
        val spazio = apri(Intent().putExtra("spazio", "/mio/ordini"))
        aspetta { web(spazio).lastLoadedUrl?.startsWith("https://spazio.example/mio/ordini?accesso=") == true }
    }

    @Test fun laPaginaDelGruppoSiComponeABlocchi() {
        mioSito()
        Gruppi.salva(ctx, Gruppi.Gruppo("g2", "Coro", "+39333", emptyList()))
        val a = Robolectric.buildActivity(CostruttorePaginaActivity::class.java,
            Intent(ctx, CostruttorePaginaActivity::class.java).putExtra("gruppo", "g2")).setup().get()
        assertTrue("Coro" in Schermo.testi(a))
        Schermo.tocca(a, "+ Testo"); rispondiH("Prove il martedì")
        Schermo.tocca(a, "+ Pulsante"); rispondiH("Iscriviti", "coro.example/iscrizioni")
        assertTrue("Iscriviti → https://coro.example/iscrizioni" in Schermo.testi(a))
        Schermo.tocca(a, "Pubblica")
        aspetta { ShadowToast.getTextOfLatestToast() == "Non pubblicata: sito sconosciuto: usa siti (froway_sito_elenco) per l'elenco" }
        assertEquals("", Gruppi.foglioMio(ctx, "g2"))
    }

    @Test fun laCasaSiProvaSiComandaERinnovaIlCodice() {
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
        Casa.salva(ctx, "ai:casa", Casa.di(ctx, "ai:casa")!!.copy(rinnovo = ""))
        CasaFinta.nuovoGiorno()
        assertTrue(Casa.esegui(ctx, "ai:casa", accendi).startsWith("errore: la casa ha rifiutato le credenziali."))
    }

    @Test fun ilQrInquadratoTornaAChiLoHaChiesto() {
        val senza = Robolectric.buildActivity(InquadraActivity::class.java).setup().get()
        assertEquals(Manifest.permission.CAMERA, shadowOf(senza).lastRequestedPermission.requestedPermissions.single())
        shadowOf(ctx).grantPermissions(Manifest.permission.CAMERA)
        val a = Robolectric.buildActivity(InquadraActivity::class.java).setup().get()
        val schermo = shadowOf(vistaH(a) { it is SurfaceView } as SurfaceView).fakeSurfaceHolder
        schermo.callbacks.forEach { it.surfaceCreated(schermo) }
        val cam = InquadraActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(a) as Camera
        val m = cam.parameters.previewSize
        val qr = QRCodeWriter().encode("nodo:1234", BarcodeFormat.QR_CODE, m.width, m.height)
        val luce = ByteArray(m.width * m.height * 3 / 2) { i -> if (i < m.width * m.height && qr[i % m.width, i / m.width]) 0 else -1 }
        shadowOf(cam).invokePreviewCallback(luce)
        aspetta { a.isFinishing }
        assertEquals("nodo:1234", shadowOf(a).resultIntent.getStringExtra(InquadraActivity.TESTO))
    }
}
