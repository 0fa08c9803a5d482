// STAND-IN: ML Kit language identification (not served by Maven). The language is the one whose
// common words the text uses most, among those of the translation stand-in's word list.
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.nl.translate.Parole

object LanguageIdentification {
    @JvmStatic
    fun getClient(): LanguageIdentifier = object : LanguageIdentifier {
        override fun identifyLanguage(text: String): Task<String> {
            val parole = Parole.di(text)
            val punti = Parole.LINGUE.associateWith { l -> parole.count { Parole.conosce(l, it) } }
            val meglio = punti.maxByOrNull { it.value }
            return Tasks.forResult(if (meglio == null || meglio.value == 0) "und" else meglio.key)
        }
        override fun close() {}
    }
}
