/*
 * Sorts ImportaFacebook.Voce items by quando in descending order.
 */
package eu.taldevo.froway

import kotlin.comparisons.compareValues

/** Più recente per prima. */
internal class ImportaFacebookAnalizzaComparator : Comparator<ImportaFacebook.Voce> {
    /**
     * Passing o2 before o1 reverses compareValues' natural order; equal values return zero.
     */
    override fun compare(o1: ImportaFacebook.Voce, o2: ImportaFacebook.Voce) =
        compareValues(o2.quando, o1.quando)
}
