package eu.taldevo.froway

import android.view.View
import eu.taldevo.accesso.Accesso
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Esegue [blocco] e agisce secondo l'[Accesso.Esito] ottenuto: entra, chiede il
 * codice, chiede il telefono o mostra il messaggio. Un'eccezione del blocco
 * diventa un esito non riuscito.
 */
internal fun AccessoActivity.lavora(
    blocco: suspend () -> Accesso.Esito?
) {
    ambito.launch {
        val esito = try {
            blocco()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Accesso.Esito(riuscito = false, messaggio = "Qualcosa non ha funzionato: ${e.message}")
        }

        // Cleared before the branches, so every outcome, including null and a caught exception,
        // ends the running state.
        inCorso = false

        when {
            // Nessun esito: si nasconde soltanto l'avviso.
            esito == null -> {
                avviso.visibility = View.GONE
            }
            esito.riuscito -> {
                // Any pending code request is dropped before leaving.
                inAttesaDelCodice = null
                vaiACasa()
            }
            // Checked before the empty-message case, so a pending code wins over asking for the
            // phone.
            esito.attesa != null -> {
                chiediCodice(esito.attesa!!)
                if (esito.messaggio.isNotEmpty()) mostra(esito.messaggio)
            }
            // Nessun messaggio con un'identità Google già presente: serve il telefono.
            esito.messaggio.isEmpty() && identitaGoogle != null -> chiediTelefono()
            else -> mostra(esito.messaggio)
        }
    }
}
