package eu.taldevo.froway

import eu.taldevo.accesso.Accesso
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Conferma il numero col codice: rete fuori dal thread UI.
 *
 * @param attesa lo stato della verifica aperta; @param codice il codice digitato.
 * @return l'[Accesso.Esito] della conferma.
 */
suspend fun AccessoActivity.confermaCodice(attesa: Accesso.Attesa, codice: String): Accesso.Esito =
    withContext(Dispatchers.IO) { accesso.confermaNumero(attesa, codice) }
