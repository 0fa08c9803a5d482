/*
 * Robolectric tests for three behaviours: choosing a language on the settings screen, storing a
 * received chat file and handing it to another app through a content URI, and the day and night
 * colour sets of VistaTasti. Each test builds its own activity or object from the application held
 * in ctx. The language test changes a stored choice that outlives the test, so its finally block
 * always puts "it" back.
 */
package eu.taldevo.froway

import android.app.AlertDialog
import android.graphics.Color
import android.os.Looper
import eu.taldevo.stubs.Schermo
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SchermateTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test fun linguaSceltaETradotta() {
        entratoH()
        val a = Robolectric.buildActivity(ImpostazioniActivity::class.java).setup().get()
        // Read again on every call, because each tap on "Lingua" opens a new dialog and only the
        // latest one can be driven.
        fun dialogo() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        try {
            Schermo.tocca(a, "Lingua")
            // Index 1 in the list is the entry whose code the next checks expect to be "en", both
            // as the stored choice and as the active one.
            shadowOf(dialogo()).clickOnItem(1)
            assertEquals("en", Lingua.scelta(ctx)); assertEquals("en", Lingua.attiva(ctx))
            // everything starts again from the home screen, in the new language
            assertTrue(a.isFinishing)
            assertEquals(CasaActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

            // the first drawing asks the phone's translator; the next one shows its words
            val b = Robolectric.buildActivity(ImpostazioniActivity::class.java).setup()
            // Runs pending main-looper work before pause and resume, so the second drawing can
            // show the words the first one asked for.
            shadowOf(Looper.getMainLooper()).idle()
            b.pause().resume()
            // The whole list of texts is the failure message, and the expected strings are only
            // partly translated.
            assertTrue(Schermo.testi(b.get()).toString(), Schermo.testi(b.get()).any { "su FroWay and può scriverti" in it })
            assertTrue("The tuo numero" in Schermo.testi(b.get()))
            // the names of the languages stay as they are, the chosen one ticked
            Schermo.tocca(b.get(), "Lingua")
            val lista = dialogo().listView
            assertEquals(Lingua.SCELTE.map { it.second }, (0 until lista.count).map { lista.adapter.getItem(it).toString() })
            assertEquals(1, lista.checkedItemPosition)
        } finally {
            Lingua.scegli(ctx, "it")
        }
    }

    @Test fun mediaPerUnAltraApp() {
        // as the chats keep a received file and hand it to another app
        val f = Media.nuovoFile(ctx, "doc", Media.estensione("application/pdf", "Fattura.PDF"))
        assertEquals(File(ctx.filesDir, "chat_media"), f.parentFile)
        assertTrue(f.name, f.name.startsWith("doc_") && f.name.endsWith(".pdf"))
        f.writeBytes(ByteArray(1_500_000) { it.toByte() })
        val uri = Media.perUnAltraApp(ctx, f)
        assertEquals("content://eu.taldevo.froway.file/", uri.toString().substringBefore("chat_media"))
        assertEquals(f.name, Media.nome(ctx, uri))
        assertArrayEquals(f.readBytes(), Media.byte(ctx, uri))
        // The file holds 1,500,000 bytes, so a read capped at 1,000,000 gives null rather than a
        // cut-off array.
        assertNull(Media.byte(ctx, uri, 1_000_000))
        // 1,500,000 / 1,000,000 = 1.5, written with a comma, so the size is counted in decimal
        // megabytes.
        assertEquals("1,5 MB", Media.peso(f.length()))
        // An unknown MIME type with the name part "tar-gz" gives "bin", while the PDF case above
        // gives lowercase "pdf" from "Fattura.PDF".
        assertEquals("bin", Media.estensione("application/octet-stream", "archivio.tar-gz"))
    }

    @Test fun tinteDelGiornoEDellaNotte() {
        // Sum of the three channels, from 0 for black to 765 for white, used only to compare
        // brightness.
        fun luce(c: Int) = Color.red(c) + Color.green(c) + Color.blue(c)
        RuntimeEnvironment.setQualifiers("+notnight")
        val giorno = VistaTasti(ctx).tinte
        assertTrue(luce(giorno.tasto) > luce(giorno.testo))
        RuntimeEnvironment.setQualifiers("+night")
        val notte = VistaTasti(ctx).tinte
        assertTrue(luce(notte.tasto) < luce(notte.testo))
        assertTrue(luce(notte.fondo) < luce(giorno.fondo))
    }
}
