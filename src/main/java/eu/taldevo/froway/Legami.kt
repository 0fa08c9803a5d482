package eu.taldevo.froway

import android.content.Context
import android.content.Intent

/** Un collegamento .onion toccato in un messaggio: un invito a una stanza, o una pagina via Tor. */
object Legami {

    fun apri(ctx: Context, url: String) {
        val stanza = Stanze.daInvito(ctx, url)
        val i = if (stanza != null) Intent(ctx, StanzaActivity::class.java).putExtra("stanza", stanza.id)
            else Intent(ctx, NavigatoreTorActivity::class.java).putExtra(NavigatoreTorActivity.INDIRIZZO, url)
        ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
