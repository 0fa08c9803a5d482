/*
 * Orders ImportaFacebook.Voce items ascending by quando, the same as
 * ImportaFacebookImportaComparator.
 */
package eu.taldevo.froway

import kotlin.comparisons.compareValues

/** Più vecchie per prima. */
internal class ImportaFacebookUnaParteComparator : Comparator<ImportaFacebook.Voce> {
    /**
     * If quando is nullable, compareValues puts null values first.
     */
    override fun compare(o1: ImportaFacebook.Voce, o2: ImportaFacebook.Voce) =
        compareValues(o1.quando, o2.quando)
}
