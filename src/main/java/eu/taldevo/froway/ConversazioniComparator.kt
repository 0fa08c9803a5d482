/*
 * Orders Pair<Long, T> values by their Long first component, largest first.
 */
package eu.taldevo.froway

import kotlin.comparisons.compareValues

class ConversazioniComparator<T> : Comparator<Pair<Long, T>> {
    override fun compare(o1: Pair<Long, T>, o2: Pair<Long, T>): Int = compareValues(o2.first, o1.first)
}
