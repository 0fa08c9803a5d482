/*
 * Robolectric tests of the bridge between FroWay and WhatsApp, where WhatsApp exists only through
 * what it would show the phone. arriva posts MessagingStyle notifications straight to the
 * ServizioPonte listener, whatsapp builds a fake accessibility tree for ServizioPonteSchermo, and
 * a broadcast receiver records what goes back out through a notification's reply action. Access is
 * granted or withdrawn by writing the Secure settings that list enabled listeners and
 * accessibility services. Each test sets Ponte's choices, feeds in events, then checks
 * PersonaChat, Rubrica, the started intents and the recorded replies. The receiver, the reply list
 * and the notification counter are shared by every helper within one test.
 */
package eu.taldevo.froway

import android.app.Activity
import eu.taldevo.stubs.Schermo.aspetta
import android.app.AlertDialog
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Switch
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import eu.taldevo.accesso.Forziere
import eu.taldevo.chat.ChiaviDispositivo
import eu.taldevo.chat.PersonaChat
import eu.taldevo.stubs.Finti
import eu.taldevo.stubs.RubricaFinta
import eu.taldevo.stubs.Schermo
import eu.taldevo.stubs.SpazioFinto
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityNodeInfo
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

/** Il ponte con WhatsApp: WhatsApp qui è fatto dalle sue notifiche e dagli eventi di accessibilità che solleva. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PonteTest.NodoWhatsApp::class])
class PonteTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val wa = "com.whatsapp"
    private val risposte = mutableListOf<String>()
    /**
     * Lazy, so the listener is built on first use inside a test. It is told it is connected before
     * any notification reaches it, as the system would do after binding.
     */
    private val ascolta by lazy { Robolectric.buildService(ServizioPonte::class.java).create().get().also { it.onListenerConnected() } }
    /**
     * Raised once per notification and used both as the PendingIntent request code and as the
     * notification id. With a fixed request code, Android would return the first PendingIntent,
     * because extras do not count when intents are matched, and every reply would carry the first
     * chat.
     */
    private var n = 0

    /** Il sistema cerca i nodi per id nella finestra di WhatsApp; Robolectric non ha quella ricerca. */
    @Implements(AccessibilityNodeInfo::class)
    class NodoWhatsApp : ShadowAccessibilityNodeInfo() {
        /**
         * Searches only the descendants, depth first: each child is returned if its view id
         * matches, and then its own subtree is searched through its shadow. The root node itself
         * is never compared.
         */
        @Implementation
        fun findAccessibilityNodeInfosByViewId(id: String): List<AccessibilityNodeInfo> = (0 until childCount).map { getChild(it) }
            .flatMap { c -> listOf(c).filter { it.viewIdResourceName == id } + Shadow.extract<NodoWhatsApp>(c).findAccessibilityNodeInfosByViewId(id) }
    }

    @Before fun prima() {
        Ponte.svuota(ctx) // le notifiche tenute in memoria restano da un test all'altro
        // Registers a package named com.whatsapp as installed in the shadow package manager.
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply { packageName = wa })
        ctx.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                // Records each reply as "chat: text". The chat comes from the extra that arriva
                // puts on the reply intent, and the text comes from the RemoteInput result under
                // "reply". It reads "null" if the intent carries no result.
                risposte += "${i.getStringExtra("chat")}: ${RemoteInput.getResultsFromIntent(i)?.getCharSequence("reply")}"
            }
        }, IntentFilter("com.whatsapp.RISPONDI"), Context.RECEIVER_EXPORTED)
    }

    /**
     * Each call rewrites both settings in full. A false flag writes an empty list, so it also
     * revokes access granted earlier in the same test. By default only notification reading is on.
     */
    private fun permessi(leggere: Boolean = true, guardare: Boolean = false) {
        Settings.Secure.putString(ctx.contentResolver, "enabled_notification_listeners",
            if (leggere) "eu.taldevo.froway/eu.taldevo.froway.ServizioPonte" else "")
        Settings.Secure.putString(ctx.contentResolver, "enabled_accessibility_services",
            if (guardare) "eu.taldevo.froway/eu.taldevo.froway.ServizioPonteSchermo" else "")
    }

    /** WhatsApp notifica un messaggio: chat è il suo shortcut (numero@s.whatsapp.net o id@g.us). */
    private fun arriva(chi: String, testo: String, quando: Long, chat: String, gruppo: String? = null, pn: String = wa,
                       prima: Pair<String, Long>? = null): StatusBarNotification {
        val stile = NotificationCompat.MessagingStyle(Person.Builder().setName("Tu").build())
        // A group notification carries a conversation title, which may include a count, e.g.
        // "Amici (2 messaggi)", while the chat the test then finds is named "Amici".
        if (gruppo != null) stile.setConversationTitle(gruppo).setGroupConversation(true)
        // The earlier message goes into the style first, the way a notification repeats messages
        // that are still unread.
        prima?.let { stile.addMessage(it.first, it.second, Person.Builder().setName(chi).build()) }
        stile.addMessage(testo, quando, Person.Builder().setName(chi).build())
        val rispondi = PendingIntent.getBroadcast(ctx, ++n, Intent("com.whatsapp.RISPONDI").putExtra("chat", chat), PendingIntent.FLAG_MUTABLE)
        // The shortcut id carries the chat identity; the content title is the group name or else
        // the sender.
        val notifica = NotificationCompat.Builder(ctx, "msg").setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setContentTitle(gruppo ?: chi).setContentText(testo).setStyle(stile).setShortcutId(chat)
            .addAction(NotificationCompat.Action.Builder(0, "Rispondi", rispondi)
                .addRemoteInput(androidx.core.app.RemoteInput.Builder("reply").build()).build()).build()
        // pn is used both as package and as op package, n as id, and quando as post time. The
        // notification is returned so a test can also mark it as active on the listener.
        return StatusBarNotification(pn, pn, n, null, 0, 0, notifica, Process.myUserHandle(), null, quando)
            .also { ascolta.onNotificationPosted(it) }
    }

    /** La finestra di WhatsApp su una chat: titolo, messaggi (i miei con le spunte), campo e tasto «invia». */
    private fun whatsapp(titolo: String, campo: String, righe: List<Pair<Boolean, String>> = emptyList()): Pair<ServizioPonteSchermo, AccessibilityNodeInfo> {
        // Every id is prefixed with "com.whatsapp:id/", as resource names appear in that app's
        // window.
        fun nodo(id: String, t: String = "") = AccessibilityNodeInfo.obtain().apply { viewIdResourceName = "$wa:id/$id"; text = t }
        // Attaches the children through the shadow and returns the parent, so calls can nest.
        fun AccessibilityNodeInfo.con(figli: List<AccessibilityNodeInfo>) = also { p -> figli.forEach { Shadow.extract<NodoWhatsApp>(p).addChild(it) } }
        val invia = nodo("send")
        // The tree order is: title, then one main_layout per row holding message_text plus, only
        // for my own rows, a status node (the ticks), then the entry field and the send button.
        val radice = AccessibilityNodeInfo.obtain().con(listOf(nodo("conversation_contact_name", titolo)) +
            righe.map { (mia, t) -> nodo("main_layout").con(listOfNotNull(nodo("message_text", t), nodo("status").takeIf { mia })) } +
            listOf(nodo("entry", campo), invia))
        val s = Robolectric.buildService(ServizioPonteSchermo::class.java).create().get()
        // Each call builds a fresh service whose active window root is this tree. The send node is
        // returned so tests can inspect the actions performed on it.
        shadowOf(s).setRootInActiveWindow(radice)
        return s to invia
    }

    /** Scrivere nel campo e toccare «invia» in WhatsApp. */
    private fun mandaDaWhatsApp(s: ServizioPonteSchermo, testo: String, pn: String = wa) {
        s.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED).apply { packageName = pn; text.add(testo) })
        // Typing and then touching «Invia» reach the service as two separate events. Both carry
        // the package name, which lets a test send them as if from another app.
        s.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED).apply { packageName = pn; contentDescription = "Invia" })
    }

    private fun interruttore(a: Activity, titolo: String): Switch {
        // Climbs from the label's parent until some ViewGroup has a Switch as a direct child, then
        // returns the first such child. It throws if the label is missing or an ancestor is not a
        // ViewGroup.
        var v = Schermo.trova(a.window.decorView, titolo)!!.parent as ViewGroup
        while ((0 until v.childCount).none { v.getChildAt(it) is Switch }) v = v.parent as ViewGroup
        return (0 until v.childCount).map { v.getChildAt(it) }.first { it is Switch } as Switch
    }

    /**
     * Taps item voce, counted from 0, in the most recent list dialog.
     */
    private fun scegli(voce: Int) = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(voce)

    private fun apriDialogo(): Intent? {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The looper must run before the check, or the work posted by the button's click would not
        // have started any activity yet.
        ShadowLooper.idleMainLooper()
        return shadowOf(ctx).nextStartedActivity
    }

    @Test fun unMessaggioDiWhatsAppArrivaNellaSuaChat() {
        permessi(); Ponte.impostaImportaTutti(ctx, true)
        arriva("Mario", "ci vediamo alle 8?", 1000, "393331112222@s.whatsapp.net")
        // WhatsApp ripete nella notifica i messaggi non letti: entrano una volta sola
        arriva("Mario", "porto la torta", 2000, "393331112222@s.whatsapp.net", prima = "ci vediamo alle 8?" to 1000L)
        val chat = PersonaChat.messaggi(ctx, "393331112222")
        assertEquals(listOf("ci vediamo alle 8?", "porto la torta"), chat.map { it.testo })
        // Both messages are stored as received, and each reference starts with "wa".
        assertTrue(chat.none { it.daMe } && chat.all { it.rif.startsWith("wa") })
        val mario = Rubrica.personaVera(ctx, "393331112222")!!
        assertTrue(mario.soloWhatsApp); assertEquals("Mario", mario.nome); assertEquals("+393331112222", mario.numero)
        assertEquals("WA", Ponte.sigla(ctx, mario.id))
        // Business ha la sua sigla
        arriva("Negozio", "ordine pronto", 3000, "393339990000@s.whatsapp.net", pn = "com.whatsapp.w4b")
        // A message from the Business package earns the contact the sigla "WAB" instead of "WA".
        assertEquals("WAB", Ponte.sigla(ctx, "393339990000"))
        // con «anche i gruppi» un gruppo non collegato ha la sua chat, con chi ha scritto
        Ponte.impostaImportaGruppi(ctx, true)
        arriva("Anna", "stasera?", 3500, "120363009@g.us", gruppo = "Amici (2 messaggi)")
        val amici = Rubrica.soloWhatsApp(ctx).single { it.nome == "Amici" }
        assertEquals("Anna · WhatsApp", PersonaChat.messaggi(ctx, amici.id).single().autore)
        // le altre app non si leggono; senza «porta qui» non entra nessuno
        arriva("Eva", "ciao", 4000, "393334440000@s.whatsapp.net", pn = "org.telegram.messenger")
        Ponte.impostaImportaTutti(ctx, false)
        arriva("Ugo", "ciao", 5000, "393335550000@s.whatsapp.net")
        // Neither message is stored: one came from another app's package, the other after «porta
        // qui» was turned off.
        assertTrue(PersonaChat.messaggi(ctx, "393334440000").isEmpty() && PersonaChat.messaggi(ctx, "393335550000").isEmpty())
    }

    @Test fun ponteActivitySalvaLeScelteEChiedeIPermessi() {
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp.w4b" })
        // Without notification access, turning on «Porta qui» stores the choice but leaves the
        // switch off, and the dialog that follows leads to the notification-listener settings.
        permessi(leggere = false)
        val c = Robolectric.buildActivity(PonteActivity::class.java).setup()
        val a = c.get()
        interruttore(a, "Porta qui tutti i messaggi").performClick()
        assertTrue(Ponte.importaTutti(ctx)); assertFalse(interruttore(a, "Porta qui tutti i messaggi").isChecked)
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, apriDialogo()?.action)
        interruttore(a, "Anche i messaggi che mando").performClick()
        // Both «Anche i messaggi che mando» and «Invia da solo» need the accessibility service, so
        // each dialog opens the accessibility settings.
        assertTrue(Ponte.importaMiei(ctx)); assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, apriDialogo()?.action)
        interruttore(a, "Invia da solo").performClick()
        assertTrue(Ponte.toccaInvia(ctx)); assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, apriDialogo()?.action)
        interruttore(a, "Anche i gruppi").performClick()
        assertTrue(Ponte.importaGruppi(ctx))
        Schermo.tocca(a, "Quando scrivo, manda anche su WhatsApp")
        scegli(1)
        assertEquals(1, Ponte.mandaTutti(ctx))
        assertNotNull(Schermo.trova(a.window.decorView, "Sì, in chiaro · quello che scrivi"))
        Schermo.tocca(a, "WhatsApp e WhatsApp Business")
        scegli(1)
        assertEquals("com.whatsapp.w4b", Ponte.pacchetto(ctx))
        // di ritorno dalle impostazioni col permesso dato, le scelte fatte si vedono accese
        permessi(leggere = true, guardare = true)
        // Pausing and resuming redraws the switches from the now-granted settings.
        c.pause().resume()
        assertTrue(interruttore(a, "Porta qui tutti i messaggi").isChecked && interruttore(a, "Anche i messaggi che mando").isChecked)
    }

    @Test fun perUnContattoSiAccendeLImportazione() {
        val id = "393334445555"
        Rubrica.aggiungiAltro(ctx, "+$id", listOf(Rubrica.Dispositivo("tel1", "chiave", "impronta", "https://spazio.example")))
        permessi()
        val a = Robolectric.buildActivity(PersonaActivity::class.java, Intent(ctx, PersonaActivity::class.java).putExtra("persona", id)).setup().get()
        interruttore(a, "Importa i messaggi da WhatsApp").performClick()
        assertTrue(Ponte.importa(ctx, id))
        // The notification names the sender by a formatted number, but the chat is found by the
        // digits in the shortcut.
        arriva("+39 333 444 5555", "sono io", 1000, "$id@s.whatsapp.net")
        assertEquals(listOf("sono io"), PersonaChat.messaggi(ctx, id).map { it.testo })
        // The sender is already a contact, so no WhatsApp-only entry is created for them.
        assertTrue(Rubrica.soloWhatsApp(ctx).isEmpty())
        // un altro contatto, non acceso, resta fuori
        arriva("Ugo", "ciao", 2000, "393335550000@s.whatsapp.net")
        assertTrue(PersonaChat.messaggi(ctx, "393335550000").isEmpty())
        Schermo.tocca(a, "Manda anche su WhatsApp")
        // The third item of this list (index 2) stores 1 as the contact's own sending choice.
        scegli(2)
        assertEquals(1, Ponte.mandaQui(ctx, id))
    }

    @Test fun laRispostaScrittaInFroWayEsceDallaNotifica() {
        Finti.avvia(); assertTrue(ChiaviDispositivo.assicura())
        permessi(); Ponte.impostaImportaTutti(ctx, true); Ponte.impostaMandaTutti(ctx, 1)
        val id = "393335556666"
        Rubrica.aggiungiAltro(ctx, "+$id", listOf(Rubrica.Dispositivo("tel1", "chiave", "impronta", "https://spazio.example")))
        arriva("Luca", "ci sei?", 1000, "$id@s.whatsapp.net")
        val a = Robolectric.buildActivity(ConversazioneActivity::class.java, Intent(ctx, ConversazioneActivity::class.java).putExtra("persona", id)).setup().get()
        Schermo.scrivi(a, "Messaggio", "sì, arrivo")
        (Schermo.trova(a.window.decorView, "sì, arrivo")!!.parent as ViewGroup).let { it.getChildAt(it.childCount - 1) }.performClick()
        aspetta { risposte.isNotEmpty() }
        assertEquals(listOf("$id@s.whatsapp.net: sì, arrivo"), risposte)
        assertTrue(PersonaChat.messaggi(ctx, id).last().let { it.daMe && it.testo == "sì, arrivo" })
        // The reply went out through the notification's action, so no activity was opened for
        // WhatsApp.
        assertNull(shadowOf(ctx).nextStartedActivity)
        // per lui «No» vale più della scelta generale
        Ponte.impostaManda(ctx, id, 0)
        assertNull(Ponte.dopoInvio(ctx, Rubrica.personaVera(ctx, id)!!, "solo qui"))
        // Only the earlier reply is recorded, even after the looper runs.
        ShadowLooper.idleMainLooper(); assertEquals(1, risposte.size)
    }

    @Test fun senzaNotificaSiApreWhatsAppEFroWayToccaInvia() {
        permessi(guardare = true); Ponte.impostaToccaInvia(ctx, true); Ponte.impostaImportaMiei(ctx, true)
        Rubrica.aggiungiSoloWhatsApp(ctx, "393337778888", "Bea", "393337778888")
        val bea = Rubrica.personaVera(ctx, "393337778888")!!
        assertNull(Posta.spedisci(ctx, bea, "testo", "a domani"))
        val i = shadowOf(ctx).nextStartedActivity
        // With no notification to reply through, WhatsApp is opened on a send link with the number
        // and the encoded text, e.g. "a domani" becomes a%20domani.
        assertEquals(wa, i.`package`); assertEquals("https://api.whatsapp.com/send?phone=393337778888&text=a%20domani", i.dataString)
        // nel campo c'è altro: non si tocca
        val (altro, inviaNo) = whatsapp("Bea", "a domani!!")
        altro.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).apply { packageName = wa })
        // The entry holds "a domani!!", which is not exactly the text that was sent, so send is
        // not touched.
        assertTrue(shadowOf(inviaNo).performedActions.isEmpty())
        val (s, invia) = whatsapp("Bea", "a domani")
        s.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).apply { packageName = wa })
        assertEquals(listOf(AccessibilityNodeInfo.ACTION_CLICK), shadowOf(invia).performedActions)
        // When the entry matches, the send node gets a single click and the service then performs
        // a Back.
        assertEquals(listOf(android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(s).globalActionsPerformed)
        // il tocco fa partire il messaggio in WhatsApp: è quello di FroWay, non si raddoppia
        mandaDaWhatsApp(s, "a domani")
        // Only one copy is stored, not a second one from the typing seen in WhatsApp.
        assertEquals(listOf("a domani"), PersonaChat.messaggi(ctx, bea.id).map { it.testo })
    }

    @Test fun iMessaggiMandatiDaWhatsAppArrivanoQui() {
        permessi(guardare = true); Ponte.impostaImportaTutti(ctx, true); Ponte.impostaImportaMiei(ctx, true)
        arriva("Mario Rossi", "ci sei?", 1000, "393331112222@s.whatsapp.net")
        val (s, _) = whatsapp("Mario Rossi", "")
        mandaDaWhatsApp(s, "sì, ci sono")
        val ultimo = PersonaChat.messaggi(ctx, "393331112222").last()
        // A message typed in WhatsApp is stored as mine, with a "wa" reference.
        assertTrue(ultimo.daMe); assertEquals("sì, ci sono", ultimo.testo); assertTrue(ultimo.rif.startsWith("wa"))
        // altre app, o la scelta spenta: niente
        mandaDaWhatsApp(s, "da telegram", pn = "org.telegram.messenger")
        Ponte.impostaImportaMiei(ctx, false); mandaDaWhatsApp(s, "non questo")
        // Two messages remain: the received one and the one typed in WhatsApp. Another app's
        // package, or the choice turned off, adds nothing.
        assertEquals(2, PersonaChat.messaggi(ctx, "393331112222").size)
    }

    @Test fun aprendoLaChatDiWhatsAppEntranoIMessaggiCheMancano() {
        permessi(guardare = true); Ponte.impostaImportaMiei(ctx, true); Ponte.impostaImportaTutti(ctx, true)
        arriva("Mario Rossi", "ci sei?", 1000, "393331112222@s.whatsapp.net")
        arriva("Mario Rossi", "bene", 2000, "393331112222@s.whatsapp.net")
        // qui mancano la mia risposta da WhatsApp Web, tra i due, e il suo messaggio in fondo
        val righe = listOf(false to "ci sei?", true to "sì, dal computer", false to "bene", false to "a dopo")
        val (s, _) = whatsapp("Mario Rossi", "", righe)
        // The second pass over the same screen must add nothing more.
        repeat(2) { s.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED).apply { packageName = wa }) }
        // The chat ends up in screen order, with the rows that had been missing inserted where
        // they appear and mine marked by the status node.
        assertEquals(righe,
            PersonaChat.messaggi(ctx, "393331112222").map { it.daMe to it.testo })
    }

    @Test fun ilGruppoCollegatoRiceveEMandaSuWhatsApp() {
        permessi()
        // The stored own number matches the group's first member, who is flagged true, unlike the
        // member in the next test.
        ctx.getSharedPreferences("froway_rubrica", Context.MODE_PRIVATE).edit().putString("mio_numero", "+393330000001").commit()
        val g = Gruppi.Gruppo("calcetto1", "Calcetto", "393330000001", listOf(Gruppi.Membro("+393330000001", true, emptyList())))
        Gruppi.salva(ctx, g)
        // il gruppo di WhatsApp si impara dalla sua prima notifica
        arriva("Anna", "chi porta il pallone?", 1000, "120363001@g.us", gruppo = "Calcetto del giovedì")
        val a = Robolectric.buildActivity(GruppoActivity::class.java, Intent(ctx, GruppoActivity::class.java).putExtra("persona", g.filo)).setup().get()
        Schermo.tocca(a, "Sincronizza con WhatsApp")
        // The first option links the group to the WhatsApp chat seen in the notification, and
        // collegatoA then returns an id that eUnGruppo accepts.
        scegli(0)
        val chat = Ponte.collegatoA(ctx, g.id)
        assertTrue(Ponte.eUnGruppo(chat))
        aspetta { Gruppi.gruppo(ctx, g.id)?.whatsapp == "Calcetto del giovedì" }
        arriva("Anna", "io!", 2000, "120363001@g.us", gruppo = "Calcetto del giovedì", prima = "chi porta il pallone?" to 1000L)
        aspetta { PersonaChat.messaggi(ctx, g.filo).any { it.testo == "io!" } }
        val m = PersonaChat.messaggi(ctx, g.filo).first { it.testo == "io!" }
        assertEquals("Anna · WhatsApp", m.autore); assertFalse(m.daMe)
        // The message from before the link does not enter the group, even though the later
        // notification repeats it.
        assertTrue(PersonaChat.messaggi(ctx, g.filo).none { it.testo == "chi porta il pallone?" })
        // scritto qui nel gruppo, parte anche nel gruppo di WhatsApp
        assertNull(Posta.spedisci(ctx, Gruppi.comePersona(ctx, Gruppi.gruppo(ctx, g.id)!!), "testo", "lo porto io"))
        ShadowLooper.idleMainLooper()
        // A message sent in the linked group leaves through that WhatsApp group's reply action.
        assertEquals(listOf("120363001@g.us: lo porto io"), risposte)
    }

    @Test fun unMembroMandaAncheDalSuoWhatsApp() {
        permessi()
        ctx.getSharedPreferences("froway_rubrica", Context.MODE_PRIVATE).edit().putString("mio_numero", "+393330000002").commit()
        val g = Gruppi.Gruppo("calcetto2", "Calcetto", "393330000001", listOf(Gruppi.Membro("+393330000001", true, emptyList()),
            Gruppi.Membro("+393330000002", false, emptyList())), whatsapp = "Calcetto del giovedì")
        Gruppi.salva(ctx, g)
        val a = Robolectric.buildActivity(GruppoActivity::class.java, Intent(ctx, GruppoActivity::class.java).putExtra("persona", g.filo)).setup().get()
        // As a member flagged false, this phone is not offered the option to sync the group.
        assertNull(Schermo.trova(a.window.decorView, "Sincronizza con WhatsApp"))
        interruttore(a, "Manda i miei messaggi anche su WhatsApp").performClick()
        assertTrue(Ponte.anchePerMe(ctx, g.id))
        val io = Gruppi.comePersona(ctx, g)
        // The group has its WhatsApp title, but no notification from that group has been seen yet,
        // so spedisci returns this explanation instead of null.
        assertEquals("Su WhatsApp non è partito: FroWay non ha ancora visto il gruppo «Calcetto del giovedì».",
            Posta.spedisci(ctx, io, "testo", "ci sono"))
        arriva("Anna", "chi c'è?", 1000, "120363001@g.us", gruppo = "Calcetto del giovedì")
        assertNull(Posta.spedisci(ctx, io, "testo", "ci sono"))
        ShadowLooper.idleMainLooper()
        // Once a notification from the group has arrived, the same send goes out through its reply
        // action.
        assertEquals(listOf("120363001@g.us: ci sono"), risposte)
    }

    @Test fun inCasaSiTolgonoLeNotificheLetteESiUnisconoLeChat() {
        permessi(); Ponte.impostaImportaTutti(ctx, true)
        // la notifica non dice il numero di Zoe: la sua chat qui ha solo il nome
        val sbn = arriva("Zoe Rossi", "ci vediamo?", 1000, "")
        val soloNome = Rubrica.soloWhatsApp(ctx).single().id
        shadowOf(ascolta).addActiveNotification(sbn)
        // While the message is unread, the active system notification stays; once it is marked
        // read, one notification is removed and none remain active.
        assertEquals(0, Ponte.pulisciNotificheDiSistema(ctx))
        PersonaChat.cambia(ctx, soloNome) { it.copy(letto = true) }
        assertEquals(1, Ponte.pulisciNotificheDiSistema(ctx))
        assertTrue(ascolta.activeNotifications.isEmpty())
        // poi Zoe, che usa FroWay, entra nella rubrica: le due chat diventano una
        Finti.avvia(); SpazioFinto.apri("zoe1", "t1")
        Forziere(ctx).apply { sowaySito = SpazioFinto.SITO; sowayToken = "t1"; sowayUserCode = "zoe1" }
        RubricaFinta.iscrivi("+393337770000", "telZoe", "chiave"); RubricaFinta.contatto("zoe1", "Zoe Rossi", "+393337770000")
        Rubrica.impostaUsaLoSpazio(ctx, true)
        assertTrue(Rubrica.aggiorna(ctx, Forziere(ctx)).riuscito)
        // Once the space's address book gives the same name with a number, the name-only chat
        // merges into the numbered one.
        assertEquals(1, Ponte.accorpa(ctx))
        assertEquals(listOf("ci vediamo?"), PersonaChat.messaggi(ctx, "393337770000").map { it.testo })
        assertTrue(Rubrica.soloWhatsApp(ctx).isEmpty() && PersonaChat.messaggi(ctx, soloNome).isEmpty())
        // After the merge the contact uses FroWay, so it has no WhatsApp sigla.
        assertNull(Ponte.sigla(ctx, "393337770000"))
    }
}
