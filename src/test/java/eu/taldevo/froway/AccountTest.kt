package eu.taldevo.froway

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import eu.taldevo.accesso.Forziere
import eu.taldevo.chat.PersonaChat
import eu.taldevo.stubs.*
import org.junit.Assert.*
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** The account pages: sign-in from the screen, number, profile, privacy, permissions, settings, backup, update, payments. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Before fun prima() = Finti.avvia()
    @After fun dopo() { GoogleFinto.scelta = null }

    /** Runs the main looper, its clock going on, until [fatto]; at most 10 s. */
    private fun aspetta(cosa: String, fatto: () -> Boolean) {
        repeat(500) {
            if (fatto()) return
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        }
        fail("non arriva: $cosa (${ShadowToast.getTextOfLatestToast()})")
    }

    private fun vede(a: Activity, t: String) = Schermo.testi(a).any { t in it }
    private fun dialogo() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    private fun titolo() = shadowOf(dialogo()).title.toString()
    private fun voce(i: Int) { shadowOf(dialogo()).clickOnItem(i); shadowOf(Looper.getMainLooper()).idle() }
    private fun conferma() { dialogo().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /** The next screen started whose intent passes [quale], skipping the others. */
    private fun avviata(a: Activity, quale: (Intent) -> Boolean = { true }): Intent? =
        generateSequence { shadowOf(a).nextStartedActivity }.firstOrNull(quale)
    private fun avviata(a: Activity, c: Class<*>) = avviata(a) { it.component?.className == c.name } != null

    private fun campo(v: View, hint: String): EditText? = when {
        v is EditText && v.hint?.contains(hint) == true -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { campo(v.getChildAt(it), hint) }
        else -> null
    }
    private fun scriviNelDialogo(hint: String, t: String) = campo(dialogo().window!!.decorView, hint)!!.setText(t)

    /** A signed-in user with a SoWay space. */
    private fun entra(codice: String) = Forziere(ctx).apply {
        email = "$codice@esempio.it"; nome = "Anna"
        sowaySito = SpazioFinto.apri(codice, "T-$codice"); sowayToken = "T-$codice"; sowayUserCode = codice
    }

    private fun casaSulWallet() = Robolectric.buildActivity(CasaActivity::class.java,
        Intent(ctx, CasaActivity::class.java).putExtra(CasaActivity.APRI_WALLET, true)).setup()

    @Test fun conGoogleDallaSchermata() {
        GoogleFinto.scelta = "gino@esempio.it" to "Gino"
        val a = Robolectric.buildActivity(AccessoActivity::class.java).setup().get()
        Schermo.tocca(a, "Continua con Google")
        aspetta("il numero") { vede(a, "Manca solo il tuo numero") }
        Schermo.scrivi(a, "Il tuo numero", "3331234")
        Schermo.tocca(a, "Mandami il codice su WhatsApp")
        assertTrue(vede(a, "Scrivi il numero col prefisso"))
        Schermo.scrivi(a, "Il tuo numero", "+39 333 000 0101")
        Schermo.tocca(a, "Mandami il codice su WhatsApp")
        aspetta("il codice") { vede(a, "Controlla WhatsApp") }
        // the user answers the SoWay bot on WhatsApp: the screen finds out by asking every 3 s
        SowayFinto.rispondeSuWhatsApp("+393330000101", SowayFinto.codice("+393330000101")!!)
        aspetta("casa") { avviata(a, CasaActivity::class.java) }
        assertTrue(Forziere(ctx).autenticato())

        // a phone with nothing: Google's account is known, straight home
        Forziere(ctx).svuota()
        val b = Robolectric.buildActivity(AccessoActivity::class.java).setup().get()
        Schermo.tocca(b, "Continua con Google")
        aspetta("casa di nuovo") { avviata(b, CasaActivity::class.java) }
        assertEquals("gino@esempio.it", Forziere(ctx).email)
    }

    @Test fun accessoSmista() {
        val n = Robolectric.buildActivity(AccessoActivity::class.java).setup().get()
        Schermo.tocca(n, "Usa questo dispositivo come nodo di ingresso")
        conferma()
        assertTrue(avviata(n, NodoActivity::class.java))
        // a Tor entry node without an account opens the node's screen
        ctx.getSharedPreferences("froway_nodo", 0).edit().putBoolean("acceso", true).commit()
        val a = Robolectric.buildActivity(AccessoActivity::class.java).setup().get()
        assertEquals(NodoActivity::class.java.name, avviata(a)!!.component!!.className)
        assertTrue(a.isFinishing)
        // signed in: home, and the node stays on
        entra("smista")
        val b = Robolectric.buildActivity(AccessoActivity::class.java).setup().get()
        assertEquals(CasaActivity::class.java.name, avviata(b)!!.component!!.className)
        assertTrue(Nodo.acceso(ctx))
        // completing the account needs the same Google account
        GoogleFinto.scelta = "altro@esempio.it" to "Altro"
        val c = Robolectric.buildActivity(AccessoActivity::class.java,
            Intent(ctx, AccessoActivity::class.java).putExtra(AccessoActivity.COMPLETA, true)).setup().get()
        assertTrue(vede(c, "Completa il tuo account"))
        Schermo.tocca(c, "Continua con Google")
        aspetta("il rifiuto") { vede(c, "Hai scelto altro@esempio.it, ma sei dentro come smista@esempio.it") }
    }

    @Test fun numeroConfermatoSuWhatsApp() {
        entra("numero1")
        val a = Robolectric.buildActivity(NumeroActivity::class.java).setup().get()
        Schermo.scrivi(a, "Il tuo numero", "+39 333 000 0202")
        Schermo.tocca(a, "Mandami il codice su WhatsApp")
        aspetta("il codice") { vede(a, "Controlla WhatsApp") }
        val codice = SowayFinto.codice("+393330000202")!!
        Schermo.scrivi(a, "Il codice", if (codice == "000000") "111111" else "000000")
        Schermo.tocca(a, "Conferma")
        aspetta("il rifiuto") { vede(a, "Il codice non è giusto.") }
        SpazioFinto.rispondeSuWhatsApp("+393330000202", codice)
        aspetta("la conferma") { vede(a, "Numero confermato") }
        assertTrue(vede(a, "+393330000202"))
    }

    @Test fun profiloNomeInfoEFoto() {
        val a = Robolectric.buildActivity(ProfiloActivity::class.java).setup().get()
        Schermo.scrivi(a, "Come ti chiami", " ")
        Schermo.tocca(a, "Salva")
        assertEquals("Scrivi un nome.", toast())
        Schermo.scrivi(a, "Come ti chiami", "  Carla Verdi ")
        Schermo.scrivi(a, "Due righe", "In giro")
        Schermo.tocca(a, "Salva")
        assertEquals("Profilo salvato.", toast()); assertTrue(a.isFinishing)
        assertEquals("Carla Verdi", Profilo.nome(ctx)); assertEquals("In giro", Profilo.info(ctx))

        // the photo: the phone's picker, then a 1200x800 picture becomes a small square
        val b = Robolectric.buildActivity(ProfiloActivity::class.java).setup().get()
        (Schermo.trova(b.window.decorView, "Tocca per mettere una foto")!!.parent as ViewGroup).getChildAt(0).performClick()
        voce(0)
        val scelta = shadowOf(b).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, scelta.intent.action)
        val png = File(ctx.cacheDir, "foto.png")
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(1200, 800, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png)
        shadowOf(b).receiveResult(scelta.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        aspetta("la foto") { vede(b, "Tocca per cambiarla") }
        val io = File(ctx.filesDir, "profili/io.jpg")
        assertTrue(io.length() in 1..30_000)
    }

    @Test fun riservatezza() {
        val a = Robolectric.buildActivity(RiservatezzaActivity::class.java).setup().get()
        Schermo.tocca(a, "Foto del profilo")
        assertEquals(listOf("Tutti", "I miei contatti", "Nessuno"),
            (0 until dialogo().listView.count).map { dialogo().listView.adapter.getItem(it).toString() })
        voce(2)
        assertEquals(Profilo.NESSUNO, Profilo.chiVede(ctx, "foto"))
        val conferme = (Schermo.trova(a.window.decorView, "Conferme di lettura")!!.parent.parent as ViewGroup)
            .let { r -> (0 until r.childCount).map { r.getChildAt(it) }.filterIsInstance<Switch>().single() }
        assertTrue(conferme.isChecked)
        conferme.performClick()
        assertFalse(Profilo.conferme(ctx))
    }

    @Test fun autorizzazioni() {
        val a = Robolectric.buildActivity(AutorizzazioniActivity::class.java).setup().get()
        assertTrue(Schermo.testi(a).any { Regex("^\\d+ da dare su \\d+\\.").containsMatchIn(it) })
        Schermo.tocca(a, "Microfono")
        assertEquals(android.Manifest.permission.RECORD_AUDIO, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
        // asked once and refused for good: the second tap opens the app's page in the settings
        Schermo.tocca(a, "Microfono")
        assertNotNull(avviata(a) { it.action == android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS })
        shadowOf(ctx).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        a.onRequestPermissionsResult(91, arrayOf(android.Manifest.permission.RECORD_AUDIO), intArrayOf(0))
        val riga = Schermo.trova(a.window.decorView, "Microfono")!!.parent.parent as ViewGroup
        assertEquals("✓ Data", Schermo.testi(riga).last())
    }

    @Test fun impostazioniRubricaVisibileEUscita() {
        val f = entra("imposta1")
        val a = Robolectric.buildActivity(ImpostazioniActivity::class.java).setup().get()
        val riga = Schermo.trova(a.window.decorView, "Fatti trovare dal numero")!!.parent.parent as ViewGroup
        val spia = (0 until riga.childCount).map { riga.getChildAt(it) }.filterIsInstance<Switch>().single()
        aspetta("lo stato dallo spazio") { spia.isEnabled }
        assertTrue(spia.isChecked)
        spia.performClick()
        aspetta("la risposta") { spia.isEnabled }
        assertFalse(org.json.JSONObject(Spazio.chiama(f, "chat_rubrica_visibile", org.json.JSONObject())).getBoolean("visibile"))

        Schermo.tocca(a, "Backup delle chat")
        assertTrue(avviata(a, BackupActivity::class.java))
        Schermo.tocca(a, "Esci")
        conferma()
        assertFalse(Forziere(ctx).autenticato()); assertTrue(a.isFinishing)
    }

    @Test fun backupSuDriveERipresa() {
        GoogleFinto.scelta = "elena@esempio.it" to "Elena"
        PersonaChat.aggiungiMessaggio(ctx, "p1", PersonaChat.Messaggio(1, 100, true, "ciao"))
        val tempo = ctx.getSharedPreferences("froway_tempo", 0)
        tempo.edit().putInt("n", 3).putLong("l", 5L).putBoolean("b", true).putFloat("f", 1.5f)
            .putStringSet("s", setOf("a", "b")).putString("token_mio", "segreto").commit()
        val a = Robolectric.buildActivity(BackupActivity::class.java).setup().get()
        val stato = { Schermo.testi(a)[2] }
        Schermo.scrivi(a, "La parola del backup", "corta")
        Schermo.tocca(a, "Fai il backup adesso")
        assertEquals("La parola deve avere almeno 6 caratteri.", toast())
        Schermo.scrivi(a, "La parola del backup", "segreto1")
        repeat(2) { volta ->
            Schermo.tocca(a, "Fai il backup adesso")
            // The first time Google asks Elena to let the app use Drive, and she agrees.
            if (volta == 0) shadowOf(a).lastIntentSenderRequest.let { google -> google.send()
                shadowOf(a).callOnActivityResult(google.requestCode, Activity.RESULT_OK, shadowOf(a).nextStartedActivity) }
            aspetta("il backup") { stato().startsWith("Backup fatto") }
        }
        // only the newest stays on Drive
        assertEquals(listOf("froway-backup.bin"), DriveFinto.file("elena@esempio.it"))

        ctx.getSharedPreferences("soway_persona_chat", 0).edit().clear().commit()
        tempo.edit().clear().commit()
        fun riprendi(parola: String, fine: String) {
            Schermo.scrivi(a, "La parola del backup", parola)
            Schermo.tocca(a, "Riprendi le chat da un backup")
            conferma()
            aspetta(fine) { stato() == fine }
        }
        riprendi("sbagliata", "La parola non è quella giusta.")
        riprendi("segreto1", "Ripreso dal backup: le chat, le impostazioni.")
        assertEquals(listOf("ciao"), PersonaChat.messaggi(ctx, "p1").map { it.testo })
        assertEquals(3, tempo.getInt("n", 0)); assertEquals(5L, tempo.getLong("l", 0))
        assertTrue(tempo.getBoolean("b", false)); assertEquals(1.5f, tempo.getFloat("f", 0f))
        assertEquals(setOf("a", "b"), tempo.getStringSet("s", null)); assertFalse(tempo.contains("token_mio"))
    }

    @Test fun aggiornamento() = try {
        // Android reads the downloaded file as a build of this app
        shadowOf(ctx.packageManager).setPackageArchiveInfo(File(ctx.cacheDir, "aggiornamento/froway-425500.apk").path,
            PackageInfo().apply { packageName = ctx.packageName })
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        AggiornamentiFinti.pubblica(425500, "0.9.425500", ByteArray(5000) { (it * 7).toByte() }, "Novità")
        val installatore = ctx.packageManager.packageInstaller
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        // as the home screen's menu asks
        Aggiornamento.proponi(a, false)
        aspetta("l'offerta") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("C'è un aggiornamento di FroWay", titolo())
        conferma()
        // Robolectric ends a session as soon as it is committed, with an answer that carries no status;
        // Android's own answers below come after it.
        aspetta("l'installazione") { toast() == "Aggiornamento non installato." }
        assertEquals(ctx.packageName, installatore.allSessions.single().appPackageName)
        // Android's answers about the session: it wants the user's yes, or it refuses
        fun esito(stato: Int, altro: Intent.() -> Unit) {
            ctx.sendBroadcast(Intent(ctx, Aggiornamento.Esito::class.java).putExtra(PackageInstaller.EXTRA_STATUS, stato).apply(altro))
            shadowOf(Looper.getMainLooper()).idle()
        }
        esito(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL")) }
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(ctx).nextStartedActivity.action)
        esito(PackageInstaller.STATUS_FAILURE_CONFLICT) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "firma diversa") }
        assertEquals("Aggiornamento non installato. firma diversa", toast())

        // a file that is not this app is not installed
        AggiornamentiFinti.pubblica(425501, "0.9.425501", ByteArray(3000) { it.toByte() })
        Aggiornamento.proponi(a, false)
        aspetta("la seconda offerta") { dialogo().isShowing }
        conferma()
        aspetta("il rifiuto") { toast() == "Il file non è firmato come questa FroWay: non lo installo." }
        assertEquals(1, installatore.allSessions.size)

        // a minimum version above this one: a dialog that does not close
        // as in a new process, where the minimum version was not looked at yet
        Aggiornamento::class.java.getDeclaredField("minimaGuardataIl").apply { isAccessible = true }.setLong(null, 0L)
        DepositoFinto.minima = 425500
        Aggiornamento.controllaMinima(a)
        aspetta("il blocco") { titolo() == "Serve l'aggiornamento di FroWay" }
        assertFalse(shadowOf(dialogo()).isCancelable)
    } finally { DepositoFinto.minima = 0; AggiornamentiFinti.ritira() }

    @Test fun walletConCarta() {
        entra("wallet1")
        val casa = casaSulWallet(); val a = casa.get()
        aspetta("il conto") { vede(a, "Collega il conto Stripe") }
        Schermo.tocca(a, "Collega il conto Stripe")
        var stripe: Intent? = null
        aspetta("Stripe") { avviata(a) { it.action == Intent.ACTION_VIEW }?.also { stripe = it } != null }
        // the user signs up on Stripe's page, then comes back
        (URL(stripe!!.dataString).openConnection() as HttpURLConnection).responseCode
        casa.pause().resume()
        aspetta("il conto pronto") { vede(a, "Nuovo link di pagamento") }
        fun nuovo(importo: String, causale: String) {
            Schermo.tocca(a, "Nuovo link di pagamento")
            scriviNelDialogo("Importo", importo); scriviNelDialogo("Causale", causale); conferma()
        }
        nuovo("1", "Caffè")
        aspetta("il rifiuto") { toast() == "L'importo minimo è 2,00 €." }
        nuovo("10,50", "Cena")
        aspetta("il link") { titolo() == "Link creato: 10,50 € · Cena" }
        voce(1)
        val testo = avviata(a) { it.action == Intent.ACTION_CHOOSER }!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(testo, testo.startsWith("💳 Richiesta di pagamento: 10,50 €\nCena\nPaga qui con carta: https://"))
        Schermo.tocca(a, "10,50 € · Cena")
        voce(4); conferma()
        aspetta("l'annullamento") { vede(a, "Annullato") }
    }

    @Test fun payPalMe() {
        entra("paypal1")
        val a = casaSulWallet().get()
        aspetta("PayPal") { vede(a, "Collega il tuo PayPal.me") }
        Schermo.tocca(a, "Collega il tuo PayPal.me")
        scriviNelDialogo("paypal.me", "ma rio"); conferma()
        assertEquals("Non sembra un nome PayPal.me.", toast())
        Schermo.tocca(a, "Collega il tuo PayPal.me")
        scriviNelDialogo("paypal.me", " https://www.paypal.me/Mario77/5 "); conferma()
        assertTrue(vede(a, "paypal.me/Mario77"))
        Schermo.tocca(a, "Chiedi soldi con PayPal")
        scriviNelDialogo("Importo", "12,50"); scriviNelDialogo("Causale", "Pizza"); conferma()
        assertEquals("Richiesta pronta: 12,50 €", titolo())
        voce(1)
        assertEquals("💶 Richiesta di pagamento: 12,50 €\nPizza\nPaga con PayPal: https://paypal.me/Mario77/12.5EUR",
            avviata(a) { it.action == Intent.ACTION_CHOOSER }!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test fun metaMask() {
        entra("metamask1")
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply { packageName = MetaMask.PACCHETTO })
        val indirizzo = "0x" + "ab12".repeat(10)
        CatenaFinta.accredita("polygon-bor-rpc.publicnode.com", indirizzo, BigInteger("1500000000000000000"))
        CatenaFinta.accredita("base-rpc.publicnode.com", indirizzo, BigInteger("2500000"), MetaMask.RETI[1].usdc)
        val a = casaSulWallet().get()
        aspetta("MetaMask") { vede(a, "Collega MetaMask") }
        Schermo.tocca(a, "Collega MetaMask")
        val verso = avviata(a) { it.action == Intent.ACTION_VIEW }!!
        assertEquals(MetaMask.PACCHETTO, verso.`package`)
        val n = verso.data!!.getQueryParameter("n")!!
        // MetaMask sends the user back to casa-web.example with the nonce and the address
        val ritorno = Intent(Intent.ACTION_VIEW, Uri.parse("https://casa-web.example/wallet/metamask?n=$n&indirizzo=$indirizzo"))
        val m = Robolectric.buildActivity(MetaMaskActivity::class.java, ritorno).setup().get()
        assertEquals("MetaMask collegato.", toast())
        assertTrue(avviata(m) { it.component?.className == CasaActivity::class.java.name }!!.getBooleanExtra(CasaActivity.APRI_WALLET, false))
        assertEquals(indirizzo, MetaMask.indirizzo(ctx))
        // the same link a second time is refused
        Robolectric.buildActivity(MetaMaskActivity::class.java, ritorno).setup()
        assertTrue(toast().startsWith("Collegamento non valido"))

        val b = casaSulWallet().get()
        aspetta("i saldi") { vede(b, "Polygon: 0 USDC · 1.5 POL") }
        assertTrue(vede(b, "Base: 2.5 USDC · 0 ETH"))
    }
}
