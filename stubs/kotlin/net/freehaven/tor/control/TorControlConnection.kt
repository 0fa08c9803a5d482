// STAND-IN: jtorctl's TorControlConnection (info.guardianproject:jtorctl) as the stand-in
// TorService hands it out: SETCONF and RESETCONF change the service's configuration in memory
// ("Key value" lines, as in a torrc), which a run can read back from [conf].
package net.freehaven.tor.control

import java.util.concurrent.ConcurrentHashMap

class TorControlConnection {
    val conf = ConcurrentHashMap<String, List<String>>()

    fun setConf(chiave: String, valore: String) { conf[chiave] = listOf(valore) }

    fun setConf(righe: Collection<String>) {
        righe.groupBy({ it.substringBefore(' ') }, { it.substringAfter(' ', "") }).forEach { (k, v) -> conf[k] = v }
    }

    fun resetConf(chiavi: Collection<String>) { chiavi.forEach { conf.remove(it) } }
}
