/*
 * Sorts ImportaFacebook.Voce items by quando in natural ascending order.
 */
package eu.taldevo.froway

import kotlin.comparisons.compareValues

/** Più vecchie per prima. */
internal class ImportaFacebookImportaComparator : Comparator<ImportaFacebook.Voce> {
    /**
     * Equal quando values return zero, so a stable sort keeps their input order.
     */
    override fun compare(o1: ImportaFacebook.Voce, o2: ImportaFacebook.Voce) =
        compareValues(o1.quando, o2.quando)
}
