/*
 * Tests one-to-one and group calls under Robolectric, with the test itself playing the other
 * phone. prima registers that phone ("lui") with the deposito and adds it as a contact; gettone,
 * pub and canaleC are then shared by the helpers. manda posts a sealed letter to this phone and
 * ricevi polls for the first letter of a given type. bruno builds the other side's WebRTC peer,
 * and dici talks over its data channel. Where signal is false, outgoing letters cannot leave, so
 * tests check the unreachable path and stop early.
 */
package eu.taldevo.froway

import android.Manifest
import eu.taldevo.stubs.Schermo.aspetta
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import eu.taldevo.accesso.Forziere
import eu.taldevo.chat.ChiaviDispositivo
import eu.taldevo.stubs.Finti
import eu.taldevo.stubs.Schermo
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.webrtc.DataChannel
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.time.Duration
import java.util.UUID

// L'altro telefono (Bruno) è il test: usa il deposito finto per HTTP come Deposito e apre e chiude
// le buste con ChiaviDispositivo, avendo la coppia di chiavi di questo telefono (ECDH fra chiavi uguali:
// stesso segreto). Il suo WebRTC è NodoRete. Le lettere in uscita passano da libsignal (Sigilli),
// che si carica solo su Linux x86-64: altrove non partono.
@RunWith(RobolectricTestRunner::class)
class ChiamateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val lui = "zz" + UUID.randomUUID()   // oltre ogni UUID: nel gruppo offre questo telefono
    private lateinit var pub: String
    private lateinit var gettone: String
    /**
     * True when GuardiaSignal reports no problem, meaning outgoing letters can be sealed and sent.
     */
    private val signal get() = GuardiaSignal.problema(app).isEmpty()
    /**
     * Volatile because WebRTC callbacks set it off the test thread while dici and the aspetta
     * checks read it.
     */
    @Volatile private var canaleC: DataChannel? = null

    @Before fun prima() {
        Finti.avvia()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        // The other phone uses this phone's own public key, so pub both seals and opens its
        // letters.
        assertTrue(ChiaviDispositivo.assicura()); pub = ChiaviDispositivo.pubblica()!!
        assertTrue(Deposito.pronto(app))
        // Registering "lui" returns the gettone that authorises its lettere, conferma and posa
        // calls as a Bearer token.
        gettone = deposito("registra", j("dispositivo" to lui, "chiave" to pub)).getString("gettone")
        // The contact's only device is "lui", so calls to "393330000002" are addressed to it.
        Rubrica.aggiungiAltro(app, "+393330000002", listOf(Rubrica.Dispositivo(lui, pub, "", "")))
    }

    /**
     * Closes both call managers and drains the looper, so call state does not carry over to the
     * next test.
     */
    @After fun dopo() { Chiamate.chiudi(); ChiamateGruppo.chiudi(); ShadowLooper.idleMainLooper() }

    private fun j(vararg p: Pair<String, Any>) = JSONObject(mapOf(*p))

    /**
     * POSTs the JSON body to deposito.example/<cosa>, with a Bearer header only when g is given,
     * and parses the reply as JSON.
     */
    private fun deposito(cosa: String, corpo: JSONObject, g: String? = null): JSONObject {
        val c = URL("https://deposito.example/$cosa").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        g?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        c.outputStream.use { it.write(corpo.toString().toByteArray()) }
        return JSONObject(String(c.inputStream.readBytes()))
    }

    // La prima lettera per Bruno del tipo dato, aperta; le altre le ritira e basta.
    private fun ricevi(tipo: String): JSONObject {
        var trovata: JSONObject? = null
        aspetta {
            // Fetches every waiting letter for "lui" on each poll.
            val a = deposito("lettere", j("dispositivo" to lui), gettone).getJSONArray("lettere")
            for (i in 0 until a.length()) {
                // Opens each envelope with pub, where the !! fails on any envelope that cannot be
                // opened. It then confirms the letter with its id and its "s" secret.
                val l = JSONObject(ChiaviDispositivo.apri(a.getJSONObject(i).getString("busta"), pub)!!)
                deposito("conferma", j("dispositivo" to lui, "voci" to JSONArray()
                    .put(j("id" to a.getJSONObject(i).getInt("id"), "segreto" to l.getString("s")))), gettone)
                // Every letter is confirmed, but only the first of the wanted type is kept. Later
                // letters of any type are collected and discarded.
                if (trovata == null && l.optString("t") == tipo) trovata = l
            }
            trovata != null
        }
        return trovata!!
    }

    private fun manda(l: JSONObject) {
        // A fresh secret goes into the letter as "s" and is also passed to posa, matching what
        // ricevi sends back when confirming.
        val s = Deposito.nuovoSegreto()
        deposito("posa", j("da" to lui, "a" to ChiaviDispositivo.id(app), "segreto" to s,
            "busta" to ChiaviDispositivo.chiudi(l.put("s", s).toString(), pub)!!), gettone)
    }

    // Il WebRTC di Bruno: risponde all'offerta, o la fa col canale "c" di chi chiama.
    private fun bruno(offerta: String? = null): Pair<PeerConnection, String> {
        // When the other side opens a data channel, it is captured as canaleC.
        val oss = object : NodoRete.Osservatore() { override fun canale(d: DataChannel) { canaleC = d } }
        val f = NodoRete.fabbrica(app)
        val pc = f.createPeerConnection(NodoRete.regole(emptyList()), oss)!!
        // A video track is added so the SDP offers or accepts video.
        pc.addTrack(f.createVideoTrack("video", f.createVideoSource(false)), listOf("froway"))
        // With no offer, this side makes the offer and opens channel "c" itself. Otherwise it
        // applies the remote offer and answers it.
        if (offerta == null) canaleC = pc.createDataChannel("c", DataChannel.Init())
        else NodoRete.imposta(pc, SessionDescription(SessionDescription.Type.OFFER, offerta), false)
        // Returns the peer and its local SDP: an offer when offerta is null, an answer otherwise.
        return pc to NodoRete.descrizione(pc, oss, offerta == null).description
    }

    /**
     * Sends the text as a non-binary data channel message.
     */
    private fun dici(t: String) = canaleC!!.send(DataChannel.Buffer(ByteBuffer.wrap(t.toByteArray()), false))

    /**
     * The button is the first child of the parent of its label. The looper is idled so the click
     * takes effect.
     */
    private fun tasto(a: Activity, etichetta: String) {
        (Schermo.trova(a.window.decorView, etichetta)!!.parent as ViewGroup).getChildAt(0).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * The class of the next service started. The !! fails if none was started.
     */
    private fun avviato() = shadowOf(app).nextStartedService.component!!.className

    @Test fun chiamaInVideoDalloSchermoParlaEChiude() {
        val schermo = Robolectric.buildActivity(ChiamataActivity::class.java, Intent(app, ChiamataActivity::class.java)
            .putExtra("persona", "393330000002").putExtra("video", true)).setup()
        val a = schermo.get()
        assertEquals(ServizioChiamata::class.java.name, avviato())
        // Without signal the proposal cannot leave. The screen reports the callee unreachable and
        // the log records "nessuna".
        if (!signal) {
            aspetta { "Non raggiungibile: riprova fra poco." in Schermo.testi(a) }
            assertEquals("nessuna", Chiamate.registro(app).first().esito); return
        }
        assertTrue("Sta squillando…" in Schermo.testi(a))
        // The proposal carries "v" true because the call was started with video.
        val proposta = ricevi("c-proposta")
        assertTrue(proposta.getBoolean("v"))
        val (pc, risposta) = bruno(proposta.getString("sdp"))
        manda(j("t" to "c-risposta", "id" to proposta.getString("id"), "sdp" to risposta))
        // Waits until the call is in progress and the other side's video is on.
        aspetta { Chiamate.stato == Chiamate.Stato.IN_CORSO && Chiamate.conVideoSuo }
        assertTrue(Schermo.testi(a).containsAll(listOf("Microfono", "Vivavoce", "Video", "Gira", "Chiudi")))
        // Some text on screen must look like a running timer, e.g. "0:05".
        assertTrue(Schermo.testi(a).any { it.matches(Regex("\\d+:\\d\\d")) })
        tasto(a, "Microfono")
        assertFalse(Chiamate.microfonoAcceso); assertTrue("Muto" in Schermo.testi(a))
        // Tells this phone over the data channel that the other camera is off.
        dici("{\"v\":false}")   // Bruno spegne la fotocamera
        aspetta { !Chiamate.conVideoSuo }
        tasto(a, "Chiudi")
        // Hanging up sends a c-fine letter with reason "chiusa".
        assertEquals("chiusa", ricevi("c-fine").getString("m"))
        assertTrue("Chiamata terminata." in Schermo.testi(a))
        // The screen still closes after a pause and resume. It is checked after 1.5 seconds of
        // looper time.
        schermo.pause().resume()   // chi esce e rientra trova lo schermo che si chiude lo stesso
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertTrue(a.isFinishing)
        // The log records a spoken, outgoing video call.
        Chiamate.registro(app).first().let { assertEquals("parlato", it.esito); assertTrue(it.video); assertFalse(it.inArrivo) }
        pc.close()
    }

    @Test fun squillaSiRispondeDallAvvisoPoiUnaRifiutata() {
        // Posts a proposal, collects mail as a deposito push would, and waits until the phone
        // rings.
        fun proposta(id: String, sdp: String) {
            manda(j("t" to "c-proposta", "id" to id, "v" to false, "sdp" to sdp, "q" to System.currentTimeMillis()))
            Posta.ritira(app, Forziere(app))   // come alla spinta del deposito
            aspetta { Chiamate.stato == Chiamate.Stato.SQUILLA }
        }
        val (pc, offerta) = bruno()
        proposta("uno", offerta)
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        // The incoming call is posted on the "chiamate" channel with a full-screen intent.
        assertEquals("chiamate", n.channelId); assertNotNull(n.fullScreenIntent)
        // Opens the first action's intent, then finishes that screen. The call must still be
        // connecting.
        Robolectric.buildActivity(ChiamataActivity::class.java, shadowOf(n.actions[0].actionIntent).savedIntent).setup().get().finish()
        assertEquals(Chiamate.Stato.COLLEGO, Chiamate.stato)
        if (signal) {
            NodoRete.imposta(pc, SessionDescription(SessionDescription.Type.ANSWER, ricevi("c-risposta").getString("sdp")), false)
            aspetta { Chiamate.stato == Chiamate.Stato.IN_CORSO && canaleC?.state() == DataChannel.State.OPEN }
            // Ends the call from the other side over the data channel.
            dici("{\"fine\":true}")
            aspetta { Chiamate.stato == Chiamate.Stato.FERMA }
            assertEquals("parlato", Chiamate.registro(app).first().esito)
        } else Chiamate.chiudi()
        // "v=0" is a minimal SDP for a proposal that is never answered.
        proposta("due", "v=0")
        val b = Robolectric.buildActivity(ChiamataActivity::class.java, Intent(app, ChiamataActivity::class.java)).setup().get()
        assertTrue("Chiamata in arrivo" in Schermo.testi(b))
        tasto(b, "Rifiuta")
        // Rejecting is logged as an incoming call with outcome "rifiutata".
        Chiamate.registro(app).first().let { assertEquals("rifiutata", it.esito); assertTrue(it.inArrivo) }
        if (signal) assertEquals("rifiutata", ricevi("c-fine").getString("m"))
        pc.close()
    }

    /**
     * Group g1: this phone's number with no devices, plus "+393330000002" with the "lui" device.
     */
    private fun gruppo() = Gruppi.salva(app, Gruppi.Gruppo("g1", "Amici", "+393330000001", listOf(
        Gruppi.Membro("+393330000001", true, emptyList()),
        Gruppi.Membro("+393330000002", false, listOf(Rubrica.Dispositivo(lui, pub, "", ""))))))

    /** Una lettera della chiamata di gruppo "k" nel gruppo g1, come la passa la posta. */
    private fun arriva(tel: String, da: String, t: String) {
        // Hands a group-call letter straight to ChiamateGruppo, skipping the deposito, then drains
        // the looper.
        ChiamateGruppo.arriva(app, tel, da, j("t" to t, "g" to "g1", "c" to "k", "q" to System.currentTimeMillis()))
        ShadowLooper.idleMainLooper()
    }

    @Test fun chiamataDiGruppoRispostaEAvviataDalloSchermo() {
        gruppo()
        manda(j("t" to "cg-invito", "g" to "g1", "c" to "k", "v" to false, "q" to System.currentTimeMillis()))
        Posta.ritira(app, Forziere(app))
        aspetta { ChiamateGruppo.stato == ChiamateGruppo.Stato.SQUILLA }
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        // Opens the group call screen from the notification's content intent.
        val b = Robolectric.buildActivity(ChiamataGruppoActivity::class.java, shadowOf(n.contentIntent).savedIntent).setup().get()
        assertTrue(Schermo.testi(b).any { it.endsWith(" ti chiama") })
        // Answering moves the state to DENTRO and starts the group call service.
        Schermo.tocca(b, "📞")
        assertEquals(ChiamateGruppo.Stato.DENTRO, ChiamateGruppo.stato)
        assertEquals(ServizioChiamataGruppo::class.java.name, avviato())
        if (signal) assertEquals("k", ricevi("cg-entro").getString("c"))
        Schermo.tocca(b, "✕")
        assertTrue(b.isFinishing)
        // Starting a group call from the screen starts the same service.
        val a = Robolectric.buildActivity(ChiamataGruppoActivity::class.java, Intent(app, ChiamataGruppoActivity::class.java)
            .putExtra("gruppo", "g1").putExtra("video", false)).setup().get()
        assertEquals(ServizioChiamataGruppo::class.java.name, avviato())
        // Without signal nobody can be reached, so the screen finishes with a toast.
        if (!signal) {
            aspetta { a.isFinishing }
            assertEquals("Nessuno del gruppo è raggiungibile.", ShadowToast.getTextOfLatestToast()); return
        }
        assertTrue(Schermo.testi(a).containsAll(listOf("Amici", "Aspetto gli altri…", "Tu")))
        val c = ricevi("cg-invito").getString("c")
        manda(j("t" to "cg-entro", "g" to "g1", "c" to c))
        val (pc, risposta) = bruno(ricevi("cg-offerta").getString("sdp"))   // offre l'id più basso
        manda(j("t" to "cg-risposta", "g" to "g1", "c" to c, "sdp" to risposta))
        // Waits for the call header to count two participants.
        aspetta { Schermo.testi(a).any { it.startsWith("2 in chiamata · ") } }
        assertTrue(ChiamateGruppo.altri[lui]!!.nome in Schermo.testi(a))
        Schermo.tocca(a, "✕")
        ricevi("cg-esco")
        assertTrue(a.isFinishing)
        pc.close()
    }

    @Test fun laGrigliaDiGruppoSiRifaQuandoUnoDeiTreEsce() {
        gruppo()
        arriva("+393330000002", lui, "cg-invito")
        val a = Robolectric.buildActivity(ChiamataGruppoActivity::class.java, ChiamateGruppo.schermata(app)).setup().get()
        Schermo.tocca(a, "📞")
        arriva("+393330000002", lui, "cg-entro"); arriva("+393330000003", "zz-lei", "cg-entro")
        // The grid is the grandparent of the "Tu" label.
        val griglia = Schermo.trova(a.window.decorView, "Tu")!!.parent.parent as android.widget.GridLayout
        // Three tiles in two columns. When one leaves, the expected layout is two tiles in one
        // column.
        assertEquals(3 to 2, griglia.childCount to griglia.columnCount)
        arriva("+393330000003", "zz-lei", "cg-esco")
        assertEquals(2 to 1, griglia.childCount to griglia.columnCount)
        assertFalse(a.isFinishing)
    }

    @Test fun laChiamataDiGruppoEPersaSeChiChiamaEsceSenzaRisposta() {
        gruppo()
        arriva("+393330000002", lui, "cg-invito"); arriva("+393330000002", lui, "cg-esco")
        // The caller leaving before anyone answers ends the ringing as a missed call.
        assertEquals(ChiamateGruppo.Stato.FERMA to "Chiamata persa.", ChiamateGruppo.stato to ChiamateGruppo.ultimaFine)
        // Once another member has answered, the call goes on without the caller and keeps ringing here.
        arriva("+393330000002", lui, "cg-invito"); arriva("+393330000003", "zz-lei", "cg-entro")
        arriva("+393330000002", lui, "cg-esco")
        assertEquals(ChiamateGruppo.Stato.SQUILLA, ChiamateGruppo.stato)
    }

    @Test fun iServiziStannoInPrimoPianoSoloDuranteUnaChiamata() {
        // Creates a service and sends it one start command, returning its shadow.
        fun servizio(c: Class<out android.app.Service>) = shadowOf(Robolectric.buildService(c).create().startCommand(0, 1).get())
        // With no call in progress, each service stops itself when started.
        assertTrue(servizio(ServizioChiamata::class.java).isStoppedBySelf)
        assertTrue(servizio(ServizioChiamataGruppo::class.java).isStoppedBySelf)
        // An incoming video proposal is delivered straight to Chiamate. The service must then be
        // in the foreground with the asserted notification id and text.
        Chiamate.arriva(app, "393330000002", lui, j("t" to "c-proposta", "id" to "x", "v" to true, "sdp" to "v=0", "q" to System.currentTimeMillis()))
        ShadowLooper.idleMainLooper()
        servizio(ServizioChiamata::class.java).let {
            assertEquals(880002, it.lastForegroundNotificationId)
            assertEquals("Videochiamata in corso", it.lastForegroundNotification.extras.getString("android.text"))
        }
        Chiamate.chiudi()
        gruppo()
        // A group invitation does the same for the group service, whose foreground notification is
        // titled with the group name.
        ChiamateGruppo.arriva(app, "393330000002", lui, j("t" to "cg-invito", "g" to "g1", "c" to "k", "q" to System.currentTimeMillis()))
        ShadowLooper.idleMainLooper()
        servizio(ServizioChiamataGruppo::class.java).let {
            assertEquals(880011, it.lastForegroundNotificationId)
            assertEquals("Amici", it.lastForegroundNotification.extras.getString("android.title"))
        }
    }
}
