/*
 * Checks an encrypted exchange between two Sigillo instances, each with its own in-memory
 * Scaffale, and stops early where libsignal's native library cannot load. The bundle, first
 * message, reply, replay and safety-number steps must run in that order, because each one uses the
 * state stored by the ones before it.
 */
package eu.taldevo.froway

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SigilloTest {
    /**
     * Scaffale held in a sorted map, so nomi returns matching keys in sorted order, and nothing
     * carries over between instances.
     */
    private class Memoria : Scaffale {
        val m = sortedMapOf<String, String>()
        override fun leggi(nome: String) = m[nome]
        override fun scrivi(nome: String, valore: String) { m[nome] = valore }
        override fun togli(nome: String) { m.remove(nome) }
        override fun nomi(inizio: String) = m.keys.filter { it.startsWith(inizio) }
    }

    @Test
    fun dueTelefoniSiScrivonoELeggono() {
        // libsignal's native library exists for Linux x86-64 only: elsewhere it must fail to load.
        val carica = runCatching { org.signal.libsignal.protocol.ecc.ECKeyPair.generate() }
        if (carica.isFailure) {
            println("libsignal non si carica qui: ${carica.exceptionOrNull()}")
            assertTrue(carica.exceptionOrNull() is LinkageError)
            return
        }
        val anna = Sigillo(Memoria()); val bruno = Sigillo(Memoria())
        // mazzo(2) makes two one-time keys and lasciatoDa passes on only the first; the last check
        // expects bruno's store to hold one after the exchange.
        val mazzo = bruno.mazzo(2)
        val lasciato = lasciatoDa(mazzo)
        anna.apriConversazione("bruno", lasciato)
        val primo = anna.chiudi("bruno", "ciao".toByteArray())
        assertEquals(3, primo.tipo)
        assertArrayEquals("ciao".toByteArray(), bruno.apri("anna", primo.tipo, primo.dati))
        val risposta = bruno.chiudi("anna", "eccomi".toByteArray())
        assertArrayEquals("eccomi".toByteArray(), anna.apri("bruno", risposta.tipo, risposta.dati))
        // Lo stesso messaggio aperto due volte è un doppione.
        assertTrue(runCatching { anna.apri("bruno", risposta.tipo, risposta.dati) }.exceptionOrNull() is Sigillo.Doppione)
        // Each side passes its own name first, and both calls must give the same number.
        assertEquals(bruno.numeroDiSicurezza("bruno", "anna"), anna.numeroDiSicurezza("anna", "bruno"))
        assertEquals(1, bruno.usaEGettaInCasa())
    }

    // Il mazzo come lo lascia il deposito: il pacco e una sola chiave usa e getta.
    private fun lasciatoDa(mazzo: org.json.JSONObject) = org.json.JSONObject()
        .put("pacco", mazzo.getJSONObject("pacco"))
        .put("usa", mazzo.getJSONArray("usa_e_getta").getJSONObject(0))
}
