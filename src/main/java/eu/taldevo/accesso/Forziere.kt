package eu.taldevo.accesso

import android.content.Context
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Il forziere delle credenziali dell'account Working With Web: email, nome,
 * token e codici di SoWay, WordPress e Somnio. Ogni istanza legge le stesse
 * preferenze, quindi se ne può creare una dove serve.
 */
class Forziere(c: Context) {

    private val voci = c.applicationContext.getSharedPreferences("froway_forziere", Context.MODE_PRIVATE)

    // Ogni testo si salva sotto il nome della sua proprietà.
    private val testo = object : ReadWriteProperty<Any?, String?> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): String? = voci.getString(property.name, null)
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) {
            voci.edit().putString(property.name, value).apply()
        }
    }

    var email by testo
    var nome by testo
    var sowayUserCode by testo
    var sowayToken by testo
    var sowaySito by testo
    var wpToken by testo
    var wpCodice by testo
    var somnioCookie by testo
    var somnioUserId by testo

    var wpUserId: Int
        get() = voci.getInt("wpUserId", 0)
        set(v) { voci.edit().putInt("wpUserId", v).apply() }

    var wpCodiceScadeA: Long
        get() = voci.getLong("wpCodiceScadeA", 0L)
        set(v) { voci.edit().putLong("wpCodiceScadeA", v).apply() }

    /** Dentro: c'è l'email e almeno un servizio ha una sessione. */
    fun autenticato(): Boolean = !email.isNullOrBlank() &&
        (haSoway() || !wpToken.isNullOrEmpty() || !somnioCookie.isNullOrEmpty())

    /** Lo spazio SoWay è collegato: sito, token e codice utente. */
    fun haSoway(): Boolean =
        !sowaySito.isNullOrBlank() && !sowayToken.isNullOrEmpty() && !sowayUserCode.isNullOrEmpty()

    /** Il codice WP è scaduto o scade entro un'ora (serve il token per rinnovarlo). */
    fun codiceWpDaRinnovare(): Boolean =
        !wpToken.isNullOrEmpty() && wpCodiceScadeA - System.currentTimeMillis() < 3_600_000L

    /** I servizi collegati, con i nomi che l'app mostra. */
    fun sistemiCollegati(): List<String> = listOfNotNull(
        "SoWay".takeIf { haSoway() },
        "Portale Agenzia".takeIf { !wpToken.isNullOrEmpty() },
        "Somnio".takeIf { !somnioCookie.isNullOrEmpty() })

    /** Dimentica tutto: email, token, cookie e codici. */
    fun svuota() = voci.edit().clear().apply()
}
