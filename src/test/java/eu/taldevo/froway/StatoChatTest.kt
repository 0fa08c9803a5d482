/*
 * Exercises StatoChat's per-chat pin, mute, archive, unread and block marks against the
 * Robolectric application, in one test where each step relies on the state the earlier steps left.
 * The helper toggles pinning, and the test checks the limit of three pinned chats, how mute expiry
 * is read and that forgetting a chat clears every mark.
 */
package eu.taldevo.froway

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The per-chat marks of the chat list's long-press menu, called as CasaActivity calls them. */
@RunWith(RobolectricTestRunner::class)
class StatoChatTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A fissataIl of 0L means unpinned, so the call asks to pin; otherwise it asks to unpin. The
     * helper returns fissa's answer.
     */
    private fun fissaOTogli(id: String) = StatoChat.fissa(app, id, StatoChat.fissataIl(app, id) == 0L)

    @Test
    fun alPiuTreFissateIlSilenzioScadeEDimenticareTogliTutto() {
        // With "1", "2" and "g:3" pinned, the fourth request is refused, so the "g:" id takes a
        // place like any other.
        assertEquals(listOf(true, true, true, false), listOf("1", "2", "g:3", "4").map { fissaOTogli(it) })
        assertEquals(0L, StatoChat.fissataIl(app, "4"))
        assertTrue(fissaOTogli("2")) // unpinned: a place frees up
        assertTrue(fissaOTogli("4"))
        assertTrue(StatoChat.fissataIl(app, "4") > 0L)

        // The mute lasts until the given time: future is muted, past is not, Long.MAX_VALUE never
        // expires, and 0L clears it.
        StatoChat.silenzia(app, "4", System.currentTimeMillis() + 8 * 3_600_000L); assertTrue(StatoChat.silenziata(app, "4"))
        StatoChat.silenzia(app, "4", System.currentTimeMillis() - 1); assertFalse(StatoChat.silenziata(app, "4"))
        StatoChat.silenzia(app, "4", Long.MAX_VALUE); assertTrue(StatoChat.silenziata(app, "4"))
        StatoChat.silenzia(app, "4", 0L); assertFalse(StatoChat.silenziata(app, "4"))

        StatoChat.silenzia(app, "4", Long.MAX_VALUE)
        StatoChat.archivia(app, "4", true); StatoChat.segnaDaLeggere(app, "4", true); StatoChat.blocca(app, "4", true)
        // Every mark was set just before, so the next assertion shows dimentica clears each one.
        StatoChat.dimentica(app, "4")
        assertEquals(listOf(false, false, false, false, false), listOf(StatoChat.fissataIl(app, "4") > 0L, StatoChat.silenziata(app, "4"),
            StatoChat.archiviata(app, "4"), StatoChat.daLeggere(app, "4"), StatoChat.bloccata(app, "4")))
        assertTrue(fissaOTogli("5")) // the forgotten chat's place is free again
    }
}
