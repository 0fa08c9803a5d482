/*
 * Tests channels under Robolectric: opening one from its invite link and joining it, creating one
 * from a WordPress site with all its categories, and notifying new posts. CanaliFinti plays the
 * channel service, creating channels, publishing posts and describing sites. Canali.inVista is
 * shared static state that marks the channel open on screen, so the notification test resets it to
 * 0 at the end.
 */
package eu.taldevo.froway

import android.Manifest
import eu.taldevo.stubs.Schermo.aspetta
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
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

@RunWith(RobolectricTestRunner::class)
class CanaliTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * Each test starts logged in with the Deposito ready.
     */
    @Before fun prima() { Finti.avvia(); entratoH(); assertTrue(Deposito.pronto(ctx)) }

    /**
     * Creates a channel owned by another user ("altro") for amici.example. The returned object
     * carries its id and invito link.
     */
    private fun canaleDiAltri(nome: String) = CanaliFinti.gestisci("altro", "crea",
        JSONObject().put("nome", nome).put("sito", "https://amici.example")).getJSONObject("canale")

    @Test fun ilLinkDiUnCanaleLoMostraEFaEntrare() {
        val c = canaleDiAltri("Notizie degli amici")
        CanaliFinti.pubblica(c.getInt("id"), "Nuova piazza", "https://amici.example/piazza/")
        // The channel is opened through its invite URI as the intent data, the way a tapped link
        // arrives.
        val a = Robolectric.buildActivity(CanaleActivity::class.java,
            Intent(ctx, CanaleActivity::class.java).setData(Uri.parse(c.getString("invito")))).setup().get()
        aspetta { "Nuova piazza" in Schermo.testi(a) }
        Schermo.tocca(a, "Entra nel canale")
        aspetta { "Esci dal canale" in Schermo.testi(a) }
        // Entering leaves the channel marked as the one on screen.
        assertEquals(c.getInt("id"), Canali.inVista)
        assertTrue(Canali.miei(ctx).single { it.id == c.getInt("id") }.membro)
        Schermo.tocca(a, "Nuova piazza")
        // Tapping a post opens its link.
        assertEquals(Uri.parse("https://amici.example/piazza/"), avvioH(a).data)
    }

    @Test fun unCanaleNuovoDaUnSitoWordPressConTutteLeCategorie() {
        // Describes the site as WordPress ("wp") with two category feeds, id, name and feed URL
        // each.
        CanaliFinti.sito("https://amici.example", "Gli amici", "wp",
            listOf(Triple("3", "Sport", "https://amici.example/category/sport/feed"), Triple("4", "Cultura", "https://amici.example/category/cultura/feed")))
        val a = Robolectric.buildActivity(CanaleNuovoActivity::class.java).setup().get()
        Schermo.scrivi(a, "Indirizzo del sito", "https://amici.example/")
        Schermo.tocca(a, "Cerca le categorie")
        // The header names the host and the detected platform.
        aspetta { "Le categorie di amici.example · WordPress" in Schermo.testi(a) }
        Schermo.tocca(a, "Tutte le categorie")
        // Answers the name prompt. The channel is then created and the screen finishes.
        rispondiH("Tutto amici")
        aspetta { a.isFinishing }
        val id = avvioH(a).getIntExtra(CanaleActivity.ID, 0)
        assertEquals("Tutto amici", Canali.miei(ctx).single { it.id == id }.nome)
    }

    @Test fun leNovitaDeiCanaliArrivanoComeNotifiche() {
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val c = canaleDiAltri("Quartiere")
        // Joins with the token at the end of the invite link.
        Canali.entra(ctx, c.getString("invito").substringAfterLast('/'))
        val avvisi = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        CanaliFinti.pubblica(c.getInt("id"), "Festa in piazza", "https://amici.example/festa/")
        assertEquals(1, Canali.avvisaNovita(ctx))
        // The notification id is 700_000 plus the channel id, e.g. channel 12 gives 700012. Its
        // text is the post title.
        assertEquals("Festa in piazza", avvisi.getNotification(700_000 + c.getInt("id")).extras.getString("android.text"))
        ctx.getSystemService(NotificationManager::class.java)!!.cancelAll()
        // Il canale aperto a schermo non suona.
        Canali.inVista = c.getInt("id")
        CanaliFinti.pubblica(c.getInt("id"), "Mercato", "https://amici.example/mercato/")
        assertEquals(1, Canali.avvisaNovita(ctx))
        assertNull(avvisi.getNotification(700_000 + c.getInt("id")))
        // Resets the shared static so later tests do not inherit a channel on screen.
        Canali.inVista = 0
    }
}
