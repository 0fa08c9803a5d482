// STAND-IN: ML Kit translation (not served by Maven).
package com.google.mlkit.nl.translate

/**
 * Only the six codes of Parole.LINGUE pass build, far fewer than ML Kit offers; any other throws.
 */
class TranslatorOptions private constructor(val sourceLanguage: String, val targetLanguage: String) {
    class Builder {
        private var da = ""
        private var a = ""
        fun setSourceLanguage(language: String) = apply { da = language }
        fun setTargetLanguage(language: String) = apply { a = language }
        fun build(): TranslatorOptions {
            require(da in Parole.LINGUE && a in Parole.LINGUE) { "lingua non supportata" }
            return TranslatorOptions(da, a)
        }
    }
}
