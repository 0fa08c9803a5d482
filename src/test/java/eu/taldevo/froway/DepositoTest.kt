/*
 * Exercises the deposit's jobs end to end under Robolectric, against fakes started before each
 * test: letters and files passed between two simulated phones, the capped diagnostic log and when
 * it is uploaded, debug requests that arrive by push and are answered from a dialog, documents
 * opened in a web editor with an optional signed configuration, and space jobs that start a
 * foreground service only once switched on. Every test begins from the same state: the fakes
 * running, notification permission granted, a Forziere holding sign-in fields and a fake space,
 * and device keys ensured. Asynchronous work is awaited with aspetta, which waits until a
 * condition holds instead of sleeping for a fixed time.
 */
package eu.taldevo.froway

import android.Manifest
import eu.taldevo.stubs.Schermo.aspetta
import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
import eu.taldevo.accesso.Forziere
import eu.taldevo.chat.ChiaviDispositivo
import eu.taldevo.stubs.DepositoFinto
import eu.taldevo.stubs.EuroOfficeFinto
import eu.taldevo.stubs.Finti
import eu.taldevo.stubs.LavoriFinti
import eu.taldevo.stubs.Schermo
import eu.taldevo.stubs.SpazioFinto
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
import java.net.URL
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** The deposit's jobs: letters and files, diagnostics, debug requests, documents, SoWay jobs. */
@RunWith(RobolectricTestRunner::class)
class DepositoTest {
    /**
     * One Robolectric Application shared by every test; used as a context, it is the phone that
     * receives the letters.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set in prima before each test; only nonOraChiudeLaRichiestaSenzaDati passes it on, to
     * RichiestaDebug.mostra.
     */
    private lateinit var forziere: Forziere

    /** A second phone: the same app over prefs under another name. */
    private class Telefono(base: Context, private val nome: String) : ContextWrapper(base) {
        /**
         * Prefixes every preferences file with the phone's name, so "froway_deposito" becomes
         * "anna.froway_deposito" and the device id and registration live apart from the plain
         * app's, on the same Application.
         */
        override fun getSharedPreferences(n: String, m: Int): SharedPreferences = super.getSharedPreferences("$nome.$n", m)
    }

    /**
     * Builds the real push service and delivers an empty message, so the tests check only what the
     * wake-up leads to, not any payload.
     */
    private fun push() = Robolectric.buildService(SvegliaPush::class.java).create().get().onMessageReceived(RemoteMessage(Bundle()))

    /**
     * Every notification posted so far, read from the shadow NotificationManager so the tests can
     * pick one out by title.
     */
    private fun avvisi() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun dialogo(titolo: String): AlertDialog {
        // Waits until the latest dialog is both showing and carries exactly this title; while no
        // dialog exists, the null check with == true keeps waiting.
        aspetta("il dialogo «$titolo»") { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).title == titolo } == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * The order matters: the fakes come first, so the space opened for the Forziere and the keys
     * ensured afterwards both go to them.
     */
    @Before fun prima() {
        Finti.avvia()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The space is opened for user code "B7" with token "t7", the same values stored in the
        // Forziere; the job test later asks for work for "B7".
        forziere = Forziere(app).apply { email = "bruno@esempio.it"; sowaySito = SpazioFinto.apri("B7", "t7"); sowayToken = "t7"; sowayUserCode = "B7" }
        assertTrue(ChiaviDispositivo.assicura())
    }

