package eu.taldevo.froway

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import eu.taldevo.accesso.Forziere
import eu.taldevo.chat.ChiaviDispositivo
import eu.taldevo.chat.PersonaChat
import eu.taldevo.stubs.ChatFinta
import eu.taldevo.stubs.ChiaviTorFinte
import eu.taldevo.stubs.DepositoFinto
import eu.taldevo.stubs.Finti
import eu.taldevo.stubs.Schermo
import eu.taldevo.stubs.SowayFinto
import eu.taldevo.stubs.SpazioFinto
import eu.taldevo.stubs.TelefoniFinti
import eu.taldevo.stubs.TorFinto
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.Certificate
import java.util.UUID

/**
 * Mail between phones, played in one JVM. Bruno's phone is the app itself (its prefs, so the push
 * service serves him); each other phone is the same app over prefs under its own name. What a phone
 * keeps outside its prefs is swapped when its turn comes: the device key under the keystore alias, and
 * the Sigillo that Sigilli caches for the process (another phone is another process, where that cache
 * starts empty).
 */
@RunWith(RobolectricTestRunner::class)
class PostaTest {
    private val app = RuntimeEnvironment.getApplication()
    private val firmato = GuardiaSignal.problema(app).isEmpty()
    private val chiavi = HashMap<String, Pair<PrivateKey, Certificate>>()
    private val codice = "B" + UUID.randomUUID().toString().take(8)
    private lateinit var pubBruno: String

    private class Telefono(base: Context, private val nome: String) : ContextWrapper(base) {
        override fun getSharedPreferences(n: String, m: Int): SharedPreferences = super.getSharedPreferences("$nome.$n", m)
        override fun getApplicationContext(): Context = this
    }

    private fun tocca(chi: String) {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        ks.deleteEntry(ALIAS)
        chiavi[chi]?.let { (k, c) -> ks.setKeyEntry(ALIAS, k, null, arrayOf(c)) } ?: run {
            assertTrue(ChiaviDispositivo.assicura())
            chiavi[chi] = ks.getKey(ALIAS, null) as PrivateKey to ks.getCertificate(ALIAS)
        }
        Sigilli::class.java.getDeclaredField("mio").apply { isAccessible = true }.set(null, null)
    }

    // Each phone has the other among its contacts, as Rubrica keeps a number the space answered for.
    private fun conosce(ctx: Context, numero: String, altro: Context, chiave: String) =
        Rubrica.aggiungiAltro(ctx, numero, listOf(Rubrica.Dispositivo(ChiaviDispositivo.id(altro), chiave,
            ChiaviDispositivo.impronta(chiave), SpazioFinto.SITO)))

    // A round starts the key check over Tor in the background once Tor is up: a thread of that phone's
    // process, which here would outlive the phone's turn. For these phones it has just run.
    private fun controllate(ctx: Context) =
        ctx.getSharedPreferences("froway_controllo_chiavi", 0).edit().putLong("ultimo", System.currentTimeMillis()).commit()

    /**
     * The phone [nome] (number [numero]) writes [testo] to Bruno; returns that phone. Bruno knows it,
     * or else it only registers in its own space, as CasaActivity does at start-up.
     */
    private fun scrive(nome: String, numero: String, testo: String, conosciuto: Boolean = true): Telefono {
        val t = Telefono(app, nome).also { controllate(it) }
        tocca(nome)
        conosce(t, BRUNO, app, pubBruno)
        if (conosciuto) conosce(app, numero, t, ChiaviDispositivo.pubblica()!!) else {
            val suo = "$nome-$codice"
            SowayFinto.conti[suo] = SowayFinto.Conto(suo, "", nome, numero, suo, suo, SpazioFinto.apri(suo, suo))
            val f = Forziere(t).apply { sowaySito = SpazioFinto.SITO; sowayToken = suo; sowayUserCode = suo }
            assertTrue(ChiaviDispositivo.pubblicaSulTenant(t, "Pixel") { s, a -> Spazio.chiama(f, s, a) }.isSuccess)
        }
        assertNull(Posta.spedisci(t, Rubrica.persona(t, BRUNO.drop(1))!!, "testo", testo))
        return t
    }

