package eu.taldevo.froway

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Rinnova il codice fuori dal thread principale, senza usarne l'esito. */
internal fun AccessoActivity.rinnovaCodice() {
    // Tied to the activity's lifecycle, so it is cancelled on destruction.
    ambito.launch(Dispatchers.IO) { accesso.rinnovaCodiceWp() }
}