    @Test fun unaLetteraConUnFileFaIlGiroDelDeposito() {
        val anna = Telefono(app, "anna")
        // Both phones must register before letters can flow; pronto returns true when registration
        // succeeds.
        assertTrue(Deposito.pronto(anna)); assertTrue(Deposito.pronto(app))
        val a = ChiaviDispositivo.id(anna); val b = ChiaviDispositivo.id(app)
        // Registration is remembered as the phone's own id under "registrato", in the unprefixed
        // preferences of the plain app.
        assertEquals(b, app.getSharedPreferences("froway_deposito", Context.MODE_PRIVATE).getString("registrato", ""))
        // quiRitirano keeps only ids registered at the deposit, so the never-registered id is
        // dropped and only b remains.
        assertEquals(setOf(b), Deposito.quiRitirano(anna, listOf(b, "mai-registrato-1")).toSet())
        // 70,000 bytes following (i*31) mod 256, so a truncated or reordered download fails the
        // byte-for-byte comparison below.
        val foto = File(app.cacheDir, "foto.bin").apply { writeBytes(ByteArray(70_000) { (it * 31).toByte() }) }
        val dove = Deposito.carica(foto, a)
        val segreto = Deposito.nuovoSegreto()
        // The letter from a to b carries the sealed envelope text, the delivery secret and the id
        // of the file just uploaded.
        val id = Deposito.posaLettera(a, b, "busta chiusa", segreto, fileId = dove.id)
        val l = Deposito.lettere(b).getJSONObject(0)
        assertEquals(listOf<Any>(id, a, "busta chiusa"), listOf<Any>(l.getInt("id"), l.getString("da"), l.getString("busta")))
        val arrivata = File(app.cacheDir, "arrivata.bin")
        // The location is turned into JSON text and parsed back with Dove.da, so the download also
        // checks that json() and da() agree.
        Deposito.scarica(Deposito.Dove.da(JSONObject(dove.json().toString())), arrivata)
        assertArrayEquals(foto.readBytes(), arrivata.readBytes())
        // The sender sees the letter as not delivered until the recipient confirms it with the
        // matching (id, secret) pair.
        assertFalse(Deposito.stato(a, listOf(id)).getJSONObject("$id").getBoolean("consegnata"))
        Deposito.conferma(b, listOf(id to segreto))
        assertTrue(Deposito.stato(a, listOf(id)).getJSONObject("$id").getBoolean("consegnata"))
        // Once it is confirmed, the letter has left b's inbox.
        assertEquals(0, Deposito.lettere(b).length())
        // tornatoIl gives a time in milliseconds; for b it must fall within the last minute, since
        // b has just collected its letters.
        assertTrue(System.currentTimeMillis() - Deposito.tornatoIl(listOf(b)) < 60_000)
    }

    @Test fun laDiagnosiTieneLeUltime400RigheEParteSoloQuandoIlDepositoLePrende() {
        (0..400).forEach { Diagnosi.nota("riga $it") }
        Diagnosi.errore("giro", IllegalStateException("rotto"))
        val righe = Diagnosi.righe()
        assertEquals(400, righe.length())
        assertEquals("riga 2", righe.getJSONObject(0).getString("r"))
        // The error line reads "where: exception class: message" followed by "@" and the file and
        // line where it was thrown.
        assertTrue(righe.getJSONObject(399).getString("r").matches(Regex("giro: IllegalStateException: rotto @DepositoTest.kt:\\d+")))
        // Not registered with the deposit yet: nothing is lost.
        Diagnosi.invia(app)
        assertEquals(400, Diagnosi.righe().length())
        // After registration, invia uploads all 400 lines, oldest first.
        Deposito.pronto(app)
        Diagnosi.invia(app)
        val sul = DepositoFinto.righeDiagnosi(ChiaviDispositivo.id(app))
        assertEquals(400, sul.length())
        assertEquals("riga 2", sul.getJSONObject(0).getString("r"))
        val restano = Diagnosi.righe()
        // The uploaded notes are gone locally; the check allows other lines to remain, so it looks
        // only for lines starting with "riga ".
        assertTrue((0 until restano.length()).none { restano.getJSONObject(it).getString("r").startsWith("riga ") })
    }

    @Test fun laRichiestaDiDebugArrivaColPushEIlToccoApreIlConsensoNellaCasa() {
        val io = ChiaviDispositivo.id(app)
        // setup() drives the home screen through create, start and resume, which starts its own
        // polling round.
        val casa = Robolectric.buildActivity(CasaActivity::class.java).setup()
        // The home screen's first round has looked (nothing yet): its own round won't look again for a minute.
        aspetta("il primo giro") { DepositoFinto.domandeDebug(io) >= 1 }
        // Opens a request carrying a message for the user, and returns its id r for the checks
        // that follow.
        val r = DepositoFinto.apriDebug(io, "Non arrivano i messaggi di Anna")
        // A marker line that must reach the support side, either with the reply or through the
        // regular log upload.
        Diagnosi.nota("ritiro: 0 lettere")
        push()
        // single() also proves that the push produced exactly one notification with this title.
        val avviso = avvisi().single { it.extras.getCharSequence(Notification.EXTRA_TITLE) == "FroWay: il supporto ti chiede i dati di debug" }
        // The Intent wrapped in the notification's PendingIntent, as a tap would deliver it.
        val tocco = shadowOf(avviso.contentIntent).savedIntent
        assertEquals(CasaActivity::class.java.name, tocco.component?.className)
        // The tap reaches the open home screen (singleTop): paused, new intent, resumed.
        casa.pause().newIntent(tocco).resume()
        val d = dialogo("Dati di debug")
        // The dialog shows its own text, then a blank line, then the request's message.
        assertTrue(shadowOf(d).message.toString().endsWith("\n\nNon arrivano i messaggi di Anna"))
        // The positive button is consent: the reply must carry the phone's state and its log.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The request counts as answered once the fake reports "aperta" false.
        aspetta("la risposta sul deposito") { DepositoFinto.debug(r)?.optBoolean("aperta") == false }
        val risposta = DepositoFinto.debug(r)!!
        assertTrue(risposta.getBoolean("invia"))
        val stato = risposta.getJSONObject("stato")
        // The state says whether the phone is registered, signed in and holds its key; the phone
        // is identified only by the first 8 characters of its id.
        assertTrue(stato.getBoolean("registrato_al_deposito") && stato.getBoolean("autenticato") && stato.getBoolean("chiave"))
        assertEquals(io.take(8), stato.getString("telefono"))
        // The log goes with the reply, or has already gone with the home screen's round.
        val righe = listOf(risposta.getJSONArray("righe"), DepositoFinto.righeDiagnosi(io))
            .flatMap { a -> (0 until a.length()).map { a.getJSONObject(it).getString("r") } }
        assertTrue("ritiro: 0 lettere" in righe)
        aspetta("il grazie") { ShadowToast.showedToast("Grazie: dati di debug inviati.") }
        // After sending, the request's notification is no longer among those posted.
        assertTrue(avvisi().none { it.extras.getCharSequence(Notification.EXTRA_TITLE) == "FroWay: il supporto ti chiede i dati di debug" })
    }

