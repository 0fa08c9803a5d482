package eu.taldevo.accesso

import android.app.Activity
import eu.taldevo.stubs.AgenziaFinta
import eu.taldevo.stubs.GoogleFinto
import eu.taldevo.stubs.SomnioFinto
import eu.taldevo.stubs.SowayFinto
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccessoTest {
    private lateinit var f: Forziere

    @Before fun prima() {
        SowayFinto.avvia(); AgenziaFinta.avvia(); SomnioFinto.avvia()
        f = Forziere(RuntimeEnvironment.getApplication())
        f.svuota()
    }

    @Test fun registraEConfermaPoiRientra() {
        val a = Accesso(f)
        val e1 = a.registra("anna@esempio.it", "Anna", "segreto123", "+393331234567")
        assertFalse(e1.riuscito); val at1 = e1.attesa!!
        assertEquals("email", at1.passo)
        val sbagliato = a.confermaEmail(at1, "000000".takeIf { it != SowayFinto.codice("anna@esempio.it") } ?: "111111")
        assertEquals("Il codice non è giusto.", sbagliato.messaggio); assertSame(at1, sbagliato.attesa)
        val e2 = a.confermaEmail(at1, SowayFinto.codice("anna@esempio.it")!!)
        val at2 = e2.attesa!!
        assertEquals("whatsapp", at2.passo); assertEquals("+393331234567", at2.telefono)
        val e3 = a.confermaNumero(at2, SowayFinto.codice("+393331234567")!!)
        println(e3)
        assertTrue(e3.riuscito); assertTrue(e3.mancanti.isEmpty())
        assertTrue(f.autenticato()); assertTrue(f.haSoway())
        assertEquals(listOf("SoWay", "Portale Agenzia", "Somnio"), f.sistemiCollegati())
        assertFalse(f.codiceWpDaRinnovare())
        f.wpCodiceScadeA = 0; assertTrue(f.codiceWpDaRinnovare())
        val vecchio = f.wpCodice
        assertTrue(a.rinnovaCodiceWp()); assertNotEquals(vecchio, f.wpCodice)

        // again, on a phone with nothing
        f.svuota(); assertFalse(f.autenticato())
        val r1 = a.accediConPassword("anna@esempio.it", "segreto123")
        val r2 = a.confermaEmail(r1.attesa!!, SowayFinto.codice("anna@esempio.it")!!)
        assertEquals("whatsapp", r2.attesa!!.passo)
        assertNull(a.numeroConfermato(r2.attesa!!))
        SowayFinto.rispondeSuWhatsApp("+393331234567", SowayFinto.codice("+393331234567")!!)
        val r3 = a.numeroConfermato(r2.attesa!!)!!
        println(r3)
        assertTrue(r3.riuscito); assertTrue(f.autenticato())
        assertEquals(3, f.sistemiCollegati().size)

        assertEquals("Email o password non corretti.", a.accediConPassword("anna@esempio.it", "sbagliata1").messaggio)
    }

    @Test fun emailSconosciuta() {
        val e = Accesso(f).accediConPassword("nessuno@esempio.it", "segreto123")
        assertFalse(e.riuscito); assertNull(e.attesa); assertEquals("Email o password non corretti.", e.messaggio)
    }

    @Test fun conGoogle() {
        val att = Robolectric.buildActivity(Activity::class.java).setup().get()
        val g = Google(att)
        GoogleFinto.scelta = null
        assertTrue(runBlocking { g.entra(att, false) } is Google.Esito.Annullato)
        GoogleFinto.scelta = "bruno@esempio.it" to "Bruno Bianchi"
        val esito = runBlocking { g.entra(att, false) } as Google.Esito.Riuscito
        val id = esito.identita
        assertEquals("bruno@esempio.it", id.email); assertEquals("Bruno Bianchi", id.nome)
        val a = Accesso(f)
        assertNull(a.accediConGoogle(id.idToken, id.email, id.nome))
        val e1 = a.registra(id.email, id.nome, "", "+393339999999", idTokenGoogle = id.idToken, confermaWhatsapp = true)
        assertEquals("whatsapp", e1.attesa!!.passo)
        val e2 = a.confermaNumero(e1.attesa!!, SowayFinto.codice("+393339999999")!!)
        println(e2)
        assertTrue(e2.riuscito); assertTrue(e2.mancanti.isEmpty())
        f.svuota()
        val id2 = (runBlocking { g.entra(att, true) } as Google.Esito.Riuscito).identita
        val e3 = a.accediConGoogle(id2.idToken, id2.email, id2.nome)!!
        println(e3)
        assertTrue(e3.riuscito); assertEquals(listOf("Somnio"), e3.mancanti)
        assertTrue(f.autenticato())

        // number already taken by Bruno: the code goes to Bruno's email
        f.svuota()
        val e4 = a.registra("carla@esempio.it", "Carla", "segreto123", "+393339999999")
        val e5 = a.confermaEmail(e4.attesa!!, SowayFinto.codice("carla@esempio.it")!!)
        assertTrue(e5.attesa!!.serveTitolare); assertEquals("br***@esempio.it", e5.attesa!!.emailTitolare)
        assertTrue(a.confermaNumero(e5.attesa!!, SowayFinto.codice("bruno@esempio.it")!!).riuscito)
    }
}
