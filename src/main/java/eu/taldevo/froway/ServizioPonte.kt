package eu.taldevo.froway

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import androidx.core.app.NotificationCompat
import eu.taldevo.chat.PersonaChat

/**
 * Legge le notifiche di WhatsApp, e solo quelle: il testo di una persona va nella sua
 * conversazione, quello di un gruppo nel gruppo di FroWay collegato (o nella chat del
 * gruppo). Impara i gruppi e tiene l'azione «rispondi» per [Ponte].
 */
class ServizioPonte : NotificationListenerService() {

    private class Riga(val quando: Long, val autore: String, val testo: String)

    override fun onListenerConnected() { attivo = this }

    override fun onListenerDisconnected() { if (attivo === this) attivo = null }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        val s = sbn ?: return
        if (s.packageName !in Ponte.PACCHETTI) return
        runCatching { leggi(s) }.onFailure { Log.w("FroWay", "notifica di WhatsApp non letta", it) }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        sbn?.key?.let { Ponte.notifiche.remove(it) }
    }

    private fun leggi(s: StatusBarNotification) {
        val n = s.notification
        // il riassunto e le notifiche fisse (chiamata in corso, «cerco nuovi messaggi») non sono messaggi
        if (n.flags and (Notification.FLAG_GROUP_SUMMARY or Notification.FLAG_ONGOING_EVENT) != 0) return
        val ctx = applicationContext
        val pn = s.packageName
        val stile = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)
        // i miei messaggi (senza persona) non si riportano qui
        val suoi = stile?.messages.orEmpty().filter { it.person != null && !it.text.isNullOrBlank() }
        val titolo = n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
        val azione = n.actions?.firstOrNull { !it.remoteInputs.isNullOrEmpty() }

        if (stile?.isGroupConversation == true) {
            // il titolo può finire con il conto dei messaggi: «Famiglia (3 messaggi)»
            val nome = (stile.conversationTitle?.toString() ?: titolo).replace(Regex("\\s*\\(\\d+ [^)]*\\)$"), "").trim()
            if (nome.isEmpty()) return
            // il gruppo si impara sempre: serve per collegarlo a uno di FroWay
            val chat = Ponte.impara(ctx, n.shortcutId?.takeIf { it.endsWith("@g.us") } ?: "", nome, pn)
            azione?.let { Ponte.risposte[chat] = it }
            val righe = nuove(ctx, pn, chat, suoi.map { Riga(it.timestamp, it.person?.name?.toString().orEmpty(), it.text.toString()) })
            val collegati = Ponte.collegatiA(ctx, chat)
            if (collegati.isNotEmpty()) {
                // collegato: va nel gruppo di FroWay, e di lì agli altri; la rete fuori dal filo principale
                Thread {
                    for (g in collegati) for (r in righe) {
                        // chi manda i suoi messaggi anche su WhatsApp c'è già, col suo nome
                        if (PersonaChat.messaggi(ctx, g.filo).takeLast(30).any {
                                it.testo == r.testo && !it.autore.endsWith(Posta.DA_WHATSAPP) &&
                                    System.currentTimeMillis() - it.quando < 600_000L }) continue
                        runCatching { Posta.portaDaWhatsApp(ctx, g, r.autore, r.testo) }
                    }
                }.start()
            } else if (Ponte.importaGruppi(ctx) && Ponte.importaTutti(ctx) && righe.isNotEmpty()) {
                if (Rubrica.personaVera(ctx, chat) == null) Rubrica.aggiungiSoloWhatsApp(ctx, chat, nome, "")
                metti(ctx, pn, chat, righe, true)
                s.key?.let { Ponte.notifiche[it] = chat }
            }
            return
        }

        val nome = titolo.ifBlank { suoi.lastOrNull()?.person?.name?.toString().orEmpty() }
        if (nome.isBlank()) return
        val numero = n.shortcutId?.takeIf { it.endsWith("@s.whatsapp.net") }?.substringBefore('@')
            ?: suoi.firstNotNullOfOrNull { it.person?.uri }
                ?.let { Rubrica.numeroDaCollegamento(ctx, it, pn == Ponte.BUSINESS) }
        val chat = Ponte.chatDi(ctx, nome, numero, pn)
        azione?.let { Ponte.risposte[chat] = it }
        if (!Ponte.importaTutti(ctx) && !Ponte.importa(ctx, chat)) return
        if (StatoChat.bloccata(ctx, chat)) return
        val righe = nuove(ctx, pn, chat,
            if (stile != null) suoi.map { Riga(it.timestamp, nome, it.text.toString()) }
            else listOf(Riga(n.`when`, nome, n.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()))
                .filter { it.testo.isNotBlank() })
        if (righe.isEmpty()) return
        if (Rubrica.personaVera(ctx, chat) == null)
            Rubrica.aggiungiSoloWhatsApp(ctx, chat, nome, if (chat.all(Char::isDigit)) chat else "")
        metti(ctx, pn, chat, righe, false)
        s.key?.let { Ponte.notifiche[it] = chat }
    }

    /** solo le righe mai viste: WhatsApp ripete i messaggi non letti a ogni notifica. */
    private fun nuove(ctx: android.content.Context, pn: String, chat: String, righe: List<Riga>) =
        righe.filter { Ponte.nuovo(ctx, Ponte.impronta("$pn|$chat|${it.quando}|${it.autore}|${it.testo}")) }

    private fun metti(ctx: android.content.Context, pn: String, chat: String, righe: List<Riga>, conAutore: Boolean) {
        Ponte.segnaDa(ctx, chat, pn)
        val ora = System.currentTimeMillis()
        PersonaChat.aggiungiMessaggi(ctx, chat, righe.mapIndexed { i, r ->
            PersonaChat.Messaggio(
                id = ora + i, quando = if (r.quando > 0) r.quando else ora, daMe = false,
                testo = r.testo.take(4000),
                rif = Ponte.prefisso(pn) + Ponte.impronta("$chat|${r.quando}|${r.testo}"),
                autore = if (conAutore) "${r.autore.take(60)}${Posta.DA_WHATSAPP}" else "",
            )
        })
    }

    companion object {
        /** il servizio collegato, per togliere le notifiche già lette */
        @Volatile var attivo: ServizioPonte? = null
    }
}