    @Test fun nonOraChiudeLaRichiestaSenzaDati() {
        // No request is pending before the fake opens one, so controlla returns null.
        assertNull(RichiestaDebug.controlla(app))
        // An empty message, so the dialog shows only its own text.
        val r = DepositoFinto.apriDebug(ChiaviDispositivo.id(app), "")
        val richiesta = RichiestaDebug.controlla(app)!!
        assertEquals(r, richiesta.id)
        // The dialog is shown directly on a bare Activity, without a push or the home screen.
        RichiestaDebug.mostra(Robolectric.buildActivity(Activity::class.java).setup().get(), forziere, richiesta)
        val d = dialogo("Dati di debug")
        assertTrue(shadowOf(d).message.toString().endsWith("niente numeri."))
        // The negative button declines: the reply says not to send, with an empty state and no log
        // lines, and the request stops being pending.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        aspetta("la risposta sul deposito") { DepositoFinto.debug(r)?.optBoolean("aperta") == false }
        val risposta = DepositoFinto.debug(r)!!
        assertFalse(risposta.getBoolean("invia"))
        assertEquals(0, risposta.getJSONObject("stato").length())
        assertEquals(0, risposta.getJSONArray("righe").length())
        assertNull(RichiestaDebug.controlla(app))
    }

    /** From the Documenti row to the editor: server typed, file picked; returns the editor's config. */
    private fun apri(file: File, segreto: String): JSONObject {
        val d = Robolectric.buildActivity(DocumentiActivity::class.java).setup().get()
        // Fields are found by the text shown for them; an empty secret leaves the configuration
        // unsigned.
        Schermo.scrivi(d, "Indirizzo del server", EuroOfficeFinto.INDIRIZZO)
        Schermo.scrivi(d, "Segreto JWT", segreto)
        Schermo.tocca(d, "Apri un documento")
        // The document picker is started for a result; the Uri of the file is then delivered as if
        // the user had picked it.
        val scelta = shadowOf(d).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, scelta.intent.action)
        shadowOf(d).receiveResult(scelta.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The editor is built from the intent DocumentiActivity started after the pick.
        val e = Robolectric.buildActivity(EditorDocumentoActivity::class.java, shadowOf(d).nextStartedActivity).setup().get()
        // The first child of the content view becomes a WebView once the editor page is ready.
        fun vista() = e.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        aspetta("l'editor") { vista() is WebView }
        // The page is loaded with the server address plus "/" as its base URL, so relative
        // addresses resolve against the server.
        val pagina = shadowOf(vista() as WebView).lastLoadDataWithBaseURL
        assertEquals("${EuroOfficeFinto.INDIRIZZO}/", pagina.baseUrl)
        assertTrue(pagina.data.contains("<script src=\"${EuroOfficeFinto.INDIRIZZO}/web-apps/apps/api/documents/api.js\">"))
        // The configuration is the JSON between the DocEditor constructor call and ");</script>",
        // so any change to that page text breaks this extraction.
        return JSONObject(pagina.data.substringAfter("new DocsAPI.DocEditor(\"e\", ").substringBefore(");</script>"))
    }

