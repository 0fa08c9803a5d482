// STAND-IN: ML Kit language identification (not served by Maven).
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task
import java.io.Closeable

interface LanguageIdentifier : Closeable {
    /** Il tag BCP-47 della lingua del testo, o "und" se non si capisce. */
    fun identifyLanguage(text: String): Task<String>
}
