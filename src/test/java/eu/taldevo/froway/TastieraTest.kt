package eu.taldevo.froway

import android.app.Activity
import eu.taldevo.stubs.Schermo.aspetta
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.os.Bundle
import android.os.PersistableBundle
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.view.inputmethod.InputContentInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import androidx.core.view.inputmethod.EditorInfoCompat
import eu.taldevo.chat.ChiaviDispositivo
import eu.taldevo.chat.PersonaChat
import eu.taldevo.stubs.Finti
import eu.taldevo.stubs.Schermo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.concurrent.TimeUnit
import java.util.Base64

/** La tastiera FroWay aperta sul campo di un'altra app: si scrive toccando i tasti. */
@RunWith(RobolectricTestRunner::class)
class TastieraTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var vista: View
    private lateinit var tasti: VistaTasti
    private lateinit var campo: EditText

    @Before fun prima() = Finti.avvia()

    /** Il campo di un'app, e la tastiera che vi si apre sopra; [ic] avvolge la connessione del campo. */
    private fun apri(ic: (InputConnection, EditorInfo) -> InputConnection = { c, _ -> c }) {
        val info = EditorInfo()
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        campo = EditText(a).apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES }
        a.setContentView(campo)
        val connessione = ic(campo.onCreateInputConnection(info), info)
        val t = Robolectric.setupService(TastieraFroWay::class.java)
        vista = t.onCreateInputView()
        vista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        vista.layout(0, 0, 1080, vista.measuredHeight)
        (t.onCreateInputMethodInterface() as InputMethod).startInput(connessione, info)
        t.onStartInputView(info, false)
        fun cerca(v: View): VistaTasti? = v as? VistaTasti
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { cerca(g.getChildAt(it)) } }
        tasti = cerca(vista)!!
    }

    // Un dito sul tasto: colonna in larghezze di tasto, riga da 0 (le righe sono alte 54 dp, con 3 dp di margine).
    private fun premi(colonna: Float, riga: Int) {
        val d = app.resources.displayMetrics.density
        val x = 3 * d + colonna * (tasti.width - 6 * d) / 10
        val y = 3 * d + (riga + 0.5f) * 54 * d
        for (azione in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            tasti.dispatchTouchEvent(MotionEvent.obtain(0, 0, azione, x, y, 0))
        ShadowLooper.idleMainLooper()
    }

    private fun scrivi(testo: String) = testo.forEach { c ->
        val righe = listOf("qwertyuiop", "asdfghjkl", "zxcvbnm")
        val r = righe.indexOfFirst { c in it }
        if (c == ' ') premi(5.5f, 3) else if (c == '\n') premi(9.25f, 3)
        else premi(listOf(0f, .5f, 1.5f)[r] + righe[r].indexOf(c) + .5f, r)
    }

    private fun tocca(testo: String) {
        Schermo.trova(vista, testo)!!.performClick(); ShadowLooper.idleMainLooper()
    }

    private fun pannello() = Schermo.testi(vista).first()

    /** Si scrive: maiuscola a inizio campo, l'accento che manca, le parole nuove si imparano. */
    @Test fun scriveCorreggeEImpara() {
        apri()
        aspetta("il dizionario") { Dizionario.conosce("casa") }
        scrivi("ciao perche zorbax zorbax zor")
        assertEquals("Ciao perché zorbax zorbax zor", campo.text.toString())
        tocca("zorbax")
        assertEquals("Ciao perché zorbax zorbax zorbax ", campo.text.toString())
    }

    /** 🌐: si scrive nella tastiera, sotto compare tradotto, «Inserisci» lo mette nel campo. */
    @Test fun traduceLaBozza() {
        apri()
        tocca("🌐")
        scrivi("ciao amico\ngrazie")
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        assertEquals("", campo.text.toString())
        assertEquals("Ciao amico\nGrazie▍" + System.lineSeparator() + "= Hello friend\nThanks", pannello())
        tocca("Inserisci")
        assertEquals("Hello friend\nThanks ", campo.text.toString())
        // The next key starts a new draft: the inserted word does not come back, and the next
        // translation goes after a space.
        scrivi("e")
        assertEquals("e▍", pannello().lines().first())
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        tocca("Inserisci")
        assertEquals("Hello friend\nThanks and ", campo.text.toString())
        // Inserisci before the draft's new translation is ready writes nothing and keeps the draft.
        scrivi("grazie")
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
        scrivi(" amico")
        tocca("Inserisci")
        assertEquals("Hello friend\nThanks and ", campo.text.toString())
        assertEquals("grazie amico▍", pannello().lines().first())
    }

    /** 📋: accesa, tiene le copie (non le password); una si fissa, si inserisce, si toglie. */
    @Test fun appunti() {
        apri()
        tocca("📋")
        tocca("Accendi la cronologia")
        val appunti = app.getSystemService(ClipboardManager::class.java)!!
        appunti.setPrimaryClip(ClipData.newPlainText("x", "pane"))
        appunti.setPrimaryClip(ClipData.newPlainText("x", "segreto123").apply {
            description.extras = PersistableBundle().apply { putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true) }
        })
        appunti.setPrimaryClip(ClipData.newPlainText("x", "latte"))
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("latte", "pane"), Appunti.elenco(app).map { it.testo })
        tocca("pane")
        assertEquals("pane", campo.text.toString())
        (Schermo.trova(vista, "pane")!!.parent as ViewGroup).getChildAt(1).performClick()
        tocca("Svuota")
        assertEquals(listOf("FISSATI", "pane", "📌", "✕", "Recenti: niente copiato nell'ultima ora."),
            Schermo.testi(vista).dropWhile { it != "FISSATI" }.take(5))
    }

    /** 🕵: la GIF della spia va al campo che accetta GIF, come contenuto del FileProvider. */
    @Test fun stickerDellaSpia() {
        val presi = ArrayList<InputContentInfo>()
        apri { c, info ->
            EditorInfoCompat.setContentMimeTypes(info, arrayOf("image/gif"))
            object : InputConnectionWrapper(c, false) {
                override fun commitContent(c: InputContentInfo, f: Int, o: Bundle?) = presi.add(c)
            }
        }
        tocca("🕵")
        assertEquals("content://eu.taldevo.froway.file/sticker/sticker_spia.gif", presi.single().contentUri.toString())
        assertTrue(presi.single().description.hasMimeType("image/gif"))
        apri()
        tocca("🕵")
        assertEquals("Questa app non accetta sticker dalla tastiera.", pannello())
    }

    /** 🔒 Segreta: la bozza si chiude per Bruno e va nel campo; «Mostra» la riapre dagli appunti. */
    @Test fun modalitaSegreta() {
        assertTrue(ChiaviDispositivo.assicura())
        val suo = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        Rubrica.aggiungiAltro(app, "+39 333 7654321", listOf(Rubrica.Dispositivo("bruno-telefono-1",
            Base64.getEncoder().encodeToString(suo.public.encoded), "", "")))
        apri()
        tocca("🔒 Segreta")
        tocca("+39 333")
        scrivi("ci vediamo alle otto")
        assertEquals("Ci vediamo alle otto▍", pannello())
        tocca("Cifra")
        aspetta("la cifratura") { !pannello().startsWith("Cifro") }
        val sigillo = campo.text.toString()
        if (GuardiaSignal.problema(app).isNotEmpty()) {
            // senza libsignal il sigillo non parte, e la bozza resta
            assertEquals("", sigillo)
            assertTrue(pannello(), pannello().startsWith("Non riesco a cifrare per +39 333 765 4321"))
            return
        }
        assertTrue(sigillo, sigillo.startsWith("🔒 CONTENUTO PROTETTO\nFW2.${ChiaviDispositivo.id(app)}.bruno-telefono-1:0:"))
        assertEquals("Ci vediamo alle otto", PersonaChat.messaggi(app, "393337654321").single { it.daMe }.testo)
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("x", sigillo))
        tocca("Mostra")
        assertEquals("Tu: Ci vediamo alle otto", pannello())
    }
}
