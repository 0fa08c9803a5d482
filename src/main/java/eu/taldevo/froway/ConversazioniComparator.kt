/*
 * Orders Pair<Long, T> values by their Long first component, largest first.
 */
package eu.taldevo.froway

import kotlin.comparisons.compareValues

class ConversazioniComparator<T> : Comparator<Any> {
    override fun compare(o1: Any?, o2: Any?): Int = compareValues((o2 as Pair<Long, T>).first, (o1 as Pair<Long, T>).first)
}