    private fun avvisi() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun testo(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Before
    fun bruno() {
        Finti.avvia()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Forziere(app).apply { email = "bruno@esempio.it"; sowaySito = SpazioFinto.apri(codice, "tb"); sowayToken = "tb"; sowayUserCode = codice }
        controllate(app)
        tocca("bruno")
        pubBruno = ChiaviDispositivo.pubblica()!!
    }

    @Test
    fun unMessaggioEUnaFotoArrivanoAlTelefonoDelContattoESiAprono() {
        Sigilli.pubblica(app, subito = true) // Bruno registers on the deposit and leaves his key bundle there
        val anna = scrive("anna", ANNA, "Ciao Bruno")
        val bruno = Rubrica.persona(anna, BRUNO.drop(1))!!
        val foto = File(app.cacheDir, "mare.jpg").apply { writeBytes(ByteArray(50_000) { (it * 7).toByte() }) }
        assertNull(Posta.spedisci(anna, bruno, "immagine", "Al mare", foto, "image/jpeg", "mare.jpg"))
        val scritti = PersonaChat.messaggi(anna, bruno.id)

        // The deposit asks FCM to wake Bruno's phone; FCM hands the push to SvegliaPush.
        tocca("bruno")
        Robolectric.buildService(SvegliaPush::class.java).create().get().onMessageReceived(RemoteMessage(Bundle()))
        val arrivati = PersonaChat.messaggi(app, ANNA.drop(1))
        if (!firmato) {
            // Without libsignal a letter for a deposit device is not sealed, so nothing leaves.
            assertTrue(GuardiaSignal.problema(app).startsWith("libsignal non si carica"))
            assertEquals(listOf(0, 0), scritti.map { it.bustaId })
            assertEquals(emptyList<PersonaChat.Messaggio>(), arrivati)
            assertEquals(emptyList<Notification>(), avvisi())
            return
        }
        assertTrue(scritti.all { it.suDeposito && it.bustaId > 0 })
        assertEquals(2, DepositoFinto.sveglie(ChiaviDispositivo.id(app)))
        assertEquals(listOf("testo" to "Ciao Bruno", "immagine" to "Al mare"), arrivati.map { it.tipo to it.testo })
        assertArrayEquals(foto.readBytes(), File(arrivati[1].percorso).readBytes())
        val avviso = avvisi().single()
        assertEquals("messaggi" to "2 messaggi nuovi · 📷 Foto · Al mare", avviso.channelId to testo(avviso))
        assertEquals(ANNA.drop(1), shadowOf(avviso.contentIntent).savedIntent.getStringExtra("persona"))

        // Anna sees them delivered; Bruno reads them, and the receipt goes back sealed the other way.
        assertTrue(Posta.controllaConsegna(anna, bruno))
        Posta.segnaLetti(app, Rubrica.persona(app, ANNA.drop(1))!!)
        tocca("anna")
        Posta.ritira(anna, Forziere(anna))
        assertTrue(PersonaChat.messaggi(anna, bruno.id).all { it.consegnato && it.letto })
    }

    @Test
    fun unContattoVerificatoCheCambiaChiaveAspettaUnaNuovaVerifica() {
        Sigilli.pubblica(app, subito = true)
        val anna = scrive("anna", ANNA, "Uno")
        val idAnna = ChiaviDispositivo.id(anna)
        val bruno = Rubrica.persona(anna, BRUNO.drop(1))!!
        tocca("bruno")
        Posta.ritira(app, Forziere(app))
        if (!firmato) {
            assertEquals("", Sigilli.numeroDiSicurezza(app, idAnna))
            assertFalse(Sigilli.segnaVerificata(app, idAnna))
            return
        }
        // Bruno and Anna compare the safety number, the same on both phones, and he marks her verified.
        val numero = Sigilli.numeroDiSicurezza(app, idAnna)
        assertTrue(Sigilli.segnaVerificata(app, idAnna))
        tocca("anna")
        assertEquals(numero, Sigilli.numeroDiSicurezza(anna, ChiaviDispositivo.id(app)))
        // Anna signs out and in again (her Signal keys start anew on the same phone) and writes.
        Sigilli.svuota(anna); Sigilli.pubblica(anna, subito = true)
        assertNull(Posta.spedisci(anna, bruno, "testo", "Due"))
        tocca("bruno")
        Posta.ritira(app, Forziere(app))
        val annaB = Rubrica.persona(app, ANNA.drop(1))!!
        assertEquals(Sigillo.Verifica.CAMBIATA, Sigilli.verifica(app, idAnna))
        // His answer waits, and his chat says why, until he verifies her again.
        assertNull(Posta.spedisci(app, annaB, "testo", "Tre"))
        val chat = PersonaChat.messaggi(app, annaB.id)
        assertEquals(listOf("Uno", "Due"), chat.filter { !it.daMe && it.tipo == "testo" }.map { it.testo })
        assertEquals(0, chat.single { it.daMe }.bustaId)
        assertEquals(2, chat.count { it.tipo == "sistema" && it.testo.contains("Il numero di sicurezza") })
        assertTrue(chat.any { it.tipo == "sistema" && it.testo.contains("è cambiato DOPO che l'avevi verificato") })
        assertTrue(Sigilli.segnaVerificata(app, idAnna))
        assertTrue(Posta.riprova(app, annaB))
        tocca("anna")
        Posta.ritira(anna, Forziere(anna))
        assertTrue(PersonaChat.messaggi(anna, bruno.id).any { !it.daMe && it.testo == "Tre" })
    }

    @Test
    fun senzaDepositoLaLetteraVaNellaCassettaEContanoSilenzioEBlocco() {
        // Bruno has never collected from the deposit, so the letters go to the cassetta of his space,
        // in the device envelope alone. He silenced Carla and blocked Dario.
        StatoChat.silenzia(app, CARLA.drop(1), Long.MAX_VALUE)
        StatoChat.blocca(app, DARIO.drop(1), true)
        scrive("anna", ANNA, "Da Anna"); scrive("carla", CARLA, "Da Carla"); scrive("dario", DARIO, "Da Dario")
        val lettere = ChatFinta.lettere.filter { it.a == ChiaviDispositivo.id(app) }
        assertEquals(6, lettere.size) // each one's profile and message

        tocca("bruno")
        assertEquals(2, Avvisi.ritiraEAvvisa(app, Forziere(app)))
        assertEquals(listOf("Da Anna"), PersonaChat.messaggi(app, ANNA.drop(1)).map { it.testo })
        assertEquals(listOf("Da Carla"), PersonaChat.messaggi(app, CARLA.drop(1)).map { it.testo })
        assertEquals(emptyList<String>(), PersonaChat.messaggi(app, DARIO.drop(1)).map { it.testo })
        assertTrue(lettere.all { it.consegnata })
        assertEquals(listOf("Da Anna"), avvisi().map { testo(it) })
        Avvisi.togli(app, ANNA.drop(1))
        assertEquals(emptyList<Notification>(), avvisi())
    }

    @Test
    fun laLetteraDiUnTelefonoSconosciutoArrivaSottoChiLaMandaConLaSuaImpronta() {
        // Bruno has not got Elena among his contacts: his space says whose phone wrote.
        scrive("elena", ELENA, "Sono Elena", conosciuto = false)
        val impronta = ChiaviDispositivo.impronta(ChiaviDispositivo.pubblica()!!)
        tocca("bruno")
        assertEquals(1, Avvisi.ritiraEAvvisa(app, Forziere(app)))
        assertEquals(listOf("Sono Elena"), PersonaChat.messaggi(app, ELENA.drop(1)).map { it.testo })
        val p = Robolectric.buildActivity(PersonaActivity::class.java,
            Intent(app, PersonaActivity::class.java).putExtra("persona", ELENA.drop(1))).setup().get()
        assertTrue(Schermo.testi(p).toString(), Schermo.testi(p).windowed(2).contains(listOf("La sua impronta", impronta)))
    }

    @Test
    fun unaMenzioneSuonaAncheNelGruppoSilenziato() {
        // Anna adds Bruno to a group and names him there, a group he has silenced; both reach him in one
        // wake-up, through his cassetta. Each phone knows its own number, as the space's book tells it.
        val anna = scrive("anna", ANNA, "Ciao")
        for ((t, n) in listOf(anna to ANNA, app to BRUNO)) t.getSharedPreferences("froway_rubrica", 0).edit().putString("mio_numero", n).commit()
        Forziere(app).nome = "Bruno"
        val g = Gruppi.crea(anna, "Calcetto", listOf(Rubrica.persona(anna, BRUNO.drop(1))!!))!!
        Posta.spedisci(anna, Gruppi.comePersona(anna, g), "testo", "@Bruno porti il pallone?")
        StatoChat.silenzia(app, g.filo, Long.MAX_VALUE)
        tocca("bruno")
        Robolectric.buildService(SvegliaPush::class.java).create().get().onMessageReceived(RemoteMessage(Bundle()))
        assertEquals(setOf("Ciao", "@Bruno porti il pallone?"), avvisi().map { testo(it) }.toSet())
    }

    @Test
    fun laBustaSiApreSoloSulTelefonoACuiE() {
        val id = ChiaviDispositivo.id(app)
        assertTrue(Regex("[0-9A-Za-z-]{8,64}").matches(id))
        tocca("anna")
        val pubAnna = ChiaviDispositivo.pubblica()!!
        val busta = ChiaviDispositivo.chiudi("ciao è 🔒", pubBruno)!!
        assertTrue(busta, Regex("[0-9A-Za-z+/=-]+").matches(busta)) // SigilloTastiera's FORMA: no ':' nor ','
        assertNull(ChiaviDispositivo.chiudi("x", "non una chiave"))
        tocca("carla")
        assertNull(ChiaviDispositivo.apri(busta, pubAnna))
        tocca("bruno")
        assertNull(ChiaviDispositivo.apri(busta, ChiaviDispositivo.pubblica()!!))
        assertNull(ChiaviDispositivo.apri(busta.dropLast(4) + "AAA=", pubAnna))
        assertEquals("ciao è 🔒", ChiaviDispositivo.apri(busta, pubAnna))
    }

    @Test
    fun ilTelefonoSiIscriveAlloSpazioEIlSuoIndirizzoPushLoSegue() {
        // What CasaActivity does at start-up, off the main thread: the key to the space, then the push address.
        val f = Forziere(app)
        Thread {
            val r = ChiaviDispositivo.pubblicaSulTenant(app, "Pixel") { s, a -> Spazio.chiama(f, s, a) }
            if (r.getOrNull()?.optBoolean("ok") == true) Avvisi.registraPush(app, f)
        }.apply { start(); join(10_000) }
        val t = TelefoniFinti.di(codice)[ChiaviDispositivo.id(app)]!!
        assertEquals(listOf("Pixel", pubBruno, ChiaviDispositivo.impronta(pubBruno), FirebaseMessaging.indirizzo),
            listOf(t.nome, t.chiave, t.impronta, t.push))
        // FCM gives the phone a new address: SvegliaPush hands it to the space.
        Robolectric.buildService(SvegliaPush::class.java).create().get().onNewToken("fcm-nuovo")
        assertEquals("fcm-nuovo", t.push)
    }

    @Test
    fun ilControlloViaTorAvvisaSeIlDepositoMostraAltreChiavi() {
        TorFinto.lega(app); ChiaviTorFinte.avvia()
        Sigilli.pubblica(app, subito = true)
        // As the developer screen runs it, off the main thread (which meanwhile binds Tor).
        fun giro(): String {
            var esito = ""
            val t = Thread { esito = ControlloChiavi.giro(app, pausa = false) }.apply { start() }
            val fine = System.currentTimeMillis() + 10_000
            while (t.isAlive && System.currentTimeMillis() < fine) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
            return esito
        }
        fun allarmi() = avvisi().filter { it.channelId == "chiavi" }.map { testo(it) }
        val nessuno = "Contatti controllati: 0, con chiavi diverse: 0."
        if (!firmato) {
            assertEquals("Le mie: non ancora pubblicate. $nessuno", giro()); return
        }
        assertEquals("Le mie: uguali. $nessuno", giro())
        ChiaviTorFinte.altre[ChiaviDispositivo.id(app)] = "un'altra identità"
        assertEquals("Le mie: diverse (prima volta). $nessuno", giro())
        assertEquals(emptyList<String>(), allarmi())
        assertEquals("Le mie: DIVERSE. $nessuno", giro())
        assertTrue(allarmi().single().startsWith("Il deposito mostra ai tuoi contatti chiavi che non sono quelle di questo telefono."))
    }

    @Test
    fun senzaIlCifrarioNativoSiRestaSuLibsignal() {
        assertFalse(Cifrario.pronto())
        assertFalse(ChiaviV2.disponibile())
        assertEquals("libreria cifrario assente", Curve.perche)
        assertSame(CurvaSignal, Curve.attuale())
        // A chat that never used the new cipher is left to libsignal.
        assertNull(MessaggiV2.sigilla(app, "tel1", "ciao", null))
        // A chat that already went v2 is not downgraded: nothing is sealed, so nothing leaves.
        app.getSharedPreferences("froway_v2_sessioni", 0).edit().putBoolean("in_uso|tel2", true).commit()
        val e = runCatching { Sigilli.sigilla(app, "tel2", "ciao") }.exceptionOrNull()
        assertTrue("$e", e is Sigilli.NonSpedire && e.message!!.endsWith("il cifrario nuovo non c'è su questo telefono"))
        // A v2 letter does not open here.
        val g = runCatching { Sigilli.apri(app, "tel1", JSONObject().put("t", "s3").put("m", "AAAA")) }.exceptionOrNull()
        assertTrue("$g", g is Sigillo.Guasto && g.message!!.contains("il cifrario nuovo non c'è"))
    }

    private companion object {
        const val ALIAS = "froway_dispositivo"
        const val BRUNO = "+393330000002"
        const val ANNA = "+393330000001"
        const val CARLA = "+393330000003"
        const val DARIO = "+393330000004"
        const val ELENA = "+393330000005"
    }
}
