/*
 * Checks the app's AI assistants end to end under Robolectric: creating one from the screen,
 * replying in its own thread, calling tools, listening in other chats and answering SoWay. Each
 * test starts from the state Finti.avvia sets up. nuovaAi saves an assistant that points at
 * AiFinta.INDIRIZZO, together with its key. Messages go in through Posta.spedisci or the
 * activities. Results are read back from PersonaChat messages, from AiFinta.richieste (the JSON
 * bodies the model endpoint received), from shared preferences and from Assistenti storage.
 * Replies arrive asynchronously, so tests poll with aspetta before they assert.
 */
package eu.taldevo.froway

import android.app.AlertDialog
import eu.taldevo.stubs.Schermo.aspetta
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import eu.taldevo.accesso.Forziere
import eu.taldevo.chat.ChiaviDispositivo
import eu.taldevo.chat.PersonaChat
import eu.taldevo.stubs.AggiornamentiFinti
import eu.taldevo.stubs.AiFinta
import eu.taldevo.stubs.Finti
import eu.taldevo.stubs.RubricaFinta
import eu.taldevo.stubs.Schermo
import eu.taldevo.stubs.SowayFinto
import eu.taldevo.stubs.SpazioFinto
import eu.taldevo.stubs.TorFinto
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Le AI: si creano dallo schermo, rispondono nella loro chat, usano gli strumenti, ascoltano le chat. */
@RunWith(RobolectricTestRunner::class)
class AssistentiTest {
    /**
     * The application context used for every Assistenti, Rubrica, Posta and PersonaChat call in
     * these tests.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test, so each test starts from the state Finti.avvia prepares and not from
     * what an earlier test left behind.
     */
    @Before fun prima() = Finti.avvia()

