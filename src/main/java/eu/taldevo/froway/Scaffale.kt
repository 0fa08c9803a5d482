/*
 * Declares storage of string values keyed by name, with a nullable read.
 */
package eu.taldevo.froway

interface Scaffale {
    fun leggi(nome: String): String?
    fun scrivi(nome: String, valore: String)
    fun togli(nome: String)
    fun nomi(inizio: String): List<String>
}
