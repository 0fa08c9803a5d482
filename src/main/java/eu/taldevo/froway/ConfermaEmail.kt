package eu.taldevo.froway

import eu.taldevo.accesso.Accesso
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Conferma l'email col codice: rete fuori dal thread UI.
 *
 * @param attesa lo stato della verifica aperta; @param codice il codice digitato.
 */
suspend fun AccessoActivity.confermaEmail(attesa: Accesso.Attesa, codice: String): Accesso.Esito =
    withContext(Dispatchers.IO) { accesso.confermaEmail(attesa, codice) }
