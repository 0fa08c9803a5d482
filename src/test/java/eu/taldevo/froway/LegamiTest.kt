/*
 * Checks that a .onion address inside a message becomes one tappable link, which opens plain pages
 * in the Tor browser activity and opens the room for an invite-style address, saving the invite
 * for that room.
 */
package eu.taldevo.froway

import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A .onion address tapped in a message, as Formato makes it tappable. */
@RunWith(RobolectricTestRunner::class)
class LegamiTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A 56-character label plus ".onion", the length of a version 3 onion address.
     */
    private val onion = "stanze" + "x".repeat(50) + ".onion"

    /**
     * Formats the text, requires exactly one clickable span, taps it, and returns the started
     * class with its address or room extra.
     */
    private fun tocca(testo: String): Pair<String?, String?> {
        val v = TextView(app)
        Formato.conLink(v, testo)
        (v.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java) }.single().onClick(v)
        val i = shadowOf(app).nextStartedActivity
        return i.component?.className to (i.getStringExtra(NavigatoreTorActivity.INDIRIZZO) ?: i.getStringExtra("stanza"))
    }

    @Test
    fun unaPaginaSiApreViaTorEUnInvitoApreLaStanza() {
        // The trailing full stop is left out of the link.
        assertEquals(NavigatoreTorActivity::class.java.name to "http://$onion/pagina", tocca("guarda $onion/pagina."))
        val stanza = "0123456789abcdef".repeat(2)
        // An address ending in "/s/#i.", a 40-character invite and a 32-character room opens that
        // room directly.
        assertEquals(StanzaActivity::class.java.name to stanza, tocca("entra: http://$onion/s/#i.${"k".repeat(40)}.$stanza"))
        assertEquals("k".repeat(40), Stanze.stanza(app, stanza)!!.invito)
    }
}
