// STAND-IN: the "models" of the ML Kit stand-in: a few common words in the six languages that
// Traduttore offers, in the order of LINGUE. Not part of ML Kit's API.
package com.google.mlkit.nl.translate

/**
 * Stands in for ML Kit's downloaded models: languages are told apart and translated only through
 * the eighteen word rows of VOCI, so other text goes unrecognised or unchanged.
 */
internal object Parole {
    val LINGUE = listOf("it", "en", "es", "fr", "de", "tr")

    private val VOCI = listOf(
        "ciao hello hola bonjour hallo merhaba",
        "grazie thanks gracias merci danke teşekkürler",
        "sì yes sí oui ja evet",
        "casa house casa maison haus ev",
        "amico friend amigo ami freund arkadaş",
        "oggi today hoy aujourd'hui heute bugün",
        "domani tomorrow mañana demain morgen yarın",
        "acqua water agua eau wasser su",
        "io i yo je ich ben",
        "e and y et und ve",
        "bene well bien bien gut iyi",
        "dove where dónde où wo nerede",
        "come how cómo comment wie nasıl",
        "molto very muy très sehr çok",
        "il the el le der bir",
        "è is es est ist dir",
        "non not no pas nicht değil",
        "che what qué quoi was ne",
    ).map { it.split(' ') }

    fun di(testo: String) = testo.lowercase().split(Regex("[^\\p{L}']+")).filter { it.isNotEmpty() }

    fun conosce(lingua: String, parola: String) = VOCI.any { it[LINGUE.indexOf(lingua)] == parola }

    fun traduci(testo: String, da: String, a: String): String {
        val i = LINGUE.indexOf(da)
        val j = LINGUE.indexOf(a)
        return Regex("[\\p{L}']+").replace(testo) { m ->
            val voce = VOCI.firstOrNull { it[i] == m.value.lowercase() } ?: return@replace m.value
            val p = voce[j]
            if (m.value.first().isUpperCase()) p.replaceFirstChar { it.uppercase() } else p
        }
    }
}
