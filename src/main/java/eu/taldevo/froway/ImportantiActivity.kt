package eu.taldevo.froway

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import eu.taldevo.chat.PersonaChat

/**
 * I messaggi segnati come importanti, di tutte le chat: il più recente in cima.
 * Un tocco apre la chat, un tocco lungo lo toglie dagli importanti.
 */
class ImportantiActivity : Activity() {

    override fun onResume() {
        super.onResume()
        // Si rifà a ogni ritorno: nella chat la stella si mette e si toglie.
        disegna()
    }

    private fun disegna() {
        val pag = pagina("Messaggi importanti")
        val tutti = Rubrica.conversazioni(this).flatMap { p ->
            PersonaChat.messaggi(this, p.id).filter { it.importante && !it.eliminato }.map { p to it }
        }.sortedByDescending { it.second.quando }
        if (tutti.isEmpty()) {
            pag.addView(Stile.nota(this, "Nessun messaggio importante. Nella chat tieni premuto " +
                "un messaggio e scegli «Segna come importante».").apply {
                gravity = Gravity.CENTER
                setPadding(Stile.dp(context, 24), Stile.dp(context, 40), Stile.dp(context, 24), 0)
            })
            return
        }
        tutti.forEach { (p, m) ->
            val chi = if (m.daMe) "Tu" else m.autore.takeIf { it.isNotBlank() }?.let { Gruppi.nomeDi(this, it) } ?: p.nome
            pag.addView(voce(Aspetto.tondo(this, p, 40), "$chi · ${Aspetto.quando(m.quando)}", Posta.anteprima(m)) {
                startActivity(Intent(this, ConversazioneActivity::class.java).putExtra("persona", p.id))
            }.apply {
                setOnLongClickListener {
                    PersonaChat.cambia(this@ImportantiActivity, p.id) { if (it.id == m.id) it.copy(importante = false) else it }
                    disegna(); true
                }
            })
            pag.addView(Aspetto.filo(this, 72))
        }
    }
}
