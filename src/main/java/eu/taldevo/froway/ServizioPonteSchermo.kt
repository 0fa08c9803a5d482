package eu.taldevo.froway

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import eu.taldevo.chat.PersonaChat

/**
 * «FroWay: messaggi che mandi su WhatsApp». Guarda solo WhatsApp: porta qui i messaggi
 * che mandi da lì e quelli della chat aperta che qui mancano, e tocca «invia» quando nel
 * campo c'è proprio il testo scritto in FroWay.
 */
class ServizioPonteSchermo : AccessibilityService() {

    /** l'ultimo testo visto nel campo di WhatsApp: quando si invia, il campo si è già svuotato */
    private var bozza = ""

    override fun onInterrupt() {}

    override fun onAccessibilityEvent(e: AccessibilityEvent?) {
        val ev = e ?: return
        val pn = ev.packageName?.toString() ?: return
        if (pn !in Ponte.PACCHETTI) return
        when (ev.eventType) {
            AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED ->
                ev.text.joinToString("").let { if (it.isNotEmpty()) bozza = it }
            AccessibilityEvent.TYPE_VIEW_CLICKED -> {
                val id = runCatching { ev.source?.viewIdResourceName }.getOrNull() ?: ""
                val detto = ev.contentDescription?.toString()?.lowercase() ?: ""
                if (id.endsWith(":id/send") || detto == "invia" || detto == "send") {
                    runCatching { mandato(pn, bozza) }
                    bozza = ""
                }
            }
            AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED -> runCatching { recupera(pn) }
        }
        if (Ponte.daToccare != null) runCatching { tocca(pn) }
    }

    /** un mio messaggio partito da WhatsApp: nella conversazione qui, se non viene da FroWay. */
    private fun mandato(pn: String, testo: String) {
        if (testo.isBlank() || !Ponte.importaMiei(this)) return
        val titolo = nodo(pn, "conversation_contact_name")?.text?.toString()
        val chat = if (titolo.isNullOrBlank()) Ponte.ultimaChat(this) else Ponte.chatPerNome(this, titolo, pn)
        if (chat.isEmpty() || Ponte.tornato(this, chat, testo) || Rubrica.persona(this, chat) == null) return
        metti(pn, chat, listOf(Triple(true, testo, System.currentTimeMillis())))
    }

    /** la chat aperta in WhatsApp: i suoi messaggi che qui mancano, miei e suoi, entrano una volta sola. */
    private fun recupera(pn: String) {
        if (!Ponte.importaMiei(this)) return
        val titolo = nodo(pn, "conversation_contact_name")?.text?.toString()
        if (titolo.isNullOrBlank()) return
        val chat = Ponte.chatPerNome(this, titolo, pn)
        if (Rubrica.persona(this, chat) == null) return
        val qui = PersonaChat.messaggi(this, chat).associate { (it.daMe to it.testo) to it.quando }
        // le mie righe hanno le spunte; un sigillo è partito da FroWay
        val righe = nodi(rootInActiveWindow, pn, "message_text")
            .map { nodi(it.parent, pn, "status").isNotEmpty() to it.text?.toString().orEmpty() }
        // dal fondo: una riga che manca va subito prima della seguente che c'è già (o adesso)
        var seguente = System.currentTimeMillis() + 1
        val nuove = ArrayList<Triple<Boolean, String, Long>>()
        for ((daMe, testo) in righe.asReversed()) {
            val c = qui[daMe to testo]
            if (c != null) seguente = c
            else if (testo.isNotBlank() && !SigilloTastiera.eUnSigillo(testo) &&
                Ponte.nuovo(this, Ponte.impronta("$pn|$chat|$daMe|$testo"))) nuove.add(0, Triple(daMe, testo, --seguente))
        }
        if (nuove.isNotEmpty()) metti(pn, chat, nuove)
    }

    /** righe (mia?, testo, quando) nella conversazione qui, nell'ordine di WhatsApp. */
    private fun metti(pn: String, chat: String, righe: List<Triple<Boolean, String, Long>>) {
        PersonaChat.aggiungiMessaggi(this, chat, righe.map { (daMe, testo, quando) ->
            PersonaChat.Messaggio(
                id = quando, quando = quando, daMe = daMe, testo = testo.take(4000),
                consegnato = true, letto = true, rif = Ponte.prefisso(pn) + Ponte.impronta("$chat|$quando|$testo"),
            )
        })
        Ponte.segnaDa(this, chat, pn)
    }

    /** tocca «invia» solo se nel campo c'è esattamente il testo di FroWay, e torna indietro. */
    private fun tocca(pn: String) {
        val (perChi, testo, quando) = Ponte.daToccare ?: return
        if (System.currentTimeMillis() - quando > 120_000L) { Ponte.daToccare = null; return }
        if (perChi != pn || !Ponte.toccaInvia(this)) return
        if (nodo(pn, "entry")?.text?.toString() != testo) return
        val invia = nodo(pn, "send") ?: return
        if (invia.performAction(AccessibilityNodeInfo.ACTION_CLICK)) {
            Ponte.daToccare = null
            performGlobalAction(GLOBAL_ACTION_BACK)
        }
    }

    private fun nodo(pn: String, id: String): AccessibilityNodeInfo? = nodi(rootInActiveWindow, pn, id).firstOrNull()

    private fun nodi(dentro: AccessibilityNodeInfo?, pn: String, id: String): List<AccessibilityNodeInfo> =
        dentro?.findAccessibilityNodeInfosByViewId("$pn:id/$id").orEmpty()
}
