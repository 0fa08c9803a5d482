/*
 * Drives a first-time sign-up under Robolectric, starting from the activity the launcher intent
 * resolves to. It fills the form, waits for the email-code screen and then the WhatsApp-code
 * screen, and takes both codes from SowayFinto. Finally it checks that the app is authenticated
 * and that CasaActivity opens with its tabs. Each screen change is asynchronous, so every step
 * polls with aspetta before going on.
 */
package eu.taldevo.froway

import android.app.Activity
import eu.taldevo.stubs.Schermo.aspetta
import android.content.Intent
import eu.taldevo.accesso.Forziere
import eu.taldevo.stubs.Finti
import eu.taldevo.stubs.Schermo
import eu.taldevo.stubs.SowayFinto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Dal lanciatore: una persona nuova si registra con email e password e arriva alle chat. */
@RunWith(RobolectricTestRunner::class)
class AvvioTest {
    /**
     * The application context for the package lookup and the Forziere check.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun registrazioneDalLanciatore() {
        Finti.avvia()
        // Builds the same MAIN/LAUNCHER intent the system would use, limited to this package.
        val lancio = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() requires exactly one launcher activity. It must be AccessoActivity.
        val info = app.packageManager.queryIntentActivities(lancio, 0).single().activityInfo
        assertEquals(AccessoActivity::class.java.name, info.name)
        // The class name is set on the launcher intent so the resolved activity starts with
        // exactly that intent.
        val a = Robolectric.buildActivity(AccessoActivity::class.java, lancio.setClassName(app, info.name)).setup().get()

        Schermo.tocca(a, "Registrati con email")
        Schermo.scrivi(a, "Il tuo nome", "Dario Neri")
        Schermo.scrivi(a, "Email", "dario@esempio.it")
        Schermo.scrivi(a, "Scegli una password", "segreto123")
        Schermo.scrivi(a, "Il tuo numero", "+39 333 7654321")
        Schermo.tocca(a, "Mandami il codice via email")
        // Sending the email code is asynchronous, so this waits for the next screen's text.
        aspetta("la schermata del codice email") { Schermo.trova(a.window.decorView, "Controlla la tua email") != null }

        // The code is the one SowayFinto recorded for that email. The !! fails the test if no code
        // was sent.
        Schermo.scrivi(a, "Il codice a sei cifre", SowayFinto.codice("dario@esempio.it")!!)
        Schermo.tocca(a, "Conferma")
        aspetta("la schermata del codice WhatsApp") { Schermo.trova(a.window.decorView, "Controlla WhatsApp") != null }

        // The second code is looked up by "+393337654321", the number without the spaces it was
        // typed with.
        Schermo.scrivi(a, "Il codice a sei cifre", SowayFinto.codice("+393337654321")!!)
        Schermo.tocca(a, "Conferma")
        // AccessoActivity finishes once both codes are confirmed. Its next started activity must
        // then be CasaActivity.
        aspetta("l'arrivo a casa") { a.isFinishing }

        assertTrue(Forziere(app).autenticato())
        val casa = shadowOf(a).nextStartedActivity
        assertEquals(CasaActivity::class.java.name, casa.component?.className)
        val c: Activity = Robolectric.buildActivity(CasaActivity::class.java, casa).setup().get()
        // Idles the main looper so content posted while the screen was created is shown before the
        // texts are read.
        ShadowLooper.idleMainLooper()
        // La lista delle chat, con le sue schede.
        assertTrue(Schermo.testi(c).toString(), Schermo.testi(c).containsAll(listOf("Chat", "Chiamate", "Canali")))
    }
}
