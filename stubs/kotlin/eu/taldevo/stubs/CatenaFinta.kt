// STAND-IN: the public chain JSON-RPC nodes that MetaMask's balance reading calls
// (https://polygon-bor-rpc.publicnode.com, base-rpc…, ethereum-rpc…). Each node keeps, per address, the
// native coin balance in wei and the ERC-20 balances per token contract, set with [CatenaFinta.accredita];
// it answers `eth_getBalance` and the `eth_call` of `balanceOf(address)`.
package eu.taldevo.stubs

import org.json.JSONObject
import java.math.BigInteger
import java.util.concurrent.ConcurrentHashMap

object CatenaFinta {
    val NODI = listOf("polygon-bor-rpc.publicnode.com", "base-rpc.publicnode.com", "ethereum-rpc.publicnode.com")

    // node -> (contract or "" for the native coin) -> address -> units
    private val saldi = ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, BigInteger>>>()

    fun avvia() = NODI.forEach { nodo -> Server.sito(nodo) { rispondi(nodo, it) } }

    /** Adds [unita] (wei, or the token's smallest unit) to [indirizzo] on [nodo]; [contratto] "" = native coin. */
    fun accredita(nodo: String, indirizzo: String, unita: BigInteger, contratto: String = "") {
        avvia()
        saldi.getOrPut(nodo) { ConcurrentHashMap() }.getOrPut(contratto.lowercase()) { ConcurrentHashMap() }
            .merge(indirizzo.lowercase(), unita, BigInteger::add)
    }

    private fun saldo(nodo: String, contratto: String, indirizzo: String) =
        saldi[nodo]?.get(contratto.lowercase())?.get(indirizzo.lowercase()) ?: BigInteger.ZERO

    private fun rispondi(nodo: String, r: Richiesta): Risposta {
        val j = r.json()
        val esito = JSONObject().put("jsonrpc", "2.0").put("id", j.opt("id") ?: JSONObject.NULL)
        val p = j.optJSONArray("params")
        val valore: String? = when (j.optString("method")) {
            "eth_getBalance" -> p?.optString(0)?.takeIf { it.matches(INDIRIZZO) }
                ?.let { "0x" + saldo(nodo, "", it).toString(16) }
            "eth_call" -> p?.optJSONObject(0)?.let { c ->
                val dati = c.optString("data").lowercase()
                if (!dati.startsWith("0x70a08231") || dati.length != 74) null
                else "0x" + saldo(nodo, c.optString("to"), "0x" + dati.takeLast(40)).toString(16).padStart(64, '0')
            }
            else -> null
        }
        return Risposta.json(if (valore != null) esito.put("result", valore)
            else esito.put("error", JSONObject().put("code", -32602).put("message", "invalid params")))
    }

    private val INDIRIZZO = Regex("^0x[0-9a-fA-F]{40}$")
}
