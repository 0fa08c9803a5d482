// STAND-IN: ML Kit translation (not served by Maven). Translates word by word with the small word
// list in Parole; a word it does not know stays as it is. The "model" is always on the phone.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions

object Translation {
    @JvmStatic
    fun getClient(options: TranslatorOptions): Translator = object : Translator {
        override fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void> = Tasks.forResult(null)
        override fun translate(input: String): Task<String> =
            Tasks.forResult(Parole.traduci(input, options.sourceLanguage, options.targetLanguage))
        override fun close() {}
    }
}
