package eu.taldevo.accesso

/** Le chiavi con cui l'app si presenta ai servizi dell'account. */
object Config {
    const val chiaveSoway = "froway-soway"
    const val chiaveWp = "froway-wp"
    const val chiaveSomnio = "froway-somnio"

    /** L'ID cliente web di Google che SoWay e WordPress accettano negli ID token. */
    const val clienteGoogle = "froway-web.apps.googleusercontent.com"

    /** Il nome utente di SoWay: la parte prima della chiocciola, in minuscolo e senza simboli. */
    fun usernameDa(email: String): String =
        email.substringBefore('@').lowercase().replace(Regex("[^a-z0-9._-]"), "")
}
