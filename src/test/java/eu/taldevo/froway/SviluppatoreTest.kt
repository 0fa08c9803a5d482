package eu.taldevo.froway

import android.app.AlertDialog
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import eu.taldevo.stubs.Finti
import eu.taldevo.stubs.Schermo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** Le opzioni nascoste: si sbloccano dalla pagina dei crediti e si aprono dalle impostazioni. */
@RunWith(RobolectricTestRunner::class)
class SviluppatoreTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun sbloccoEOpzioni() {
        Finti.avvia()
        val crediti = Robolectric.buildActivity(CreditiActivity::class.java, Intent(app, CreditiActivity::class.java)).setup().get()
        // Six taps leave one to go, so the toast counts down and nothing is unlocked yet.
        repeat(6) { Schermo.tocca(crediti, "Versione 0.9") }
        assertEquals("Ancora 1…", ShadowToast.getTextOfLatestToast())
        assertFalse(Sviluppatore.sbloccato(app))
        Schermo.tocca(crediti, "Versione 0.9")
        assertTrue(Sviluppatore.sbloccato(app))

        val imp = Robolectric.buildActivity(ImpostazioniActivity::class.java, Intent(app, ImpostazioniActivity::class.java)).setup().get()
        Schermo.tocca(imp, "Opzioni sviluppatore")
        // The settings screen's started intent builds the activity, so it opens exactly as
        // settings launched it.
        val s = Robolectric.buildActivity(SviluppatoreActivity::class.java, shadowOf(imp).nextStartedActivity).setup().get()
        assertTrue(Schermo.testi(s).any { it.startsWith("Versione 0.9.425491 (") })
        (Schermo.trova(s.window.decorView, "Messaggi col cifrario nuovo")!!.parent.parent as ViewGroup)
            .let { it.getChildAt(it.childCount - 1) as Switch }.performClick()
        // The switch is the last child of the row holding the label; after the click the setting
        // reads off.
        assertFalse(Sviluppatore.messaggiV2(app))
        Schermo.tocca(s, "Prova il deposito")
        // The probe's dialog comes from work off the main thread. Each missing-dialog round idles
        // the main looper and waits 20 ms, about ten seconds at most.
        repeat(500) { if (ShadowAlertDialog.getLatestAlertDialog() == null) { ShadowLooper.idleMainLooper(); Thread.sleep(20) } }
        val esito = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString()
        // Passing esito as the message shows the real text when the pattern fails.
        assertTrue(esito, esito.matches(Regex("Deposito: HTTP 200 in \\d+ ms")))
        Schermo.tocca(s, "Nascondi le opzioni sviluppatore")
        assertTrue(s.isFinishing)
        // Once hidden, a fresh SviluppatoreActivity finishes itself during setup.
        assertTrue(Robolectric.buildActivity(SviluppatoreActivity::class.java).setup().get().isFinishing)
    }

    /** La spia di casa: entra, si guarda attorno, esce, e poi apre i segreti. */
    @Test fun laSpiaEntraInScena() {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        val nuvoletta = View(a)
        val spia = Spia(a)
        var dopo = false
        spia.entraInScena(nuvoletta) { dopo = true }
        // Three seconds of main-looper time let the whole entrance and exit run, so the callback
        // has fired.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        assertTrue(dopo)
        assertEquals(View.GONE, spia.visibility)
        // The animation leaves the other view back at full scale.
        assertEquals(1f, nuvoletta.scaleX)
    }
}