    /**
     * Returns the most recently shown AlertDialog. If no dialog has been shown, the null result
     * fails the cast and the test fails there.
     */
    private fun dialogo() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /**
     * Flattens a view tree depth-first and pre-order: first the view itself, then each child's
     * subtree in index order. A view that is not a ViewGroup yields a one-element list.
     */
    private fun viste(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { viste(g.getChildAt(it)) } } ?: emptyList())
    /**
     * Because viste is pre-order, this returns the first view of type T met from the top down, or
     * null if the tree has none.
     */
    private inline fun <reified T : View> dentro(v: View): T? = viste(v).filterIsInstance<T>().firstOrNull()

    /**
     * Types into the first EditText of the latest dialog and presses its positive button. It then
     * idles the main looper so the click's callbacks have run before the test's next step.
     */
    private fun conferma(testo: String) = dialogo().run {
        dentro<EditText>(window!!.decorView)!!.setText(testo)
        getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper()
    }

    /**
     * Overrides endpoint, model and tools on the defaults from Assistenti.nuova. It stores the key
     * for the endpoint address, saves the assistant, and returns the saved copy so tests can use
     * its filo and id.
     */
    private fun nuovaAi(nome: String, modello: String, strumenti: List<String> = emptyList()) =
        Assistenti.nuova(nome).copy(endpoint = AiFinta.INDIRIZZO, modello = modello, strumenti = strumenti).also {
            Assistenti.salvaChiave(app, AiFinta.INDIRIZZO, AiFinta.chiave()); Assistenti.salva(app, it)
        }

    /**
     * Adds a contact with one device and reads it back by "393337654321". The lookup only succeeds
     * if Rubrica stores "+39 333 7654321" in that digits-only form.
     */
    private fun bruno(): Rubrica.Persona {
        Rubrica.aggiungiAltro(app, "+39 333 7654321", listOf(Rubrica.Dispositivo("bruno-telefono-1", "chiave-di-bruno", "", "")))
        return Rubrica.persona(app, "393337654321")!!
    }

    /**
     * Only the texts, in the order PersonaChat.messaggi returns them, which is what the count and
     * last() checks rely on.
     */
    private fun testi(chat: String) = PersonaChat.messaggi(app, chat).map { it.testo }

    /** Aspetta che il filo dell'AI abbia [n] messaggi e che lei abbia finito. */
    private fun risposta(ai: Assistenti.Ai, n: Int): String {
        // Both conditions are needed: the count alone can match while the AI is still writing, and
        // staScrivendo alone can be false before the reply has started.
        aspetta("la risposta") { testi(ai.filo).size == n && !Assistenti.staScrivendo(ai.filo) }
        return testi(ai.filo).last()
    }

    /** Dalla rubrica «Nuova AI»: nome, fornitore mio, chiave, modello dal listino; poi ci si scrive. */
    @Test fun nuovaAiDalloSchermo() {
        // Starts AiActivity without an "ai" extra. The edit step further down passes the id to
        // open the same screen for an existing assistant.
        val a = Robolectric.buildActivity(AiActivity::class.java, Intent(app, AiActivity::class.java)).setup().get()
        Schermo.scrivi(a, "Il nome con cui", "Ada Lovelace")
        Schermo.tocca(a, "Fornitore")
        // Picks the provider item whose index equals ModelliAi.NOTI.size. The conferma that
        // follows answers the address prompt that this choice opens.
        shadowOf(dialogo()).clickOnItem(ModelliAi.NOTI.size)
        ShadowLooper.idleMainLooper()
        // Enters the address with a trailing slash. The assertion below expects ai.endpoint
        // without it, while Assistenti.chiave is still asked with the slash.
        conferma(AiFinta.INDIRIZZO + "/")
        val chiave = AiFinta.chiave()
        Schermo.tocca(a, "Chiave di questo indirizzo")
        conferma(chiave)
        Schermo.tocca(a, "Modello")
        // The model list arrives asynchronously, so this polls until the latest dialog contains a
        // ListView.
        aspetta("il listino dei modelli") { ShadowAlertDialog.getLatestAlertDialog()?.let { dentro<ListView>(it.window!!.decorView) } != null }
        val lista = dentro<ListView>(dialogo().window!!.decorView)!!
        // Each item's string begins with the model id on its own first line. Matching
        // "maiuscole-1\n" therefore selects that model and not one whose name merely starts with
        // the same letters.
        val i = (0 until lista.adapter.count).first { lista.adapter.getItem(it).toString().startsWith("maiuscole-1\n") }
        lista.performItemClick(null, i, 0); ShadowLooper.idleMainLooper()
        Schermo.tocca(a, "Crea")

        val ai = Assistenti.tutte(app).single()
        // The expected name shows the space replaced by a hyphen: "Ada Lovelace" becomes
        // "Ada-Lovelace".
        assertEquals(listOf("Ada-Lovelace", AiFinta.INDIRIZZO, chiave), listOf(ai.nome, ai.endpoint, Assistenti.chiave(app, AiFinta.INDIRIZZO + "/")))
        // Crea is expected to open the new assistant's chat, passing its filo as the "persona"
        // extra.
        val chat = shadowOf(a).nextStartedActivity
        assertEquals(ai.filo, chat.getStringExtra("persona"))

        // nella sua chat le si scrive e risponde
        val c = Robolectric.buildActivity(ConversazioneActivity::class.java, chat).setup().get()
        val messaggio = dentro<EditText>(c.window.decorView)!!
        // The send control is then taken as the last child of the message field's parent row and
        // clicked.
        messaggio.setText("buongiorno Ada")
        (messaggio.parent as ViewGroup).let { it.getChildAt(it.childCount - 1) }.performClick()
        // The "maiuscole-1" model is expected to answer in capitals, so the reply to "buongiorno
        // Ada" shows as "BUONGIORNO ADA".
        aspetta("la risposta di Ada") { Schermo.trova(c.window.decorView, "BUONGIORNO ADA") != null }

        // dalla persona si riapre per modificarla
        Assistenti.salva(app, ai.copy(strumenti = listOf(AiActivity.MERIDIAN)))
        // MERIDIAN is saved as already chosen, so the final check proves the choice survives the
        // tools dialog. The "ai" extra opens the screen in edit mode, which is why Salva and
        // "Elimina questa AI" appear.
        val m = Robolectric.buildActivity(AiActivity::class.java, Intent(app, AiActivity::class.java).putExtra("ai", ai.id)).setup().get()
        assertTrue(Schermo.testi(m).containsAll(listOf("Ada-Lovelace", "Salva", "Elimina questa AI")))
        // uno spazio che risponde con un errore: lo si dice, e lo strumento dello spazio già scelto resta
        Forziere(app).apply { sowaySito = "https://${SowayFinto.HOST}"; sowayToken = "tk"; sowayUserCode = "c" }
        Schermo.tocca(m, "Strumenti")
        // The tools dialog appears only after the space has been tried, so this polls on its
        // title.
        aspetta("gli strumenti") { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title == "Strumenti" } == true }
        assertEquals("Lo spazio SoWay non risponde: ti mostro solo gli strumenti dell'app.", ShadowToast.getTextOfLatestToast())
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); ShadowLooper.idleMainLooper()
        // Salva is found by its text across the whole view tree.
        viste(m.window.decorView).first { (it as? TextView)?.text == "Salva" }.performClick()
        assertEquals(listOf(AiActivity.MERIDIAN), Assistenti.tutte(app).single().strumenti)
    }

    /** Due messaggi di fila fanno una risposta sola; poi la storia va al modello coi turni giusti. */
    @Test fun unaRispostaPerPiuMessaggi() {
        val ai = nuovaAi("Ada", "eco-1")
        val p = Rubrica.persona(app, ai.filo)!!
        // The request count is taken first, so the assertion below checks for exactly one new
        // request whatever setup has already sent.
        val prima = AiFinta.richieste.size
        // Here spedisci returns null when sending succeeds. Both messages go out before any reply.
        assertNull(Posta.spedisci(app, p, "testo", "voglio una pizza"))
        assertNull(Posta.spedisci(app, p, "testo", "anzi no, un gelato"))
        // Three messages means two user messages and one reply, not one reply for each message.
        risposta(ai, 3)
        assertEquals(prima + 1, AiFinta.richieste.size)
        val risposta = PersonaChat.messaggi(app, ai.filo).last()
        // eco-1 echoes the messages of a single request as a numbered list, so both lines in one
        // reply prove they were batched together.
        assertTrue(risposta.testo, risposta.testo.contains("1. voglio una pizza\n  2. anzi no, un gelato"))
        // il ragionamento resta con la risposta
        val passi = JSONObject(app.getSharedPreferences("froway_passi_ai", 0).getString("${risposta.id}", "{}")!!)
        assertTrue(passi.toString(), passi.optString("pensiero").startsWith("La domanda ha"))

        // un modello senza streaming: si richiede in un colpo; la storia ha i turni di tutti e due
        Assistenti.salva(app, ai.copy(modello = "eco-piano"))
        Posta.spedisci(app, p, "testo", "e domani?")
        // Five messages: the previous three plus the new question and its reply.
        assertEquals("Hai scritto: e domani?", risposta(ai, 5))
        val inviati = AiFinta.richieste.last().getJSONArray("messages")
        // The expected turns are the system prompt, the two batched user messages, the earlier
        // assistant reply, and then the new question.
        assertEquals(listOf("system", "user", "user", "assistant", "user"), (0 until inviati.length()).map { inviati.getJSONObject(it).getString("role") })
    }

    /** Chiesto in chat, l'AI usa froway_rispondi: il messaggio parte davvero verso Bruno. */
    @Test fun usaGliStrumenti() {
        // Bruno's conversation is given a first message so froway_rispondi has a conversation id
        // to send to.
        val b = bruno()
        assertNull(Posta.spedisci(app, b, "testo", "ciao Bruno"))
        val ai = nuovaAi("Ada", "eco-1", listOf("froway_conversazioni", "froway_rispondi"))
        // The text names the tool and embeds its JSON arguments. eco-1 turns that into a tool call
        // with Bruno's id and "arrivo alle 8".
        Posta.spedisci(app, Rubrica.persona(app, ai.filo)!!, "testo",
            "manda con froway_rispondi {\"conversazione\": \"${b.id}\", \"testo\": \"arrivo alle 8\"}")
        // Two messages in the AI thread: the request and the final reply, which reports the tool
        // result.
        assertTrue(risposta(ai, 2).startsWith("Risultato di froway_rispondi: Messaggio mandato a"))
        assertEquals(listOf("ciao Bruno", "arrivo alle 8"), testi(b.id))
        val inviati = AiFinta.richieste.last().getJSONArray("messages")
        // In the last request, the second-to-last message is the assistant turn carrying
        // tool_calls and the last is the tool result. Their ids must match.
        val chiamata = inviati.getJSONObject(inviati.length() - 2).getJSONArray("tool_calls").getJSONObject(0)
        assertEquals(chiamata.getString("id"), inviati.getJSONObject(inviati.length() - 1).getString("tool_call_id"))
        // The call is recorded in MemoriaStrumenti under the AI's thread, and it is the only
        // record there.
        assertEquals("froway_rispondi", MemoriaStrumenti.lista(app, ai.filo, true).single().strumento)
    }

    /** Messa in ascolto dal menu della chat: risponde quando la chiamano, poi a tutto, poi tace. */
    @Test fun inAscoltoInUnaChat() {
        val b = bruno()
        nuovaAi("Ada", "eco-1")
        val a = Robolectric.buildActivity(AiNellaChatActivity::class.java,
            Intent(app, AiNellaChatActivity::class.java).putExtra("chat", b.id)).setup().get()
        // Tapping the assistant's row turns listening on in CHIAMATA mode.
        Schermo.tocca(a, "○ Ada")
        assertEquals(AssistenteInAscolto.Modo.CHIAMATA, AssistenteInAscolto.di(app, b.id)?.modo)
        Posta.spedisci(app, b, "testo", "ci vediamo domani")
        // A message without @Ada must not take the "ascolto|<chat id>" slot, meaning no reply was
        // started.
        assertTrue(!Duplex.occupato("ascolto|${b.id}"))
        Posta.spedisci(app, b, "testo", "@Ada che tempo fa?")
        // Three messages: the two sent and Ada's reply.
        aspetta("la risposta di Ada") { testi(b.id).size == 3 }
        // The reply carries a robot-and-name prefix. The bracketed part accepts any content before
        // the echoed text.
        assertTrue(testi(b.id).last().matches(Regex("🤖 Ada: Hai scritto: \\[.+] @Ada che tempo fa\\?")))

        Schermo.tocca(a, "In automatico")
        (Schermo.trova(a.window.decorView, "Anche i miei messaggi")!!.parent.parent as ViewGroup).let { it.getChildAt(it.childCount - 1) }.performClick()
        // The switch for "Anche i miei messaggi" is the last child of its label's grandparent.
        // Turning it on sets ancheMiei.
        assertEquals(true, AssistenteInAscolto.di(app, b.id)?.ancheMiei)
        // The next message is sent only after the earlier reply has released the slot.
        aspetta("Ada libera") { !Duplex.occupato("ascolto|${b.id}") }
        Posta.spedisci(app, b, "testo", "grazie")
        // In automatic mode a plain "grazie" gets a reply, which brings the count to five.
        aspetta("la seconda risposta") { testi(b.id).size == 5 }
        assertTrue(testi(b.id).last().matches(Regex("🤖 Ada: Hai scritto: \\[.+] grazie")))

        // Removing the assistant clears the setting, so a later @Ada message must not take the
        // slot.
        Schermo.tocca(a, "Toglila da questa chat")
        assertNull(AssistenteInAscolto.di(app, b.id))
        aspetta("Ada libera") { !Duplex.occupato("ascolto|${b.id}") }
        Posta.spedisci(app, b, "testo", "@Ada ci sei?")
        assertTrue(!Duplex.occupato("ascolto|${b.id}"))
    }

    /** SoWay chiede a un agente: risponde con parole sue, senza numeri e senza copiare i messaggi. */
    @Test fun rispondeASoway() {
        val b = bruno()
        // A long message, so a reply that repeats it can be recognised as copying.
        val lungo = "domani alle nove porto i documenti del condominio in via Garibaldi numero dodici"
        Posta.spedisci(app, b, "testo", lungo)
        // daSoway makes Ada reachable from SoWay, and legge = "tutte" lets her read every
        // conversation.
        val ai = nuovaAi("Ada", "eco-1").copy(daSoway = true, legge = "tutte").also { Assistenti.salva(app, it) }
        assertTrue(StrumentiFroWay.perSoway(app, "agenti", JSONObject()).second.contains("\"nome\":\"Ada\""))
        fun chiedi(domanda: String) = StrumentiFroWay.perSoway(app, "chiedi", JSONObject().put("agente", "@ada").put("domanda", domanda))
        // perSoway returns a success flag and a text. The phone number in the question comes back
        // as "[numero]".
        assertEquals(true to "Hai scritto: chi ha scritto dal [numero]?", chiedi("chi ha scritto dal +39 333 7654321?"))
        assertTrue(testi(ai.filo).last().startsWith("Chiesto da SoWay: «chi ha scritto dal +39"))
        // Asking Ada to repeat the long message makes her reply copy it. That reply is refused
        // with false and is not sent.
        assertEquals(false to "errore: la risposta di Ada copiava i messaggi e non e' stata mandata. Fai una domanda piu' precisa.", chiedi("ripeti: $lungo"))
        Assistenti.salva(app, ai.copy(legge = "nessuna"))
        // With legge = "nessuna", the same kind of question fails before any reply is made.
        assertTrue(chiedi("come va?").second.startsWith("errore: Ada non ha conversazioni da leggere"))
    }

    /** froway_leggi_pagina: la pagina si legge passando da Tor; niente http in chiaro né indirizzi di casa. */
    @Test fun leggeUnaPaginaViaTor() {
        // Publishes version 7, so the page read below lists a link to froway-7.apk.
        AggiornamentiFinti.pubblica(7, "FroWay 1.0", ByteArray(3))
        // Binds TorFinto so the page fetch has a Tor route to go through.
        TorFinto.lega(app)
        val ai = nuovaAi("Ada", "eco-1", listOf("froway_leggi_pagina"))
        Posta.spedisci(app, Rubrica.persona(app, ai.filo)!!, "testo", "froway_leggi_pagina {\"url\": \"https://updates.example/app\"}")
        risposta(ai, 2)
        val inviati = AiFinta.richieste.last().getJSONArray("messages")
        // The last message sent to the model is the tool result, a JSON object with "testo" and
        // "link".
        val letta = JSONObject(inviati.getJSONObject(inviati.length() - 1).getString("content"))
        assertEquals("FroWay\nFroWay 1.0", letta.getString("testo"))
        assertEquals("https://updates.example/app/froway-7.apk", letta.getJSONArray("link").getJSONObject(0).getString("url"))
        fun leggi(url: String) = StrumentiFroWay.esegui(app, ai, "froway_leggi_pagina", JSONObject().put("url", url))
        // Plain http is refused for any address outside .onion.
        assertEquals("errore: fuori dagli indirizzi .onion serve https", leggi("http://updates.example/app"))
        // A private-range address is refused even over https.
        assertEquals("errore: indirizzo non permesso", leggi("https://192.168.1.1/"))
    }

    /** I comandi di gruppo mandati da SoWay: si eseguono coi permessi di chi li manda e restano nel gruppo. */
    @Test fun comandiDiGruppoDaSoway() {
        // A per-run code of "A" followed by nanoTime modulo 1_000_000 keeps this account and email
        // apart from other tests' entries.
        val codice = "A" + System.nanoTime() % 1_000_000; val token = "tk-$codice"
        SowayFinto.conti["$codice@esempio.it"] = SowayFinto.Conto("$codice@esempio.it", "", "Anna", "+393331112222", codice, token, SpazioFinto.apri(codice, token))
        // Logs the app in as Anna with the token that also opens her space.
        Forziere(app).apply { email = "$codice@esempio.it"; sowaySito = SpazioFinto.SITO; sowayToken = token; sowayUserCode = codice }
        assertTrue(ChiaviDispositivo.assicura())
        // Bruno is registered with one device and listed as Anna's contact, so Rubrica.aggiorna
        // through the space can find him.
        RubricaFinta.iscrivi("+393337654321", "bruno-telefono-1", "chiave-di-bruno"); RubricaFinta.contatto(codice, "Bruno", "+393337654321")
        Rubrica.impostaUsaLoSpazio(app, true)
        assertTrue(Rubrica.aggiorna(app, Forziere(app)).riuscito)
        // Anna creates "Calcetto" with Bruno. The listing below reports her role there as admin.
        val g = Gruppi.crea(app, "Calcetto", listOf(Rubrica.persona(app, "393337654321")!!))!!

        val gruppi = JSONObject(StrumentiFroWay.perSoway(app, "gruppi", JSONObject()).second).getJSONArray("gruppi").getJSONObject(0)
        assertEquals(listOf("Calcetto", "admin"), listOf(gruppi.getString("nome"), gruppi.getString("ruolo")))
        // "calc" is only the start of "Calcetto", and the test expects the group to be matched by
        // it.
        fun comando(c: String) = StrumentiFroWay.perSoway(app, "gruppo-comando", JSONObject().put("gruppo", "calc").put("comando", c))
        fun esito(c: String) = JSONObject(comando(c).second).getString("risposta")
        // A command without its leading slash is accepted too.
        assertEquals("Fatto.", esito("soloadmin sì"))
        assertTrue(Gruppi.gruppo(app, g.id)!!.soloAdminScrivono)
        // Each command is also echoed into the group chat, prefixed "Da SoWay:", together with the
        // group's own notice.
        assertTrue(testi(g.filo).containsAll(listOf("Ora scrivono solo gli admin", "Da SoWay: /soloadmin sì\nFatto.")))
        assertEquals("Fatto.", esito("/silenzia @Bruno 30"))
        assertTrue(Gruppi.gruppo(app, g.id)!!.silenziato("+393337654321"))
        assertEquals(listOf("Tu · admin", "Bruno · silenziato"), esito("chi").lines())
        // The creator's number cannot be removed, even by an admin.
        assertEquals("Chi ha creato il gruppo non si tocca.", esito("/togli +393331112222"))
        // Text that is not a command returns false with a usage hint.
        assertEquals(false to "errore: non e' un comando: scrivi per esempio /chi o /silenzia @nome 30", comando("42"))
    }
}
