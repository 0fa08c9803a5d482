// STAND-IN: the site actions of the deposit (https://deposito.example/sito/<azione>, client
// eu.taldevo.froway.Deposito.sito): the public name of each phone's site (mio, prendi), the sites
// of other phones (siti), the relay cache (svuota) and the new-post signal (pubblicato). The relay's
// WebSocket (sito/filo) is not served: what it forwards to, the site engine libpresstatic.so, is not
// in the repository.
package eu.taldevo.stubs

import org.json.JSONArray
import org.json.JSONObject

object SitiFinti {
    private val nomi = LinkedHashMap<String, String>()     // telefono -> nome del sito
    /** How many times each phone emptied the relay cache, and signalled a new post. */
    val svuotati = HashMap<String, Int>()
    val pubblicati = HashMap<String, Int>()

    fun avvia() { DepositoFinto.azioni["sito"] = { io, azione, j -> gestisci(io, azione, j) } }

    fun indirizzo(nome: String) = "https://$nome.pagine.example"

    @Synchronized fun gestisci(io: String, azione: String, j: JSONObject): JSONObject = when (azione) {
        "mio" -> nomi[io]?.let { JSONObject().put("nome", it).put("indirizzo", indirizzo(it)) } ?: JSONObject()
        "prendi" -> {
            val nome = j.optString("nome")
            require(nome.matches(Regex("^[a-z0-9-]{3,30}$"))) { "Lettere minuscole, numeri e trattini, da 3 a 30." }
            require(nomi[io] == null || nomi[io] == nome) { "Hai già un sito: ${nomi[io]}." }
            require(nomi.none { it.value == nome && it.key != io }) { "Questo nome è già preso." }
            nomi[io] = nome
            JSONObject().put("nome", nome).put("indirizzo", indirizzo(nome))
        }
        "siti" -> {
            val telefoni = j.optJSONArray("telefoni") ?: JSONArray()
            JSONObject().put("siti", JSONArray((0 until telefoni.length()).map { telefoni.optString(it) }
                .mapNotNull { t -> nomi[t]?.let { JSONObject().put("indirizzo", indirizzo(it)).put("telefono", t) } }))
        }
        "svuota" -> { svuotati.merge(io, 1, Int::plus); JSONObject().put("ok", true) }
        "pubblicato" -> { pubblicati.merge(io, 1, Int::plus); JSONObject().put("ok", true) }
        else -> throw IllegalArgumentException("sito: azione sconosciuta $azione")
    }
}
