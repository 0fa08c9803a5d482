// STAND-IN: the site actions of the deposit (https://deposito.example/sito/<azione>, client
// eu.taldevo.froway.Deposito.sito): the public name of each phone's site (mio, prendi), the sites
// of other phones (siti), the relay cache (svuota) and the new-post signal (pubblicato); and the
// relay: a phone that opens the WebSocket sito/filo serves its public name (https://<nome>.pagine.example,
// in stubs/hosts): each request goes down the WebSocket as {id, percorso, metodo, teste, corpo} and
// the phone's {id, stato, teste, corpo} is the answer. The relay keeps the last page it carried for
// each address and serves it while the phone is offline, until svuota empties that site's copy.
package eu.taldevo.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

object SitiFinti {
    private val nomi = LinkedHashMap<String, String>()     // telefono -> nome del sito
    /** How many times each phone emptied the relay cache, and signalled a new post. */
    val svuotati = HashMap<String, Int>()
    val pubblicati = HashMap<String, Int>()

    private val fili = ConcurrentHashMap<String, Filo>()                  // nome -> il filo del telefono
    private val attese = ConcurrentHashMap<Int, CompletableFuture<JSONObject>>()
    private val numeri = AtomicInteger()
    private val copie = ConcurrentHashMap<String, ConcurrentHashMap<String, Risposta>>()  // nome -> percorso -> l'ultima pagina

    fun avvia() {
        DepositoFinto.azioni["sito"] = { io, azione, j -> gestisci(io, azione, j) }
        DepositoFinto.fili["sito/filo"] = { io -> Risposta.filo { f -> collega(io, f) } }
    }

    /** The phone's WebSocket: its site is public while the socket is open. */
    private fun collega(io: String, f: Filo) {
        val nome = synchronized(this) { nomi[io] } ?: return
        fili[nome] = f
        Server.sito("$nome.pagine.example") { r -> inoltra(nome, r) }
        try {
            while (true) JSONObject(f.leggi() ?: break).let { attese.remove(it.optInt("id"))?.complete(it) }
        } finally { fili.remove(nome, f) }
    }

    private fun inoltra(nome: String, r: Richiesta): Risposta {
        val f = fili[nome] ?: return copie[nome]?.get(r.percorso) ?: Risposta.testo("Il sito è spento.", 503)
        val id = numeri.incrementAndGet()
        val attesa = CompletableFuture<JSONObject>().also { attese[id] = it }
        f.manda(JSONObject().put("id", id).put("percorso", r.percorso).put("metodo", r.metodo)
            .put("teste", JSONObject()).put("corpo", Base64.getEncoder().encodeToString(r.corpo)).toString())
        val j = runCatching { attesa.get(15, TimeUnit.SECONDS) }
            .getOrElse { attese.remove(id); return Risposta.testo("Il telefono non risponde.", 504) }
        val teste = j.optJSONObject("teste") ?: JSONObject()
        return Risposta(j.optInt("stato", 502), Base64.getDecoder().decode(j.optString("corpo")),
            teste.optString("Content-Type", "application/octet-stream"),
            teste.keys().asSequence().filter { it != "Content-Type" }.associateWith { teste.getString(it) })
            .also { if (r.metodo == "GET" && it.codice == 200) copie.getOrPut(nome) { ConcurrentHashMap() }[r.percorso] = it }
    }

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
        "svuota" -> { svuotati.merge(io, 1, Int::plus); nomi[io]?.let { copie.remove(it) }; JSONObject().put("ok", true) }
        "pubblicato" -> { pubblicati.merge(io, 1, Int::plus); JSONObject().put("ok", true) }
        else -> throw IllegalArgumentException("sito: azione sconosciuta $azione")
    }
}
