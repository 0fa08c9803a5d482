package eu.taldevo.froway

import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslatorOptions
import java.util.HashMap

/**
 * Le mani in pasta con le lingue: traduco i messaggi da qui sul telefono
 * con il motore di ML Kit.
 *
 * Il modello di ogni coppia lo scarico sul momento, la prima volta, e da
 * allora è in casa.
 */
object Traduttore {

    val LINGUE = listOf(
        "en" to "EN",
        "it" to "IT",
        "tr" to "TR",
        "es" to "ES",
        "fr" to "FR",
        "de" to "DE"
    )

    private val riconosce by lazy { LanguageIdentification.getClient() }

    private val aperti = HashMap<String, com.google.mlkit.nl.translate.Translator>()

    private fun traduttore(da: String, a: String):
            com.google.mlkit.nl.translate.Translator = synchronized(aperti) {
        // There is one client per direction, keyed "da>a". Clients stay in the map and are never
        // closed here.
        aperti.getOrPut("$da>$a") {
            com.google.mlkit.nl.translate.Translation.getClient(
                TranslatorOptions.Builder()
                    .setSourceLanguage(da)
                    .setTargetLanguage(a)
                    .build()
            )
        }
    }

    /** Traduce dalla lingua riconosciuta nel testo (o l'italiano, se non si
     *  riconosce) verso la lingua [a]. Scarica il modello se manca, poi traduce.
     *  Se qualcosa va storto restituisco null. */
    fun traduci(testo: String, a: String, fatto: (String?) -> Unit) {
        // Blank text answers "" at once, without calling ML Kit.
        if (testo.isBlank()) { fatto(""); return }
        riconosce.identifyLanguage(testo)
            .addOnSuccessListener { lingua ->
                val da = TranslateLanguage.fromLanguageTag(lingua) ?: "it"
                // When source and target match, the text comes back untouched and no model is
                // needed.
                if (da == a) { fatto(testo); return@addOnSuccessListener }
                val tr = traduttore(da, a)
                // No download conditions are set. Each failure along the chain calls fatto(null)
                // exactly once.
                tr.downloadModelIfNeeded(DownloadConditions.Builder().build())
                    .addOnSuccessListener {
                        tr.translate(testo)
                            .addOnSuccessListener { fatto(it) }
                            .addOnFailureListener { fatto(null) }
                    }
                    .addOnFailureListener { fatto(null) }
            }
            .addOnFailureListener { fatto(null) }
    }
}
