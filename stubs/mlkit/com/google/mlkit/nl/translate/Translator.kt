// STAND-IN: ML Kit translation (not served by Maven).
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.mlkit.common.model.DownloadConditions
import java.io.Closeable

interface Translator : Closeable {
    fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void>
    fun translate(input: String): Task<String>
}
