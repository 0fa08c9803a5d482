package eu.taldevo.froway

import kotlin.comparisons.compareValues

/** Ordina per `quando`, dal più nuovo. */
internal class MyWayAggiornaComparator : Comparator<MyWay.Post> {
    override fun compare(a: MyWay.Post, b: MyWay.Post): Int = compareValues(b.quando, a.quando)
}