    @Test fun unDocumentoSiApreInEuroOfficeEIlSalvataggioTornaSulFile() {
        val file = File(app.filesDir, "Nota.docx").apply { writeText("prima versione, lunga") }
        // An empty secret: the configuration must then carry no token.
        val config = apri(file, "")
        val doc = config.getJSONObject("document")
        assertEquals(listOf("docx", "word", "Nota.docx"), listOf(doc.getString("fileType"), config.getString("documentType"), doc.getString("title")))
        assertTrue(doc.getJSONObject("permissions").getBoolean("edit"))
        assertFalse(config.has("token"))
        // What the Document Server does: it fetches the file, and on save calls back with the new version.
        assertEquals("prima versione, lunga", URL(doc.getString("url")).readText())
        // Simulates the server's save callback with new content, for the document's key.
        val esito = EuroOfficeFinto.salva(config.getJSONObject("editorConfig").getString("callbackUrl"), doc.getString("key"), "corta".toByteArray())
        // An error value of 0 means the callback was accepted.
        assertEquals(0, esito.getInt("error"))
        // Advances the main looper by 4 s so that delayed work posted by the save can run.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        // The new content is shorter than the old, so bytes left over from the first version would
        // fail this check.
        aspetta("il file riscritto") { file.readText() == "corta" }
        aspetta("l'avviso") { ShadowToast.showedToast("Salvato sul telefono.") }
    }

    @Test fun senzaServerNonSiApreEUnPdfSiApreInLetturaConLaConfigurazioneFirmata() {
        val d = Robolectric.buildActivity(DocumentiActivity::class.java).setup().get()
        // With no server address filled in, the button only shows a toast and starts no picker.
        Schermo.tocca(d, "Apri un documento")
        assertEquals("Prima l'indirizzo del tuo server Euro Office.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(d).nextStartedActivityForResult)
        // The upper-case ".PDF" extension is still recognised: the document opens as pdf,
        // read-only.
        val config = apri(File(app.filesDir, "Conto.PDF").apply { writeText("%PDF-1.4") }, "segreto-jwt")
        assertEquals("pdf", config.getString("documentType"))
        assertFalse(config.getJSONObject("document").getJSONObject("permissions").getBoolean("edit"))
        // The token has JWT form: header, body and signature separated by dots.
        val (testa, corpo, firma) = config.getString("token").split('.')
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("segreto-jwt".toByteArray(), "HmacSHA256")) }
        // The signature is HMAC-SHA256 with the secret over "header.body", encoded as URL-safe
        // Base64 without padding.
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal("$testa.$corpo".toByteArray())), firma)
        val firmato = JSONObject(String(Base64.getUrlDecoder().decode(corpo)))
        // The signed body is the configuration without the token field, and it holds the same
        // callback URL.
        assertFalse(firmato.has("token"))
        assertEquals(config.getJSONObject("editorConfig").getString("callbackUrl"), firmato.getJSONObject("editorConfig").getString("callbackUrl"))
    }

    @Test fun unLavoroDiSowayArrivaColPushEGiraInServizioLavoriSoloSeAcceso() {
        // The job is asked for user code "B7", the space set up in prima.
        val lavoro = LavoriFinti.chiedi("B7", "agenti")
        // Drains Robolectric's queue of started services, since each nextStartedService call
        // removes one entry.
        fun avviati() = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
        // Discards services started before this point, so the next check sees only what the push
        // started.
        avviati()
        push()
        // Switched off, a push must not start ServizioLavori.
        assertFalse(ServizioLavori::class.java.name in avviati())
        LavoriSoway.accendi(app, true)
        push()
        // The first started service of the right class, taken after the second push.
        val intento = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == ServizioLavori::class.java.name }
        // Start id 7, so the final check can tell that the service stopped itself with this very
        // command's id.
        val s = Robolectric.buildService(ServizioLavori::class.java, intento).create().startCommand(0, 7).get()
        assertEquals("Una ricerca per il tuo spazio SoWay",
            shadowOf(s).lastForegroundNotification.extras.getCharSequence(Notification.EXTRA_TEXT))
        aspetta("la risposta allo spazio") { LavoriFinti.esito(lavoro) != null }
        val esito = LavoriFinti.esito(lavoro)!!
        assertTrue(esito.getBoolean("ok"))
        // With no agent available the job still finishes with ok, and the reply explains that no
        // agent answers.
        assertTrue(esito.getString("risposta").startsWith("Nessun agente risponde a SoWay"))
        aspetta("lo spegnimento") { shadowOf(s).isStoppedBySelf && shadowOf(s).stopSelfId == 7 }
    }
}
