/*
 * Robolectric tests for secret rooms, the entry node, Porta and the Tor path, run against Finti,
 * TorFinto and StanzeFinte started in prima. Room tests that need libsignal call senzaSignal first
 * and return early where the native library does not load. Helpers drive the latest AlertDialog:
 * dialogo fetches it, premi clicks a button and idles the main looper, and campi collects its text
 * fields. torrc reads Tor's configuration, so the node and entry tests can check which path Tor
 * was told to take.
 */
package eu.taldevo.froway

import android.app.Activity
import eu.taldevo.stubs.Schermo.aspetta
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import eu.taldevo.stubs.Finti
import eu.taldevo.stubs.Schermo
import eu.taldevo.stubs.StanzeFinte
import eu.taldevo.stubs.TorFinto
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
import org.torproject.jni.TorService
import java.io.DataInputStream
import java.net.Socket

// Stanze segrete, nodo di ingresso e Tor: Tor è il TorService finto, il servizio .onion StanzeFinte.
@RunWith(RobolectricTestRunner::class)
class StanzeTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Before each test the services are started, TorFinto is bound to the app and rooms are
     * switched on.
     */
    @Before fun prima() { Finti.avvia(); TorFinto.lega(app); Stanze.accendi(app, true) }

    // Le chiavi delle stanze sono sulla curva di libsignal, che si carica solo su Linux x86-64.
    private fun senzaSignal(): Boolean {
        // An empty problema means libsignal is usable; otherwise creating a room must fail with
        // LinkageError, and the caller returns.
        if (GuardiaSignal.problema(app).isEmpty()) return false
        assertTrue(runCatching { Stanze.crea(app, "x", "") }.exceptionOrNull() is LinkageError)
        return true
    }

    private fun dialogo() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    private fun premi(quale: Int = AlertDialog.BUTTON_POSITIVE) {
        // Idling runs whatever the click posted, so its effects are visible to the next check.
        dialogo().getButton(quale).performClick(); ShadowLooper.idleMainLooper()
    }

    /**
     * Depth-first in child order, so index 0 is the first field shown in the dialog.
     */
    private fun campi(v: View = dialogo().window!!.decorView): List<EditText> = when (v) {
        is EditText -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { campi(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Empty when the file is missing or unreadable, so a wait for a blank torrc also covers a
     * missing file.
     */
    private fun torrc() = runCatching { TorService.getTorrc(app).readText() }.getOrDefault("")

    @Test fun segretiCreaRinominaEScartaUnInvitoSbagliato() {
        val a = Robolectric.buildActivity(SegretiActivity::class.java).setup().get()
        assertTrue("Nessuna stanza." in Schermo.testi(a))
        Schermo.tocca(a, "Entra con un invito")
        campi()[0].setText("ciao")
        premi()
        assertEquals("Non è un invito a una stanza.", ShadowToast.getTextOfLatestToast())
        Schermo.tocca(a, "Ingresso in Tor")
        assertEquals(IngressoActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // The steps above need no keys; from here on a room is created, and the rest is skipped
        // without libsignal.
        if (senzaSignal()) return
        Schermo.tocca(a, "Nuova stanza")
        campi()[0].setText("Salotto")
        premi()
        val s = Stanze.tutte(app).single()
        // Creating a room opens it at once, with its id as the stanza extra.
        assertEquals(s.id, shadowOf(a).nextStartedActivity.getStringExtra("stanza"))
        Robolectric.buildActivity(SegretiActivity::class.java).setup().get().let { b ->
            assertTrue("Tua: tocca per aprirla" in Schermo.testi(b))
            var riga: View = Schermo.trova(b.window.decorView, "Salotto")!!
            // Climbs from the label to the first long-clickable ancestor, the row that opens the
            // menu.
            while (!riga.isLongClickable) riga = riga.parent as View
            riga.performLongClick()
        }
        // Item 0 of the row's menu renames the room, as the new name checked below shows.
        shadowOf(dialogo()).clickOnItem(0); ShadowLooper.idleMainLooper()
        campi()[0].setText("Cucina")
        premi()
        assertEquals("Cucina", Stanze.stanza(app, s.id)!!.nome)
    }

    @Test fun stanzaScriveMandaUnFileEChiudePerTutti() {
        if (senzaSignal()) return
        val s = Stanze.crea(app, "Prova", "segreta")
        val a = Robolectric.buildActivity(StanzaActivity::class.java, Intent(app, StanzaActivity::class.java).putExtra("stanza", s.id)).setup().get()
        // Waited for, since the room connects asynchronously and then shows only this phone
        // inside.
        aspetta { "Ci sei solo tu · via Tor" in Schermo.testi(a) }
        assertEquals(ServizioStanze::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val c = campi(a.window.decorView).single()
        c.setText("ciao a tutti")
        (c.parent as ViewGroup).let { it.getChildAt(it.childCount - 1).performClick() }
        // A shown line ends with a newline followed by the text.
        aspetta { Schermo.testi(a).any { it.endsWith("\nciao a tutti") } }
        val se = Stanze.sessione(s.id)!!
        // null from mandaFile means no error.
        assertNull(se.mandaFile("dati del file".toByteArray(), "nota.txt", "text/plain", 60))
        aspetta { Schermo.testi(a).any { "📎 nota.txt" in it } }
        // The first line that carries a file is downloaded back, and its bytes must match.
        assertEquals("dati del file", se.scarica(se.righe.first { it.file != null }.file!!)!!.readText())
        // The last child of the title's row opens the room menu; its second-to-last item, once
        // confirmed, closes the room for everyone.
        Schermo.trova(a.window.decorView, "Prova")!!.let { (it.parent as ViewGroup).getChildAt((it.parent as ViewGroup).childCount - 1).performClick() }
        ShadowLooper.idleMainLooper()
        shadowOf(dialogo()).clickOnItem(dialogo().listView.adapter.count - 2); ShadowLooper.idleMainLooper()
        premi()
        aspetta { "Hai chiuso la stanza." in Schermo.testi(a) }
        // StanzeFinte counts no one left in the room, and the room service is stopped.
        assertEquals(0, StanzeFinte.dentro(s.id))
        assertEquals(ServizioStanze::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    // Il secondo telefono è una seconda Stanze.Sessione in questo processo, con le sue chiavi:
    // entra con l'invito come farebbe un altro telefono e parla con la prima solo via il servizio .onion.
    @Test fun unOspiteEntraConInvitoEParolaELeggeIlPadrone() {
        if (senzaSignal()) return
        val mia = Stanze.crea(app, "Prova", "segreta")
        val padrone = Stanze.entra(app, mia)
        // The owner is the first one inside once connected.
        aspetta { padrone.dentro == 1 }
        assertNull(padrone.scrivi("benvenuti"))
        assertNull(padrone.cambiaFoglio(PaginaStanza.scrivi(listOf(PaginaStanza.Pezzo("titolo", "Benvenuti")))))
        assertNull(padrone.cambiaInfo("Niente nomi veri"))
        // The pair is an error and a link; passing true with "amico" makes the invite ask for the
        // password, as serveParola confirms below.
        val (errore, link) = padrone.nuovoBiglietto(true, "amico")
        assertNull(errore)
        app.getSharedPreferences("froway_stanze", 0).edit().remove("stanze").commit() // sul suo telefono non c'è
        val invito = Stanze.daInvito(app, link)!!
        assertFalse(invito.mia); assertTrue(invito.serveParola)
        // A wrong password ends the session with a message and flags that the password is needed.
        val sbagliata = Stanze.Sessione(app, invito.copy(parola = "sbagliata")).also { it.parti() }
        aspetta { sbagliata.finita }
        assertEquals("La parola d'accesso non è giusta.", sbagliata.fine); assertTrue(sbagliata.serveLaParola)
        // The guest's message, page and info arrive asynchronously, so each is awaited before it
        // is checked.
        val ospite = Stanze.Sessione(app, invito.copy(parola = "segreta")).also { it.parti() }
        aspetta { ospite.righe.any { it.testo == "benvenuti" && !it.mia } }
        assertEquals("Benvenuti", PaginaStanza.leggi(ospite.foglio()!!).single().testo)
        aspetta { ospite.info == "Niente nomi veri" }
        assertNull(ospite.scrivi("eccomi"))
        // Both the guest's message and a count of two inside are awaited together.
        aspetta { padrone.righe.any { it.testo == "eccomi" && !it.mia } && padrone.dentro == 2 }
        // chi tiene la stanza apre il sigillo (SigilloStanza) con cui l'ospite lega il nome all'invito
        assertEquals(Stanze.impronta(invito.biglietto), padrone.autori[ospite.nome]!!.first)
        // Closing for everyone ends the guest's session with its own message.
        assertTrue(padrone.chiudiPerTutti())
        aspetta { ospite.finita }
        assertEquals("Questa stanza non c'è più.", ospite.fine)
    }

    @Test fun unaPaginaDelSitoDellaStanzaVaNellaStanza() {
        if (senzaSignal()) return
        val s = Stanze.crea(app, "Prova", "segreta")
        val padrone = Stanze.entra(app, s)
        aspetta { padrone.dentro == 1 }
        // Opened with the stanza extra, the site panel works on that room's site.
        val a = Robolectric.buildActivity(SitoSegretoActivity::class.java, Intent(app, SitoSegretoActivity::class.java).putExtra("stanza", s.id)).setup().get()
        aspetta { vistaH(a) { it is android.webkit.WebView } != null }
        assertTrue("Sito: Prova ▾" in Schermo.testi(a))
        Schermo.tocca(a, "Metti nella stanza")
        // Item 0 is the room itself, and the page ends up as the room's sheet.
        shadowOf(dialogo()).clickOnItem(0); ShadowLooper.idleMainLooper()
        aspetta { ShadowToast.getTextOfLatestToast() == "Fatto: nella stanza ora c'è «Prova»." }
        val (titolo, html) = SitoSegreto.daFoglio(padrone.foglio()!!)!!
        // The stored page puts a Content-Security-Policy meta tag at the start of head.
        assertEquals("Prova", titolo); assertTrue("<head><meta http-equiv=\"Content-Security-Policy\"" in html)
    }

    @Test fun unOspiteVedeLaPaginaFattaColSito() {
        if (senzaSignal()) return
        // The room has an empty password and is started directly as a Sessione.
        val padrone = Stanze.Sessione(app, Stanze.crea(app, "Prova", "")).also { it.parti() }
        aspetta { padrone.dentro == 1 }
        val html = "<html><head></head><body><h1>Dal sito</h1></body></html>"
        assertNull(padrone.cambiaFoglio(SitoSegreto.foglio("Prova", "/", html)))
        // The second element of the pair is the link.
        val link = padrone.nuovoBiglietto(false, "").second
        app.getSharedPreferences("froway_stanze", 0).edit().remove("stanze").commit() // sul suo telefono non c'è
        val invito = Stanze.daInvito(app, link)!!
        val a = Robolectric.buildActivity(StanzaActivity::class.java, Intent(app, StanzaActivity::class.java).putExtra("stanza", invito.id)).setup().get()
        aspetta { padrone.dentro == 2 }
        // Item 0 of the menu icon's list shows the room's page in a dialog, which adds its WebView
        // asynchronously.
        iconaH(a, R.drawable.ic_menu).performClick(); ShadowLooper.idleMainLooper()
        shadowOf(dialogo()).clickOnItem(0)
        aspetta { visteH(dialogo().window!!.decorView).any { it is android.webkit.WebView } }
        val web = visteH(dialogo().window!!.decorView).filterIsInstance<android.webkit.WebView>().single()
        // The guest's WebView gets exactly the HTML the owner stored.
        assertEquals(html, shadowOf(web).lastLoadDataWithBaseURL.data)
    }

    @Test fun ilServizioDelleStanzeStaInPrimoPiano() {
        // Once started, the room service runs in the foreground on channel "sottofondo" with id
        // 991.
        shadowOf(Robolectric.buildService(ServizioStanze::class.java).create().startCommand(0, 1).get()).let {
            assertEquals(991, it.lastForegroundNotificationId)
            assertEquals("sottofondo", it.lastForegroundNotification.channelId)
            assertEquals("Attivo in sottofondo", it.lastForegroundNotification.extras.getString("android.text"))
        }
    }

    @Test fun laPaginaTieneQuarantaPezziENonFaEntrareCodice() {
        // 46 blocks go in, one of an unknown kind, and only 40 come back.
        val tanti = PaginaStanza.scrivi(List(45) { PaginaStanza.Pezzo("testo", "$it") } + PaginaStanza.Pezzo("ignoto", "x"))
        assertEquals(40, PaginaStanza.leggi(tanti).size)
        val html = PaginaStanza.html(listOf(PaginaStanza.Pezzo("titolo", "<script>x</script>"),
            PaginaStanza.Pezzo("link", "via", "javascript:alert(1)"), PaginaStanza.Pezzo("link", "vai", "https://a.example/?a=1&b=2"),
            PaginaStanza.Pezzo("foto", foto = "\"><script>alert(1)</script>")))
        assertTrue("content=\"default-src 'none'" in html)
        assertTrue("<h1>&lt;script&gt;x&lt;/script&gt;</h1>" in html)
        // The javascript: link, raw script tags and the photo's img tag are all absent, while the
        // https link stays with & escaped.
        assertFalse("javascript:" in html || "<script>" in html || "<img" in html)
        assertTrue("<a href=\"https://a.example/?a=1&amp;b=2\">vai</a>" in html)
    }

    @Test fun nodoSiAccendeAbbinaConIlCodiceHaILimitiEToglie() {
        val a = Robolectric.buildActivity(NodoActivity::class.java).setup().get()
        assertTrue("Spento" in Schermo.testi(a))
        Schermo.tocca(a, "Accendi il nodo")
        assertTrue(Nodo.acceso(app)); assertEquals(ServizioNodo::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        Schermo.tocca(a, "Abbina un telefono")
        assertEquals("Telefono 1", shadowOf(dialogo()).title)
        // The neutral button copies the pairing code to the clipboard; decoding it gives the same
        // casella as the stored pairing.
        premi(AlertDialog.BUTTON_NEUTRAL)
        val codice = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertEquals(NodoRete.daCodice(codice)!!.casella, Nodo.abbinamenti(app).single().casella)
        Schermo.tocca(a, "Limiti")
        // Out-of-range limits are clamped: 99999 becomes 50000 and 0 becomes 1.
        campi().let { it[0].setText("99999"); it[1].setText("0") }
        premi()
        assertEquals(50000, Nodo.tettoMb(app)); assertEquals(1, Nodo.telefoniMax(app))
        Schermo.tocca(a, "Abbina un telefono")
        // With the limit at 1 and one phone paired, a new pairing is refused.
        assertEquals("Hai già 1 telefoni abbinati: togline uno o alza il limite.", ShadowToast.getTextOfLatestToast())
        // Tapping the paired phone and confirming removes it.
        Schermo.tocca(a, "Telefono 1"); premi()
        assertTrue(Nodo.abbinamenti(app).isEmpty() && "Nessun telefono abbinato." in Schermo.testi(a))
        Schermo.tocca(a, "Spegni il nodo")
        assertFalse(Nodo.acceso(app))
    }

    // Nodo e telefono stanno su questo dispositivo, come nella prova del nodo dello Sviluppatore.
    @Test fun ilTelefonoSiCollegaAlSuoNodoCheNonApreLaReteDiCasa() {
        // The pairing returned has node and phone on this same device.
        val ab = Nodo.provaSuQuesto(app)
        val servizio = Robolectric.buildService(ServizioNodo::class.java).create().startCommand(0, 1)
        assertEquals(993, shadowOf(servizio.get()).lastForegroundNotificationId)
        // Retried until the link to the node comes up through ServizioNodo.
        aspetta { Collegamento.assicura(app, ab) }
        assertEquals(1, ServizioNodo.collegati())
        assertNull(Collegamento.canale("127.0.0.1", 443))   // mai verso la rete di casa
        assertTrue(Collegamento.su)
        Ingresso.abbinaNodo(app, ab)
        assertEquals(Ingresso.Modo.NODO, Ingresso.modo)
        aspetta { torrc() == "Socks5Proxy 127.0.0.1:${Porta.porta}\n" }
        servizio.destroy()
        // Destroying the node service takes the link down.
        aspetta { !Collegamento.su }
        Ingresso.togliNodo(app)
        Nodo.abbina(app)
        assertFalse(Nodo.inProva(app))   // finita la prova, il nodo vero vuole carica e Wi-Fi
        Nodo.spegni(app)
    }

    @Test fun ingressoSceglieLaViaEAbbinaIlNodoDalQr() {
        Cipolla.avvia(app)
        aspetta { Cipolla.pronto() }
        val a = Robolectric.buildActivity(IngressoActivity::class.java).setup().get()
        assertTrue("✓ Direttamente" in Schermo.testi(a))
        Schermo.tocca(a, "Dall'ingresso FroWay")
        // The entry choice writes a webtunnel bridge through Porta, using the first address in
        // StanzeFinte's ingressi list.
        aspetta { torrc() == "UseBridges 1\nClientTransportPlugin webtunnel socks5 127.0.0.1:${Porta.porta}\n" +
            "Bridge ${StanzeFinte.cipolle().getJSONArray("ingressi").getString(0)}\n" }
        assertEquals(Ingresso.Modo.NOSTRO, Ingresso.modo)
        // Taps the scan button, checks that InquadraActivity was started for a result and answers
        // it with testo as the scanned text.
        fun qr(testo: String) {
            Schermo.tocca(a, "Inquadra il QR del nodo")
            val i = shadowOf(a).nextStartedActivityForResult
            assertEquals(InquadraActivity::class.java.name, i.intent.component!!.className)
            shadowOf(a).receiveResult(i.intent, Activity.RESULT_OK, Intent().putExtra("testo", testo))
        }
        qr("ciao")
        assertEquals("Non è il QR di un nodo di ingresso.", ShadowToast.getTextOfLatestToast())
        qr(NodoRete.nuovo("x").codice)
        assertEquals(Ingresso.Modo.NODO, Ingresso.modo)
        assertTrue("✓ Dal tuo nodo" in Schermo.testi(a))
        aspetta { torrc() == "Socks5Proxy 127.0.0.1:${Porta.porta}\n" }
        Schermo.tocca(a, "Togli il nodo")
        premi()
        assertEquals(Ingresso.Modo.DIRETTO, Ingresso.modo)
        // Removing the node returns to direct mode with an empty Tor configuration.
        aspetta { torrc().isBlank() }
        assertTrue(Cipolla.pronto())   // cambiato l'ingresso al volo, Tor ha di nuovo la rete
    }

    @Test fun portaApreIlTuboWebtunnelERifiutaIlResto() {
        Porta.avvia()
        // Speaks SOCKS5 by hand: a greeting that offers method 2, username and password; then that
        // exchange, with argomenti as the user; then a CONNECT to the given address on port bytes
        // 1 and 0xBB, which is 443 big-endian. It returns the reply's status byte.
        fun socks(argomenti: String, indirizzo: ByteArray): Int = Socket("127.0.0.1", Porta.porta).use { s ->
            val esce = s.getOutputStream(); val entra = DataInputStream(s.getInputStream())
            esce.write(byteArrayOf(5, 1, 2)); entra.readFully(ByteArray(2))
            // Tor passa gli argomenti nell'utente; la parola vuota è un byte 0.
            esce.write(byteArrayOf(1, argomenti.length.toByte()) + argomenti.toByteArray() + byteArrayOf(1, 0)); entra.readFully(ByteArray(2))
            esce.write(byteArrayOf(5, 1, 0) + indirizzo + byteArrayOf(1, 0xBB.toByte()))
            // The first byte read is the version, and the second, returned, is the status.
            entra.readUnsignedByte(); entra.readUnsignedByte()
        }
        val ponte = byteArrayOf(1, 192.toByte(), 0, 2, 3)
        // Status 0 is success, since the url argument names StanzeFinte's entry.
        assertEquals(0, socks("url=https://${StanzeFinte.INGRESSO}/froway;ver=0.0.1", ponte))
        assertEquals(5, socks("ver=0.0.1", ponte))                           // nessun nodo collegato
        // Address type 3 is a domain name with a length byte, and status 8 refuses it.
        assertEquals(8, socks("ver=0.0.1", byteArrayOf(3, 3) + "a.b".toByteArray()))  // un nome non si risolve qui
        assertEquals(mapOf("url" to "https://x/a;b", "ver" to "1"), Porta.argomentiPt("url=https://x/a\\;b;ver=1"))
    }

    @Test fun cipollaImparaLeStanzeEPassaDaTor() {
        Cipolla.impara(app)
        assertEquals(listOf(StanzeFinte.STANZE), Cipolla.indirizzi(app))
        assertEquals(StanzeFinte.FISSA, Cipolla.fissa(app))
        // Waits, with 10_000 as the limit, for Tor to be ready before any call.
        assertTrue(Cipolla.aspetta(app, 10_000))
        assertTrue(Cipolla.portaSocks() > 0)
        // A POST through Tor to the room service's ping path must come back 200 with ok true.
        val r = Cipolla.chiama(app, "prova", "POST", "/s/api/ping", "{}".toByteArray())
        assertEquals(200, r.codice); assertTrue(r.json().getBoolean("ok"))
        val p = Cipolla.prendi("https://deposito.example/salute", "pagina")
        assertEquals(200, p.codice); assertTrue(p.json().getBoolean("ok"))
    }

    @Test fun ilNavigatoreApreSoloPagineWeb() {
        fun apri(indirizzo: String) = Robolectric.buildActivity(NavigatoreTorActivity::class.java,
            Intent(app, NavigatoreTorActivity::class.java).putExtra("indirizzo", indirizzo)).setup().get()
        // A non-web scheme closes the browser with a toast.
        assertTrue(apri("ftp://${StanzeFinte.FISSA}/").isFinishing)
        assertEquals("Qui si aprono solo pagine web.", ShadowToast.getTextOfLatestToast())
        // Il WebView di Robolectric non sa passare da un proxy: la pagina non si apre fuori da Tor.
        assertTrue(Schermo.testi(apri("http://${StanzeFinte.FISSA}/")).any { it.endsWith("La pagina non è stata aperta.") })
    }
}
