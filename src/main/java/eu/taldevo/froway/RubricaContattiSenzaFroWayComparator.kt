/*
 * Lowercases both first strings on each comparison and never looks at the second element.
 */
package eu.taldevo.froway

/** Ordina le coppie per il primo elemento, senza badare alle maiuscole. */
class RubricaContattiSenzaFroWayComparator : Comparator<Pair<String, *>> {
    override fun compare(uno: Pair<String, *>, altro: Pair<String, *>): Int =
        compareValues(uno.first.lowercase(), altro.first.lowercase())
}
