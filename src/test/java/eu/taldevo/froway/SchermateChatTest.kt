/*
 * Runs the chat screens end to end under Robolectric. Each test signs in a fake account with a
 * space and registers fake phones on the deposit. It then starts an activity the way its caller
 * would, acts through on-screen texts and checks both the stored messages and the sealed letters
 * the other phone can open. pronti must run first, because it starts the fakes, sets codice and
 * fills the address book that amico and Telefono rely on. The firmato flag splits every
 * expectation: when true, a message counts as sent only once it has a bustaId and a matching
 * letter, otherwise nothing may reach the deposit.
 */
package eu.taldevo.froway

import android.Manifest
import eu.taldevo.stubs.Schermo.aspetta
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import eu.taldevo.accesso.Forziere
import eu.taldevo.chat.ChiaviDispositivo
import eu.taldevo.chat.PersonaChat
import eu.taldevo.chat.PersonaChat.Messaggio
import eu.taldevo.stubs.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit

/** The chat screens, started as their callers start them, with Bruno's phone on the deposit. */
@RunWith(RobolectricTestRunner::class)
class SchermateChatTest {
    /**
     * The Robolectric application, shared by the activities, Forziere and every store the tests
     * read.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Computed once per test instance. When problema returns an empty result, tests wait for
     * letters and bustaId > 0. Otherwise they assert bustaId 0, no letters, or a failure toast.
     */
    private val firmato = GuardiaSignal.problema(app).isEmpty()

    /** Another person's phone on the deposit; this phone's key opens what it sealed for it. */
    private inner class Telefono(val numero: String) {
        // A random device id keeps each phone distinct, even when one test creates several.
        val id = UUID.randomUUID().toString()
        // The chat id is the number without its leading plus sign, e.g. +393331234567 gives
        // 393331234567. This is the value passed as the persona extra.
        val chat = numero.drop(1)
        // A fresh secp256r1 public key, X.509-encoded and then Base64. The same string is
        // registered on the deposit, put in the fake address book and used to open letters.
        val chiave: String = Base64.getEncoder().encodeToString(KeyPairGenerator.getInstance("EC")
            .apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair().public.encoded)
        // Initializers run in declaration order, so registration happens after the key exists and
        // before the init block. The returned gettone is the bearer for reading letters.
        private val gettone = deposito("registra", JSONObject().put("dispositivo", id).put("chiave", chiave)).getString("gettone")
        // Makes the number findable in the fake address book with this device id and key.
        init { RubricaFinta.iscrivi(numero, id, chiave) }

        // Reads every letter for this device, opens each busta with chiave and keeps those whose t
        // field equals the type. A busta that does not open fails through the non-null assertion.
        // The deposit order is kept, which is why tests compare whole lists.
        fun lettere(t: String) = deposito("lettere", JSONObject().put("dispositivo", id), gettone).getJSONArray("lettere")
            .let { a -> (0 until a.length()).map { JSONObject(ChiaviDispositivo.apri(a.getJSONObject(it).getString("busta"), chiave)!!) } }
            .filter { it.optString("t") == t }
    }

