/*
 * Checks PersonaChat's per-person message store: reading returns messages in their own order, not
 * in the order they were added, and cambia edits the list in place.
 */
package eu.taldevo.froway

import android.content.Context
import eu.taldevo.chat.PersonaChat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PersonaChatTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun iMessaggiRestanoInOrdineERiletti() {
        // Message 2 (time 200) is stored before message 1 (time 100), yet the read below returns
        // "primo" first.
        PersonaChat.aggiungiMessaggio(ctx, "p1", PersonaChat.Messaggio(2, 200, false, "secondo"))
        PersonaChat.aggiungiMessaggi(ctx, "p1", listOf(PersonaChat.Messaggio(1, 100, true, "primo")))
        assertEquals(listOf("primo", "secondo"), PersonaChat.messaggi(ctx, "p1").map { it.testo })
        // cambia: null toglie il messaggio, e dice se qualcosa è cambiato.
        assertEquals(true, PersonaChat.cambia(ctx, "p1") { if (it.id == 1L) null else it })
        // An identity transform leaves every message as it is, so cambia reports no change.
        assertEquals(false, PersonaChat.cambia(ctx, "p1") { it })
        assertEquals(listOf("secondo"), PersonaChat.messaggi(ctx, "p1").map { it.testo })
    }
}
