// STAND-IN: the deposit's key directory on its onion face, POST /s/api/chiavi {di} on the rooms' .onion
// names (reached through the Tor stand-in), which ControlloChiavi compares with what the deposit says on
// its usual road. It answers with the keys the deposit keeps for that phone ([DepositoFinto.chiavi]);
// a run can make it show another identity over Tor for one phone ([altre]), as a deposit that shows
// different keys to different askers would.
package eu.taldevo.stubs

import java.util.concurrent.ConcurrentHashMap

object ChiaviTorFinte {
    val altre = ConcurrentHashMap<String, String>()

    fun avvia() {
        for (h in listOf(StanzeFinte.STANZE, StanzeFinte.FISSA)) Server.sito("$h/s/api/chiavi") { r ->
            val di = r.json().optString("di")
            Risposta.json(DepositoFinto.chiavi(di).apply { altre[di]?.let { put("identita", it) } })
        }
    }
}
