package eu.taldevo.froway

import kotlin.comparisons.compareValues

/** Ordina per il secondo elemento, senza distinzione di maiuscole. */
internal class MyWayFontiVisteComparator : Comparator<Pair<String, String>> {
    override fun compare(a: Pair<String, String>, b: Pair<String, String>): Int =
        compareValues(a.second.lowercase(), b.second.lowercase())
}
