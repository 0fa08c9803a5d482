package eu.taldevo.froway

import eu.taldevo.accesso.Accesso
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Rimanda il codice dell'email e mostra l'esito, come [mostraRimandoCodice]. */
suspend fun AccessoActivity.mostraRimandoEmail(attesa: Accesso.Attesa) {
    val avviso = withContext(Dispatchers.IO) { accesso.rimandaEmail(attesa) }
    // Cleared after the IO call returns, before either message is shown.
    inCorso = false
    mostra(avviso.ifEmpty { "Fatto: guarda la posta (anche fra lo spam)." }, avviso.isNotEmpty())
}
