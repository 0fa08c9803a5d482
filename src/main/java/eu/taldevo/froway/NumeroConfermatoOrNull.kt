package eu.taldevo.froway

import eu.taldevo.accesso.Accesso

/**
 * [Accesso.numeroConfermato], con ogni errore reso null.
 *
 * @return l'[Accesso.Esito], o null se la chiamata fallisce.
 */
fun AccessoActivity.numeroConfermatoOrNull(attesa: Accesso.Attesa): Accesso.Esito? =
    runCatching { accesso.numeroConfermato(attesa) }.getOrNull()
