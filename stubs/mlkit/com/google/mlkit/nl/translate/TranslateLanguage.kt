// STAND-IN: ML Kit translation (not served by Maven).
package com.google.mlkit.nl.translate

object TranslateLanguage {
    /** La lingua del tag se la si traduce, altrimenti null. */
    @JvmStatic
    fun fromLanguageTag(languageTag: String): String? =
        languageTag.substringBefore('-').lowercase().takeIf { it in Parole.LINGUE }
}
