/*
 * Names differing only in case compare equal, so a stable sort keeps their input order.
 */
package eu.taldevo.froway

/** Ordina le persone per nome, senza badare alle maiuscole. */
class RubricaPersoneComparator : Comparator<Rubrica.Persona> {
    override fun compare(uno: Rubrica.Persona, altro: Rubrica.Persona): Int =
        compareValues(uno.nome.lowercase(), altro.nome.lowercase())
}
