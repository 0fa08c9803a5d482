/*
 * Tests doorbells under Robolectric: creating one with an access code, renaming it, changing its
 * lock and turning it off, printing and sharing its sign, and answering visits. The answers come
 * from the screen, from an AI and from the notification's reply action. Before each test the user
 * is logged in and the Deposito is ready. CampanelliFinti rings a doorbell by its token, records
 * what each side wrote and can write as the visitor. Results are checked through
 * Campanelli.elenco, the visit chat, AiFinta requests and posted notifications.
 */
package eu.taldevo.froway

import android.Manifest
import eu.taldevo.stubs.Schermo.aspetta
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.widget.Switch
import eu.taldevo.accesso.Forziere
import eu.taldevo.stubs.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit.SECONDS

@RunWith(RobolectricTestRunner::class)
class CampanelliTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private lateinit var f: Forziere

    /**
     * Each test gets a logged-in Forziere and requires Deposito.pronto before doing anything.
     */
    @Before fun prima() { Finti.avvia(); f = entratoH(); assertTrue(Deposito.pronto(ctx)) }

    private fun gettone(c: Campanelli.Campanello) = c.indirizzo.substringAfterLast('/')
    /**
     * crea returns a pair whose first element is the new doorbell. The !! fails the test if it is
     * null.
     */
    private fun nuovo(nome: String) = Campanelli.crea(ctx, f, nome, "campanello", emptyList()).first!!

    @Test fun unCampanelloNuovoChiedeUnCodice() {
        val a = Robolectric.buildActivity(CampanelloNuovoActivity::class.java).setup().get()
        Schermo.scrivi(a, "Dove lo attacchi", "Negozio")
        Schermo.tocca(a, "Prima chiede un dato")
        Schermo.scrivi(a, "Cosa deve scrivere", "Numero ordine")
        // "A12, b 7" is expected to split at the comma and trim, keeping case, giving ["A12", "b
        // 7"].
        Schermo.scrivi(a, "I valori ammessi", "A12, b 7")
        Schermo.tocca(a, "Crea il campanello")
        aspetta { a.isFinishing }
        // The new doorbell is identified by the "id" extra of the activity opened after creation.
        val c = Campanelli.elenco(ctx, f).single { it.id == avvioH(a).getIntExtra("id", 0) }
        assertEquals(listOf("A12", "b 7"), c.codici()); assertEquals("Numero ordine", c.etichetta())
    }

    @Test fun ilCampanelloSiRinominaSiSpegneECambiaSerratura() {
        val c = nuovo("Porta")
        val a = Robolectric.buildActivity(CampanelloActivity::class.java, Intent(ctx, CampanelloActivity::class.java).putExtra("id", c.id)).setup().get()
        aspetta { "Nessuno ha ancora suonato." in Schermo.testi(a) }
        Schermo.tocca(a, "Cambia il nome")
        rispondiH("Cancello")
        aspetta { Campanelli.elenco(ctx, f).single { it.id == c.id }.nome == "Cancello" }
        Schermo.tocca(a, "Cambia la serratura")
        rispondiH()
        // A new lock changes the address, so the old token must no longer ring and suona returns
        // null.
        aspetta { Campanelli.elenco(ctx, f).single { it.id == c.id }.indirizzo != c.indirizzo }
        assertNull(CampanelliFinti.suona(gettone(c), "ciao"))
        (vistaH(a) { it is Switch } as Switch).performClick()
        // Clicking the screen's Switch turns the doorbell off, which is awaited through the stored
        // attivo flag.
        aspetta { !Campanelli.elenco(ctx, f).single { it.id == c.id }.attivo }
        Schermo.tocca(a, "Cartello da stampare")
        // The sign screen receives the doorbell id under CartelloActivity.ID.
        assertEquals(c.id, avvioH(a).getIntExtra(CartelloActivity.ID, 0))
    }

    @Test fun ilCartelloSiScriveESiCondivideComePng() {
        // The controller is kept rather than only the activity, so the test can pause it at the
        // end.
        val c = Robolectric.buildActivity(CartelloActivity::class.java, Intent(ctx, CartelloActivity::class.java)
            .putExtra("id", 9).putExtra("nome", "Porta").putExtra("indirizzo", "https://deposito.example/c/abc")).setup()
        Schermo.tocca(c.get(), "+ Testo")
        rispondiH("Suonate qui")
        Schermo.tocca(c.get(), "Condividi")
        aspetta { avvioH(c.get())?.action == Intent.ACTION_CHOOSER }
        // Sharing writes the picture to cacheDir/scatti/cartello.png before the chooser starts.
        assertTrue(File(ctx.cacheDir, "scatti/cartello.png").length() > 0)
        // After the pause, the added text is expected to be saved so Cartello.carica finds it for
        // doorbell 9.
        c.pause()
        assertTrue(Cartello.carica(ctx, 9, "Porta", "").pezzi.any { it.testo == "Suonate qui" })
    }

    @Test fun nellaVisitaSiRispondeESiLeggeIlNuovo() {
        val c = nuovo("Cortile")
        // Ringing returns the visit's chat id, which the screen needs as its "chat" extra.
        val chat = CampanelliFinti.suona(gettone(c), "C'è nessuno?")!!
        val a = Robolectric.buildActivity(VisitaActivity::class.java, Intent(ctx, VisitaActivity::class.java).putExtra("chat", chat).putExtra("nome", "Cortile")).setup().get()
        aspetta { "C'è nessuno?" in Schermo.testi(a) }
        Schermo.scrivi(a, "Rispondi a chi ha suonato", "Arrivo")
        iconaH(a, R.drawable.ic_invia).performClick()
        // The reply must be recorded as sent by "casa" and also shown on the screen.
        aspetta { "casa" to "Arrivo" in CampanelliFinti.letti(chat) && "Arrivo" in Schermo.testi(a) }
        CampanelliFinti.scrive(chat, "Grazie")
        // Advances the main looper three seconds so delayed work on the screen runs and picks up
        // the visitor's new message.
        ShadowLooper.idleMainLooper(3, SECONDS)
        aspetta { "Grazie" in Schermo.testi(a) }
    }

    @Test fun leIstruzioniDelCodiceValgonoAncheScrittoConITrattini() {
        // A doorbell that accepts only the code RT4471, labelled "Ordine".
        val c = Campanelli.crea(ctx, f, "Ritiro", "consegna", listOf("RT4471"), "Ordine").first!!
        Assistenti.salva(ctx, Assistenti.Ai("a1", "Portiere", endpoint = AiFinta.INDIRIZZO, modello = "eco-1"))
        Assistenti.salvaChiave(ctx, AiFinta.INDIRIZZO, AiFinta.chiave())
        Campanelli.impostaAi(ctx, c.id, "a1", "Sei il portiere")
        Campanelli.impostaIstruzioniDelCodice(ctx, c.id, "RT4471", "Il pacco è in portineria")
        // The visitor types "rt-44-71", in lower case with hyphens. It must still match RT4471 for
        // that code's instructions to reach the AI.
        CampanelliFinti.suona(gettone(c), "Dov'è?", "rt-44-71")!!
        // One visit, so avvisaNovita reports exactly one new item.
        assertEquals(1, Campanelli.avvisaNovita(ctx, f))
        // Reads AiFinta.richieste under its lock, since the AI request is made on another thread.
        aspetta { synchronized(AiFinta) { AiFinta.richieste.any { "Il pacco è in portineria" in it.toString() } } }
    }

    @Test fun lAvvisoDellaVisitaSiRispondeDaLi() {
        // Notification permission is granted so the visit alert can actually be posted.
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val c = nuovo("Garage")
        val chat = CampanelliFinti.suona(gettone(c), "Pacco per te")!!
        // Al campanello risponde anche un'AI.
        Assistenti.salva(ctx, Assistenti.Ai("a1", "Portiere", endpoint = AiFinta.INDIRIZZO, modello = "maiuscole-1"))
        Assistenti.salvaChiave(ctx, AiFinta.INDIRIZZO, AiFinta.chiave())
        Campanelli.impostaAi(ctx, c.id, "a1", "Sei il portiere")
        assertEquals(1, Campanelli.avvisaNovita(ctx, f))
        // The maiuscole-1 model answers in capitals, sent on behalf of "casa".
        aspetta { "casa" to "PACCO PER TE" in CampanelliFinti.letti(chat) }
        val avvisi = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        val n = avvisi.allNotifications.single { it.extras.getString("android.title") == "🔔 Garage" }
        val azione = n.actions.single()
        // Builds the reply the way the system would, as RemoteInput results under the
        // Campanelli.RISPOSTA key.
        val risposta = Intent().also { RemoteInput.addResultsToIntent(azione.remoteInputs, it, Bundle().apply { putCharSequence(Campanelli.RISPOSTA, "Lascialo pure") }) }
        azione.actionIntent.send(ctx, 0, risposta)
        // The reply must reach the visitor, and this exact notification must be gone, checked by
        // identity.
        aspetta { "casa" to "Lascialo pure" in CampanelliFinti.letti(chat) && avvisi.allNotifications.none { it === n } }
    }
}