    /**
     * Posts the JSON body to the given path, adding a bearer header only when a token is given. It
     * then parses the whole response as one JSON object. The body is written before the response
     * is read.
     */
    private fun deposito(p: String, j: JSONObject, g: String? = null): JSONObject {
        val c = URL("https://deposito.example/$p").openConnection() as HttpURLConnection
        c.doOutput = true; g?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        c.outputStream.use { it.write(j.toString().toByteArray()) }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    /**
     * The suffix is drawn from 1,000,000 to 9,999,999 inclusive, so every number is +39333
     * followed by exactly seven digits.
     */
    private fun numero() = "+39333" + (1_000_000..9_999_999).random()
    /**
     * Set only by pronti. Calling amico earlier throws because the property is still
     * uninitialized.
     */
    private lateinit var codice: String

    /** Anna is signed in with her space; Bruno, in its address book, uses FroWay. */
    private fun pronti(): Telefono {
        // Starts the fakes before the account, space and phones below are created in them.
        Finti.avvia()
        // The code is U plus the first eight characters of a UUID. The same code becomes the local
        // part of the email, the user code and the key of the space.
        codice = "U" + UUID.randomUUID().toString().take(8); val token = UUID.randomUUID().toString()
        // The fake account is keyed by its email and holds the name, a random number, the code,
        // the token and a space opened with that code and token.
        SowayFinto.conti["$codice@esempio.it"] = SowayFinto.Conto("$codice@esempio.it", "", "Anna", numero(), codice, token, SpazioFinto.apri(codice, token))
        // Storing the sign-in in Forziere is what makes the screens treat the user as signed in
        // with a space.
        Forziere(app).apply { email = "$codice@esempio.it"; sowaySito = SpazioFinto.SITO; sowayToken = token; sowayUserCode = codice }
        // Device keys must exist before any message is sealed or published.
        assertTrue(ChiaviDispositivo.assicura())
        // Both the contacts permission and the use-the-space setting are needed before
        // Rubrica.aggiorna can import contacts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        Rubrica.impostaUsaLoSpazio(app, true)
        return amico("Bruno")
    }

    /**
     * Registers a new phone, adds it as a contact in the space under codice and refreshes Rubrica,
     * asserting success. The contact is therefore known locally before any chat with it is opened.
     */
    private fun amico(nome: String) = Telefono(numero()).also {
        RubricaFinta.contatto(codice, nome, it.numero); assertTrue(Rubrica.aggiorna(app, Forziere(app)).riuscito)
    }

    /**
     * The class is set on the given intent, so an intent captured from aperta can be replayed.
     * setup runs the activity through create, start and resume.
     */
    private fun <T : Activity> apri(c: Class<T>, i: Intent = Intent(app, c)): T = Robolectric.buildActivity(c, i.setClass(app, c)).setup().get()
    /**
     * Each pair becomes a string extra. For example, bozza to a text prefills the message field.
     */
    private fun chat(id: String, vararg extra: Pair<String, String>) =
        apri(ConversazioneActivity::class.java, Intent().putExtra("persona", id).apply { extra.forEach { putExtra(it.first, it.second) } })

    /**
     * Joins every on-screen text with a vertical bar. Substring checks therefore require the
     * expected texts to be adjacent and in screen order.
     */
    private fun testi(a: Activity) = Schermo.testi(a).joinToString("|")
    /**
     * The full joined text is the failure message, so a mismatch shows what the screen really
     * held.
     */
    private fun vede(a: Activity, t: String) = assertTrue(testi(a), testi(a).contains(t))
    /**
     * Writes an opaque 40x30 ARGB bitmap as a PNG into the cache directory and returns the file.
     */
    private fun png(nome: String) = File(app.cacheDir, nome).apply {
        outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    private fun scrive(id: String, vararg m: Messaggio) = PersonaChat.aggiungiMessaggi(app, id, m.toList())
    private fun msgs(id: String) = PersonaChat.messaggi(app, id)
    /**
     * Each dialog helper reads the newest dialog, so chained choices always act on the one just
     * opened.
     */
    private fun dialogo() = ShadowAlertDialog.getLatestAlertDialog()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun aperta(): Intent = shadowOf(app).nextStartedActivity

    /**
     * Depth-first and pre-order: a view that matches is returned before its children are searched,
     * children are visited in index order, and a leaf without a match gives null.
     */
    private fun <T> cerca(v: View, c: Class<T>, se: (T) -> Boolean = { true }): T? = if (c.isInstance(v) && se(c.cast(v))) c.cast(v)
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { cerca(g.getChildAt(it), c, se) } }
    /**
     * Matches an EditText whose hint contains the given text. A field without a hint never
     * matches.
     */
    private fun campo(v: View, hint: String) = cerca(v, EditText::class.java) { it.hint?.contains(hint) == true }

    /** The icon beside a field: 0 the first of its row, -1 the last. */
    private fun accanto(a: Activity, hint: String, quale: Int) =
        (campo(a.window.decorView, hint)!!.parent as ViewGroup).let { it.getChildAt(if (quale < 0) it.childCount - 1 else quale) }.performClick()

    /**
     * Fills the message field, then clicks the last icon of its row, which these tests use as the
     * send button.
     */
    private fun manda(a: Activity, testo: String) { Schermo.scrivi(a, "Messaggio", testo); accanto(a, "Messaggio", -1) }

    /**
     * Climbs from the view showing the text to the nearest long-clickable ancestor, such as a
     * whole row. Idling afterwards lets the menu dialog appear before scegli reads it.
     */
    private fun tieni(a: Activity, testo: String) {
        var v: View? = Schermo.trova(a.window.decorView, testo)
        while (v != null && !v.isLongClickable) v = v.parent as? View
        v!!.performLongClick(); ShadowLooper.idleMainLooper()
    }

    /**
     * Picks the item whose text equals voce exactly. If it is absent, check fails and lists the
     * items present. Idling runs the choice, so a second dialog it opens becomes the latest.
     */
    private fun scegli(voce: String) {
        val d = shadowOf(dialogo())
        d.clickOnItem(d.items.indexOfFirst { it.toString() == voce }.also { check(it >= 0) { "$voce? ${d.items.toList()}" } })
        ShadowLooper.idleMainLooper()
    }

    /**
     * Presses the positive button of the newest dialog and idles so its action completes.
     */
    private fun conferma() { dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper() }

    @Test
    fun casaElencaLeChatCercaEApre() {
        // Two contacts with one message each exercise the ordering and the search of the home
        // list.
        val bruno = pronti()
        val carla = amico("Carla")
        scrive(carla.chat, Messaggio(1, 1000, true, "Buongiorno Carla", letto = true))
        scrive(bruno.chat, Messaggio(2, 2000, false, "Ciao Anna", rif = "r1"))
        val casa = apri(CasaActivity::class.java)
        // start-up: this phone's key is published to the space
        aspetta { ChiaviDispositivo.id(app) in TelefoniFinti.di(codice) }
        // The chat whose message is later (2000 against 1000) is expected above the other. The 1
        // follows its only message, the one not marked letto.
        vede(casa, "Bruno|00:00|Ciao Anna|1|C|Carla|00:00|Buongiorno Carla")
        // The lowercase query still finds Buongiorno Carla and hides the other row, so matching
        // ignores case.
        Schermo.scrivi(casa, "Cerca", "buongiorno")
        assertFalse(testi(casa).contains("Bruno")); vede(casa, "Buongiorno Carla")
        // Clearing the search brings the other row back before it is tapped.
        Schermo.scrivi(casa, "Cerca", "")
        Schermo.tocca(casa, "Ciao Anna")
        val i = aperta()
        // Comparing pairs checks the started activity and its persona extra in one assertion.
        assertEquals(ConversazioneActivity::class.java.name to bruno.chat, i.component!!.className to i.getStringExtra("persona"))
    }

    @Test
    fun conversazioneMandaLaBozza() {
        val bruno = pronti()
        val c = chat(bruno.chat, "bozza" to "Ciao Bruno")
        // With a draft, the header shows the initial, name and number, followed by the prefilled
        // text.
        assertTrue(testi(c), testi(c).startsWith("B|Bruno|${bruno.numero}|Ciao Bruno"))
        accanto(c, "Messaggio", -1)
        // The sent text must be followed by an hh:mm time and the hint of the now empty field.
        aspetta { testi(c).matches(Regex(".*\\|Ciao Bruno\\|\\d\\d:\\d\\d\\|Messaggio")) }
        aspetta { msgs(bruno.chat).any { it.daMe && it.testo == "Ciao Bruno" && (!firmato || it.bustaId > 0) } }
        val m = msgs(bruno.chat).single()
        // The letter carries the text in d and the message's rif in i.
        if (firmato) assertEquals(listOf("Ciao Bruno" to m.rif), bruno.lettere("testo").map { it.getString("d") to it.getString("i") })
        else { assertEquals(0, m.bustaId); assertEquals(emptyList<JSONObject>(), bruno.lettere("testo")) }
    }

    @Test
    fun casaSenzaAccessoOSenzaSpazio() {
        // Without any sign-in, the home screen finishes at once and starts AccessoActivity.
        Finti.avvia()
        assertTrue(apri(CasaActivity::class.java).isFinishing)
        assertEquals(AccessoActivity::class.java.name, aperta().component!!.className)
        // Signed in with only a wp token and no space, the home screen stays and offers to
        // complete the account. Tapping that finishes it and starts an intent with completa set to
        // true.
        Forziere(app).apply { email = "wp@esempio.it"; wpToken = "t" }
        val casa = apri(CasaActivity::class.java)
        Schermo.tocca(casa, "Completa l'account")
        assertTrue(casa.isFinishing)
        assertTrue(aperta().getBooleanExtra("completa", false))
    }

    @Test
    fun casaTieniPremutoFissaLeggiArchiviaElimina() {
        val bruno = pronti()
        val carla = amico("Carla")
        scrive(carla.chat, Messaggio(1, 1000, false, "Da Carla", rif = "c1", letto = true))
        scrive(bruno.chat, Messaggio(2, 2000, false, "Da Bruno", rif = "b1"))
        val casa = apri(CasaActivity::class.java)
        // After pinning, the older chat moves to the top and a pin appears before its time.
        tieni(casa, "Da Carla"); scegli("Fissa in alto")
        vede(casa, "Carla|📌 00:00|Da Carla|B|Bruno")
        tieni(casa, "Da Bruno"); scegli("Segna come letta")
        aspetta { PersonaChat.nonLetti(app, bruno.chat).isEmpty() }
        // Marking a chat read also sends a letto letter whose ids hold the rif b1.
        if (firmato) aspetta { bruno.lettere("letto").map { it.getJSONArray("ids").toString() } == listOf("[\"b1\"]") }
        // An archived chat leaves the main list and is reachable only under the archive entry,
        // which counts 1.
        tieni(casa, "Da Bruno"); scegli("Archivia")
        assertFalse(testi(casa).contains("Bruno"))
        Schermo.tocca(casa, "Archiviate · 1")
        vede(casa, "Da Bruno"); assertFalse(testi(casa).contains("Carla"))
        // Deleting needs the confirmation dialog. It removes every stored message of that chat and
        // leaves the other chat listed.
        tieni(casa, "Da Bruno"); scegli("Elimina chat"); conferma()
        assertEquals(emptyList<Messaggio>(), msgs(bruno.chat))
        vede(casa, "Da Carla")
    }

    @Test
    fun conversazioneStellaReazioneEliminazione() {
        val bruno = pronti()
        scrive(bruno.chat,
            Messaggio(1, 1000, false, "Vieni domani?", rif = "r1"),
            Messaggio(2, 2000, true, "Forse", rif = "r2"))
        // Reads the store on each call, so every check sees the latest state.
        fun msg(rif: String) = msgs(bruno.chat).firstOrNull { it.rif == rif }
        val c = chat(bruno.chat)
        tieni(c, "Vieni domani?"); scegli("Segna come importante")
        assertTrue(msg("r1")!!.importante)
        val imp = apri(ImportantiActivity::class.java)
        // The important-messages list shows name and time before the starred text. Tapping it
        // opens the chat.
        vede(imp, "|Bruno · 00:00|Vieni domani?")
        Schermo.tocca(imp, "Vieni domani?")
        assertEquals(bruno.chat, aperta().getStringExtra("persona"))
        tieni(c, "Vieni domani?"); scegli("Reagisci"); scegli("👍")
        aspetta { msg("r1")!!.reazioneMia == "👍" && testi(c).contains("|👍|") }
        // The reaction letter joins the target rif a and the emoji e, giving r1👍.
        if (firmato) aspetta { bruno.lettere("reazione").map { it.getString("a") + it.getString("e") } == listOf("r1👍") }
        tieni(c, "Vieni domani?"); scegli("Rispondi"); manda(c, "Sì")
        aspetta { testi(c).contains("|Vieni domani?|Sì|") }
        // A reply stores the quoted message's rif in rispostaA and its text in citazione.
        assertTrue(msgs(bruno.chat).any { it.testo == "Sì" && it.rispostaA == "r1" && it.citazione == "Vieni domani?" })
        // Deleting for everyone depends on the letter. When firmato, the message turns into a
        // deleted marker and a cancella letter names r2. Otherwise a toast explains the failure
        // and the text stays.
        tieni(c, "Forse"); scegli("Elimina"); scegli("Elimina per tutti")
        if (firmato) {
            aspetta { msg("r2")!!.eliminato && testi(c).contains("Messaggio eliminato") }
            assertEquals(listOf("r2"), bruno.lettere("cancella").map { it.getString("a") })
        } else {
            aspetta { toast() == "Non sono riuscito ad avvisare: il messaggio resta." }
            assertEquals("Forse", msg("r2")!!.testo)
        }
        tieni(c, "Vieni domani?"); scegli("Elimina"); scegli("Elimina per me")
        // Deleting for me removes the message from the local store only.
        aspetta { msg("r1") == null }
    }

    @Test
    fun messaggiATempo() {
        val bruno = pronti()
        // scadeIl 5000 is long past, so Tempo.pulisci later removes this message.
        scrive(bruno.chat, Messaggio(1, 1000, false, "scaduto", scadeIl = 5000))
        val c = chat(bruno.chat)
        (Schermo.trova(c.window.decorView, "Bruno")!!.parent.parent as ViewGroup).let { it.getChildAt(it.childCount - 1) }.performClick()
        // The last child of the header row opens the chat menu, in which the timer is set.
        scegli("Messaggi a tempo"); scegli("5 minuti")
        aspetta { testi(c).contains("|⏱ 5 minuti|") }
        // Five minutes are stored as 300 seconds per chat.
        assertEquals(300, Tempo.secondi(app, bruno.chat))
        vede(c, "Hai attivato l'autodistruzione dei messaggi: i nuovi messaggi spariscono dopo 5 minuti.")
        if (firmato) assertEquals(listOf(300), bruno.lettere("tempo").map { it.getInt("sec") })
        manda(c, "Sparirò")
        aspetta { msgs(bruno.chat).any { it.testo == "Sparirò" && (!firmato || it.bustaId > 0) } }
        val m = msgs(bruno.chat).first { it.testo == "Sparirò" }
        // A new message expires 300 s = 300,000 ms after its own timestamp.
        assertEquals(300_000L, m.scadeIl - m.quando)
        if (firmato) assertEquals(listOf(300), bruno.lettere("testo").map { it.getInt("x") })
        Tempo.pulisci(app)
        // After cleaning, only the system notice about the timer and the fresh message remain. The
        // expired message at 1000 is gone.
        assertEquals(listOf("sistema", "Sparirò"), msgs(bruno.chat).map { if (it.tipo == "sistema") it.tipo else it.testo })
    }

    @Test
    fun formatoAnteprimaEChiScrive() {
        val bruno = pronti()
        val url = PagineFinte.pubblica("Festa in piazza", "Sabato alle 21")
        scrive(bruno.chat,
            Messaggio(1, 1000, false, "Guarda $url.", rif = "r1"),
            Messaggio(2, 2000, false, "<b>grassetto</b> e <i>corsivo</i><script>x()</script>", rif = "r2"),
            Messaggio(3, 3000, false, "**forte** e `codice`", rif = "ai-3"),
            Messaggio(4, 4000, false, "**resta** 1 < 2 & 3 > 2", rif = "r4"))
        val c = chat(bruno.chat)
        // The link points at this machine itself: no card is fetched for it.
        aspetta { Anteprime.provata(app, url) }
        // No fake page was visited, so no preview card was fetched for the link.
        assertEquals(0, PagineFinte.visite.values.sum())
        assertFalse(testi(c).contains("Festa in piazza"))
        // HTML tags are stripped and the script text is dropped. Markdown is rendered for the
        // message whose rif starts with ai-, while the same markup in r4 stays literal, as do <, &
        // and >.
        vede(c, "|grassetto e corsivo|00:00|forte e codice|00:00|**resta** 1 < 2 & 3 > 2|")
        Scrivendo.arriva(app, bruno.chat, bruno.chat)
        // Two seconds of idling let the typing notice reach the header.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertTrue(testi(c).startsWith("B|Bruno|sta scrivendo…|"))
        Schermo.scrivi(c, "Messaggio", "C"); Schermo.scrivi(c, "Messaggio", "Ci")
        // Two keystrokes in a row produce a single scrive letter.
        if (firmato) aspetta { bruno.lettere("scrive").size == 1 }
    }

    @Test
    fun sfondoDellaChat() {
        val bruno = pronti()
        // Each call opens a new chat activity, so it reflects the current background setting. The
        // path leads from the field's grandparent to the first child of its first child.
        fun dietro() = ((campo(chat(bruno.chat).window.decorView, "Messaggio")!!.parent.parent as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0) as ImageView
        assertTrue(dietro().drawable is LayerDrawable)
        Sfondo.usaColore(app, Sfondo.COLORI[2].second)
        // Choosing COLORI[2] is expected to give a plain opaque black ColorDrawable.
        assertEquals(0xFF000000.toInt(), (dietro().drawable as ColorDrawable).color)
        assertTrue(Sfondo.usaFoto(app, Uri.fromFile(png("mare.png"))))
        // A photo background is drawn as a bitmap with a colour filter over it.
        assertTrue(dietro().let { it.drawable is BitmapDrawable && it.colorFilter != null })
    }

    @Test
    fun fotoDaVedereUnaVolta() {
        val bruno = pronti()
        // The file only needs to exist: the test checks that viewing deletes it.
        val f = File(app.filesDir, "foto.jpg").apply { writeBytes(ByteArray(16)) }
        scrive(bruno.chat, Messaggio(1, 1000, false, "", tipo = "immagine",
            percorso = f.path, mime = "image/jpeg", rif = "u1", unaVolta = true))
        val c = chat(bruno.chat)
        Schermo.tocca(c, "① Foto · tocca per aprire")
        ShadowDialog.getLatestDialog().dismiss(); ShadowLooper.idleMainLooper()
        aspetta { testi(c).contains("|① Foto · aperto|") }
        // Opening a view-once photo deletes its file and empties the stored percorso.
        assertFalse(f.exists()); assertEquals("", msgs(bruno.chat).single().percorso)
        if (firmato) aspetta { bruno.lettere("aperto").map { it.getString("a") } == listOf("u1") }
    }

    @Test
    fun unaFotoPassaDallEditorEParte() {
        val bruno = pronti()
        val c = chat(bruno.chat)
        // The first icon of the row opens the attachment menu. Foto o video starts a GET_CONTENT
        // request for a result.
        accanto(c, "Messaggio", 0); scegli("Foto o video")
        val scelta = shadowOf(c).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, scelta.action)
        // Answering with the 40x30 PNG makes the chat start the editor for an image.
        shadowOf(c).receiveResult(scelta, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png("scelta.png"))))
        val verso = shadowOf(c).nextStartedActivityForResult.intent
        assertEquals("immagine", verso.getStringExtra(EditorActivity.TIPO))
        val e = Robolectric.buildActivity(EditorActivity::class.java, verso).setup().get()
        // Editing must wait until the editor view has loaded the photo.
        aspetta { cerca(e.window.decorView, EditorVista::class.java)!!.foto != null }
        Schermo.tocca(e, "Ruota"); Schermo.tocca(e, "Ritaglia"); Schermo.tocca(e, "Taglia qui")
        // Tapping 1 is what makes the sent message view-once (unaVolta true, u 1 in the letter).
        Schermo.tocca(e, "1"); Schermo.scrivi(e, "didascalia", "Al mare")
        // The send icon is clicked again on every retry until the editor finishes.
        aspetta { accanto(e, "didascalia", -1); e.isFinishing }
        val esito = shadowOf(e).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(e).resultCode)
        val misure = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(esito.getStringExtra(EditorActivity.FILE), misure)
        // Only the bounds are decoded. The 25x35 result is taller than wide, unlike the 40x30
        // source, so both the rotation and the crop show in the output.
        assertEquals(25 to 35, misure.outWidth to misure.outHeight)
        shadowOf(c).receiveResult(verso, Activity.RESULT_OK, esito)
        aspetta { msgs(bruno.chat).any { it.tipo == "immagine" && (!firmato || it.bustaId > 0) } }
        val m = msgs(bruno.chat).single()
        assertEquals("Al mare" to true, m.testo to m.unaVolta)
        // Once the image has been sent, the editor's output file is removed.
        assertFalse(File(esito.getStringExtra(EditorActivity.FILE)!!).exists())
        if (firmato) assertEquals(listOf("Al mare|1|true"), bruno.lettere("immagine").map { "${it.getString("c")}|${it.getInt("u")}|${it.has("dep")}" })
    }

    @Test
    fun laBollaApreLaChatInFinestra() {
        val bruno = pronti()
        scrive(bruno.chat, Messaggio(1, 1000, false, "Ci sei?", rif = "r1"))
        // Overlay permission lets Bolla add its window.
        ShadowSettings.setCanDrawOverlays(true)
        Bolla.avvia(app)
        try {
            assertTrue(Bolla.accesa(app))
            // The bubble is taken as the last TextView window. It shows the unread count 1.
            val bolla = WindowManagerGlobal.getInstance().windowViews.filterIsInstance<TextView>().last()
            aspetta { bolla.text == "1" }
            // A tap is a down and an up at (5, 5), with the looper idled after each event.
            fun tocca() = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
                bolla.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 5f, 5f, 0)); ShadowLooper.idleMainLooper()
            }
            tocca()
            val i = aperta()
            assertEquals(ConversazioneBollaActivity::class.java.name to bruno.chat, i.component!!.className to i.getStringExtra("persona"))
            val b = apri(ConversazioneBollaActivity::class.java, i)
            vede(b, "Ci sei?")
            // in the window: back, face, name and menu, no calls
            assertEquals(4, (Schermo.trova(b.window.decorView, "Bruno")!!.parent.parent as ViewGroup).childCount)
            // A second tap on the bubble closes the windowed chat.
            tocca()
            assertTrue(b.isFinishing)
        } finally { Bolla.ferma(app) }
    }

    @Test
    fun contattiScriviAUnNumero() {
        pronti()
        // This phone is registered but is not among the contacts, so it can be reached only by its
        // number.
        val carla = Telefono(numero())
        val a = apri(ContattiActivity::class.java)
        vede(a, "|Nuovo gruppo|"); vede(a, "|Contatti su FroWay|B|Bruno|")
        // This local function shadows the view search of the same name inside this test.
        fun cerca(n: String) {
            Schermo.tocca(a, "Scrivi a un numero")
            (shadowOf(dialogo()).view as EditText).setText(n); conferma()
        }
        cerca("+39 02 1234 5678")
        // The typed number loses its spaces (+39 02 1234 5678 becomes +390212345678). It belongs
        // to no registered phone.
        aspetta { toast() == "+390212345678 non usa FroWay, o ha scelto di non farsi trovare." }
        cerca(carla.numero)
        aspetta { a.isFinishing }
        assertEquals(carla.chat, aperta().getStringExtra("persona"))
        // A number found this way is kept among the other people with exactly its one device.
        assertEquals(listOf(carla.id), Rubrica.altri(app).single().dispositivi.map { it.deviceId })
    }

    @Test
    fun infoContattoBloccaESvuota() {
        val bruno = pronti()
        scrive(bruno.chat, Messaggio(1, 1000, false, "Ciao", rif = "r1"))
        val info = Intent().putExtra("persona", bruno.chat)
        val p = apri(PersonaActivity::class.java, info)
        vede(p, "|Bruno|${bruno.numero}|")
        Schermo.tocca(p, "Blocca")
        assertTrue(StatoChat.bloccata(app, bruno.chat))
        manda(chat(bruno.chat), "Ci sei?")
        // Sending to a blocked contact is refused with a toast.
        aspetta { toast() == "Hai bloccato Bruno: sbloccala per scriverle." }
        val p2 = apri(PersonaActivity::class.java, info)
        // Clearing needs confirmation, then the info screen finishes and the chat is empty.
        Schermo.tocca(p2, "Svuota la chat"); conferma()
        assertTrue(p2.isFinishing)
        assertEquals(emptyList<Messaggio>(), msgs(bruno.chat))
    }

    @Test
    fun nuovoGruppoConMenzione() {
        val bruno = pronti()
        val n = apri(GruppoNuovoActivity::class.java)
        Schermo.tocca(n, "Crea il gruppo")
        // The name is validated before the members, so each toast names the first thing missing.
        assertEquals("Dai un nome al gruppo.", toast())
        Schermo.scrivi(n, "Nome del gruppo", "Calcetto"); Schermo.tocca(n, "Crea il gruppo")
        assertEquals("Scegli almeno una persona.", toast())
        Schermo.tocca(n, "Bruno"); Schermo.tocca(n, "Crea il gruppo")
        aspetta { n.isFinishing }
        val g = Gruppi.tutti(app).single()
        assertEquals("g:${g.id}", aperta().getStringExtra("persona"))
        // The creator comes first as admin, and the added contact is a plain member.
        assertEquals(listOf(true, false), g.membri.map { it.admin })
        assertEquals(listOf("Hai creato il gruppo «Calcetto»"), msgs(g.filo).map { it.testo })
        if (firmato) assertEquals(listOf(g.id), bruno.lettere("g-invito").map { it.getString("g") })
        val c = chat(g.filo)
        manda(c, "@Bruno ci sei?")
        aspetta { msgs(g.filo).any { it.testo == "@Bruno ci sei?" && (!firmato || it.bustaId > 0) } }
        // The text letter carries the group id in g and the mentioned numbers in m.
        if (firmato) assertEquals(listOf("${g.id} [\"${bruno.numero}\"]"), bruno.lettere("testo").map { it.getString("g") + " " + it.getJSONArray("m") })
        // a newer card from Bruno, a plain member: a new name goes through, but not new devices for Carla
        val carla = amico("Carla")
        Gruppi.aggiungi(app, g, listOf(Rubrica.persona(app, carla.chat)!!))
        // Each card is built from the current group with versione raised by one and delivered as
        // if it came from Bruno's number. The result says whether the card was taken.
        fun daBruno(cambio: (Gruppi.Gruppo) -> Gruppi.Gruppo) = Gruppi.arrivaScheda(app, bruno.numero,
            cambio(Gruppi.gruppo(app, g.id)!!).let { it.copy(versione = it.versione + 1) }.json())
        assertFalse(daBruno { it.copy(membri = it.membri.map { m ->
            if (m.id == carla.chat) m.copy(dispositivi = listOf(Rubrica.Dispositivo("altro", "chiave-altra", "", ""))) else m }) })
        assertTrue(daBruno { it.copy(nome = "Calcetto giovedì") })
        // After the rejected card, Carla still has only her own device.
        assertEquals(listOf(carla.id), Gruppi.gruppo(app, g.id)!!.membro(carla.numero)!!.dispositivi.map { it.deviceId })
    }

    @Test
    fun iMessaggiPartonoNellOrdineScritto() {
        val bruno = pronti()
        val c = chat(bruno.chat)
        val scritti = (1..5).map { "numero $it" }
        scritti.forEach { manda(c, it) }
        // Waits for all five messages, each with a bustaId when firmato, before checking order.
        aspetta { msgs(bruno.chat).count { !firmato || it.bustaId > 0 } == 5 }
        assertEquals(scritti, msgs(bruno.chat).map { it.testo })
        if (firmato) assertEquals(scritti, bruno.lettere("testo").map { it.getString("d") })
    }

    @Test
    fun unComandoNelGruppoSiEseguePerNota() {
        val bruno = pronti()
        val g = Gruppi.crea(app, "Calcetto", listOf(Rubrica.persona(app, bruno.chat)!!))!!
        val c = chat(g.filo)
        manda(c, "/nome Cena del 1999")
        // A slash command runs locally: the name changes, a system note says Fatto. and no text
        // letter is sent.
        aspetta { testi(c).contains("|Hai cambiato il nome in «Cena del 1999»|Fatto.|") }
        assertEquals("Cena del 1999", Gruppi.gruppo(app, g.id)!!.nome)
        assertTrue(msgs(g.filo).all { it.tipo == "sistema" })
        if (firmato) assertEquals(emptyList<JSONObject>(), bruno.lettere("testo"))
    }

    @Test
    fun unAiChiamataPerNomeScriveAlPostoMio() {
        val bruno = pronti()
        // The expected strings show the fake reply as a fixed prefix plus the request in upper
        // case. For example, @Olga scrivi un saluto per Piero becomes COSA TI CHIEDO: SCRIVI UN
        // SALUTO PER PIERO.
        val olga = Assistenti.nuova("Olga").copy(endpoint = AiFinta.INDIRIZZO, modello = "maiuscole-1")
        Assistenti.salvaChiave(app, AiFinta.INDIRIZZO, AiFinta.chiave()); Assistenti.salva(app, olga)
        val c = chat(bruno.chat)
        // "Manda subito" off: the AI's text waits in the field, the command does not go
        manda(c, "@Olga scrivi un saluto per Piero")
        aspetta { campo(c.window.decorView, "Messaggio")!!.text.toString() == "COSA TI CHIEDO: SCRIVI UN SALUTO PER PIERO" }
        // Without immediate sending, neither the command nor the reply is stored.
        assertEquals(emptyList<Messaggio>(), msgs(bruno.chat))
        Assistenti.salva(app, olga.copy(mandaSubito = true))
        // The lowercase name followed by a colon is matched too. With mandaSubito, the reply is
        // sent as the only message.
        manda(c, "@olga: un saluto")
        aspetta { msgs(bruno.chat).any { it.testo == "COSA TI CHIEDO: UN SALUTO" && (!firmato || it.bustaId > 0) } }
        assertEquals(1, msgs(bruno.chat).size)
        if (firmato) assertEquals(listOf("COSA TI CHIEDO: UN SALUTO"), bruno.lettere("testo").map { it.getString("d") })
    }

    @Test
    fun gruppoColonnaInfoEChatAccanto() {
        val bruno = pronti()
        val g = Gruppi.crea(app, "Calcetto", listOf(Rubrica.persona(app, bruno.chat)!!))!!
        scrive(g.filo, Messaggio(5, 5000, false, "Ci sono", rif = "r5", autore = bruno.numero))
        // The landscape qualifier is what shows the info column beside the group chat.
        RuntimeEnvironment.setQualifiers("+land")
        val c = chat(g.filo)
        vede(c, "|Calcetto|2 membri|Info e impostazioni|")
        Schermo.tocca(c, "Info e impostazioni")
        val ga = apri(GruppoActivity::class.java, aperta())
        vede(ga, "|Calcetto|Gruppo · 2 membri|")
        Schermo.tocca(ga, "Cambia il nome")
        (shadowOf(dialogo()).view as EditText).setText("Calcetto giovedì"); conferma()
        aspetta { testi(ga).contains("|Calcetto giovedì|") }
        // The group starts at versione 1, and one rename raises it to 2.
        assertEquals(2, Gruppi.gruppo(app, g.id)!!.versione)
        // Each group change sends a g-invito letter with the full card: first the old name, then
        // the new one.
        if (firmato) assertEquals(listOf("Calcetto", "Calcetto giovedì"), bruno.lettere("g-invito").map { it.getJSONObject("scheda").getString("nome") })
        // the chat beside the group's page
        val pagina = Robolectric.buildActivity(Activity::class.java).setup().get()
        // ChatAccanto is placed in a bare activity. ferma is called at the end of the test.
        val accanto = ChatAccanto(pagina, Gruppi.gruppo(app, g.id)!!)
        pagina.setContentView(accanto.vista()); ShadowLooper.idleMainLooper()
        vede(pagina, "Calcetto giovedì|Bruno: Ci sono|Hai creato il gruppo «Calcetto»|Hai cambiato il nome in «Calcetto giovedì»|")
        manda(pagina, "Arrivo")
        aspetta { testi(pagina).contains("|Arrivo|") }
        accanto.ferma()
    }

    @Test
    fun noteDallaChatEDalleNote() {
        val bruno = pronti()
        scrive(bruno.chat, Messaggio(1, 1000, false, "Comprare il pane\ne il latte", rif = "r1"))
        tieni(chat(bruno.chat), "Comprare il pane"); scegli("Salva nelle note")
        val nota = Note.tutte(app).single()
        // A note saved from a message is linked to that chat.
        assertEquals(listOf(bruno.chat), nota.contatti)
        val l = apri(NoteActivity::class.java)
        vede(l, "|Comprare il pane|")
        // The note list shows how many contacts a note is linked to.
        assertTrue(testi(l).endsWith(" · 1 contatto"))
        Schermo.tocca(l, "Comprare il pane")
        val e = apri(NotaActivity::class.java, aperta())
        vede(e, "|Bruno|Tocca per aprire la chat")
        Schermo.scrivi(e, "Scrivi la nota", "Pane e latte"); Schermo.tocca(e, "Salva")
        assertTrue(e.isFinishing)
        assertEquals("Pane e latte" to listOf(bruno.chat), Note.nota(app, nota.id)!!.let { it.testo to it.contatti })
        Schermo.tocca(apri(NotaActivity::class.java), "Salva")
        // An empty note is refused with a toast, and the count stays at 1.
        assertEquals("La nota è vuota." to 1, toast() to Note.tutte(app).size)
    }

    @Test
    fun importaUnaChatEsportataDaWhatsApp() {
        val bruno = pronti()
        val f = File(app.cacheDir, "Chat WhatsApp con Bruno.txt").apply {
            // The export mixes a leading U+200E mark, two date styles, a continuation line and a
            // line without a sender. That line is not imported, giving two messages.
            writeText("\u200e12/03/24, 14:35 - Bruno: Ciao\ncome stai?\n[12/03/2024, 2:36:10 PM] Anna: Bene\n12/03/24, 14:37 - Le chiamate sono cifrate\n")
        }
        val invio = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f))
        // The manifest must offer the import screen for a plain-text ACTION_SEND.
        assertTrue(app.packageManager.queryIntentActivities(invio, 0).any { it.activityInfo.name == ImportaWhatsAppActivity::class.java.name })
        // Importing the same file twice adds nothing the second time.
        for (detto in listOf("Importati 2 messaggi.", "Nessun messaggio nuovo: erano già tutti qui.")) {
            val a = apri(ImportaWhatsAppActivity::class.java, Intent(invio))
            aspetta { dialogo()?.isShowing == true }
            assertEquals("Importare la chat con Bruno?", shadowOf(dialogo()).title)
            conferma()
            aspetta { a.isFinishing }
            assertEquals(bruno.chat to detto, aperta().getStringExtra("persona") to toast())
        }
        val m = msgs(bruno.chat)
        assertEquals(listOf(false to "Ciao\ncome stai?", true to "Bene"), m.map { it.daMe to it.testo })
        // The 12-hour time 2:36:10 PM is read as 14:36.
        assertEquals("12/03/2024 14:36", SimpleDateFormat("dd/MM/yyyy HH:mm").format(m[1].quando))
    }
}
