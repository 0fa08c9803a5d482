// STAND-IN: the node rendezvous on the deposit (https://deposito.example/v1/nodi/...), where a
// phone and its entry node meet without accounts. The node long-polls "attendi" with its mailboxes
// (which marks them as on); a phone's "bussa" leaves a sealed offer in a mailbox and waits for the
// node's "rispondi"; "ghiaccio" gives the STUN/TURN list and says whether a mailbox's node is on.
// The deposit stand-in passes its requests here first (risposta gives null for other paths).
package eu.taldevo.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

object NodiFinti {
    private class Bussata(val casella: String, val id: String, val busta: String) {
        val risposta = CompletableFuture<String>()
    }

    private val visti = ConcurrentHashMap<String, Long>()   // casella -> ultima attesa del nodo
    private val code = ConcurrentHashMap<String, LinkedBlockingQueue<Bussata>>()
    private val aperte = ConcurrentHashMap<String, Bussata>()
    private val numero = AtomicInteger()

    private fun acceso(casella: String) = System.currentTimeMillis() - (visti[casella] ?: 0L) < 60_000

    fun risposta(r: Richiesta): Risposta? {
        if (!r.percorso.startsWith("/v1/nodi/")) return null
        val j = r.json()
        return when (r.percorso.removePrefix("/v1/nodi/")) {
            "ghiaccio" -> Risposta.json(JSONObject().put("acceso", acceso(j.optString("casella")))
                .put("ghiaccio", JSONArray().put(JSONObject().put("urls", JSONArray().put("stun:deposito.example:3478")))))
            "attendi" -> attendi(j.optJSONArray("caselle") ?: JSONArray())
            "bussa" -> bussa(j.optString("casella"), j.optString("busta"))
            "rispondi" -> if (aperte[j.optString("id")]?.risposta?.complete(j.optString("busta")) == true)
                Risposta.json(JSONObject().put("ok", true))
                else Risposta.json(JSONObject().put("errore", "bussata scaduta"), 404)
            else -> Risposta.json(JSONObject().put("errore", "sconosciuto"), 404)
        }
    }

    private fun attendi(a: JSONArray): Risposta {
        val caselle = (0 until a.length()).map { a.getString(it) }
        val fine = System.currentTimeMillis() + 20_000
        val bussate = JSONArray()
        while (true) {
            caselle.forEach { visti[it] = System.currentTimeMillis() }
            for (c in caselle) code[c]?.poll()?.let {
                bussate.put(JSONObject().put("casella", it.casella).put("id", it.id).put("busta", it.busta))
            }
            if (bussate.length() > 0 || System.currentTimeMillis() > fine) break
            Thread.sleep(100)
        }
        return Risposta.json(JSONObject().put("bussate", bussate))
    }

    private fun bussa(casella: String, busta: String): Risposta {
        if (!acceso(casella)) return Risposta.json(JSONObject().put("errore", "il nodo è spento"), 404)
        val b = Bussata(casella, numero.incrementAndGet().toString(), busta)
        aperte[b.id] = b
        code.getOrPut(casella) { LinkedBlockingQueue() }.add(b)
        return try {
            Risposta.json(JSONObject().put("busta", b.risposta.get(35, TimeUnit.SECONDS)))
        } catch (e: java.util.concurrent.TimeoutException) {
            Risposta.json(JSONObject().put("errore", "il nodo non risponde"), 504)
        } finally {
            aperte.remove(b.id); code[casella]?.remove(b)
        }
    }
}
