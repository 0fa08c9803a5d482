package eu.taldevo.froway

import eu.taldevo.accesso.Accesso
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Rimanda il codice del numero e mostra l'esito. Un avviso non vuoto è un
 * errore; se vuoto, si mostra la conferma dell'invio.
 *
 * @param attesa la verifica aperta da rimandare.
 */
suspend fun AccessoActivity.mostraRimandoCodice(attesa: Accesso.Attesa) {
    val avviso = withContext(Dispatchers.IO) { accesso.rimandaCodice(attesa) }
    inCorso = false
    // An empty avviso means success; the flag is true only when avviso carries an error.
    mostra(avviso.ifEmpty { "Fatto: guarda WhatsApp." }, avviso.isNotEmpty())
}
